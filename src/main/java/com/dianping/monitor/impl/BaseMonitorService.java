/*
 * Collects monitor points as tab-separated text lines in an in-memory queue and posts them in
 * batches from a single-thread scheduled executor. Every pv overload goes through record, which
 * fills absent keys with empty strings and extra with 0. record chooses between an immediate send
 * and a delayed one. send empties the queue under its lock and does the network work outside it. A
 * failed post loses its batch.
 */
package com.dianping.monitor.impl;

import android.content.Context;
import android.util.Log;

import com.dianping.monitor.MonitorService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Queues one line per pv call and sends the queue to the monitor server on its own thread: a
 * batch goes out once BATCH_SIZE records are queued, or BATCH_DELAY after a record found the queue
 * without a pending send. Each post carries the app id and the union id read at sending time.
 */
public class BaseMonitorService implements MonitorService {

    private static final String TAG = "MonitorService";

    /**
     * Only controls logging of send results and failures; records are sent either way.
     */
    public static boolean DEBUG = false;

    private static final String MONITOR_URL = "http://monitor.example/monitor/pv";

    static final int BATCH_SIZE = 20;

    static final long BATCH_DELAY = 30 * 1000;

    private final String appId;

    /**
     * Guarded by synchronizing on the queue itself, which also guards sendScheduled.
     */
    private final List<String> queue = new ArrayList<String>();

    /**
     * True while a delayed send is waiting, so later records do not schedule more sends until it
     * runs. send clears it.
     */
    private boolean sendScheduled;

    /**
     * One thread runs every send in turn, so two posts never overlap.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            send();
        }
    };

    public BaseMonitorService(Context context, int appId) {
        // The numeric id is sent in its decimal text form.
        this(context, String.valueOf(appId));
    }

    public BaseMonitorService(Context context, String appId) {
        this.appId = appId;
    }

    /**
     * The id the records are reported under, e.g. the push token; empty when there is none.
     */
    protected String getUnionid() {
        // Runs on the executor thread during each send. A null return is sent as an empty value.
        return "";
    }

    /**
     * No group list is kept on this side, so no key has a group.
     */
    @Override
    public String getCommand(String key) {
        return null;
    }

    @Override
    public void pv(long runtime, String title, int count, int failCount, int duration, int max, int min, int average) {
        record(runtime, title, count, failCount, duration, max, min, average, null, null, 0);
    }

    @Override
    public void pv3(long runtime, String title, int count, int failCount, int duration, int max, int min, int average, String titleKey) {
        record(runtime, title, count, failCount, duration, max, min, average, titleKey, null, 0);
    }

    @Override
    public void pv3(long runtime, String title, int count, int failCount, int duration, int max, int min, int average, String titleKey, int extra) {
        record(runtime, title, count, failCount, duration, max, min, average, titleKey, null, extra);
    }

    @Override
    public void pv4(long runtime, String title, int count, int failCount, int duration, int max, int min, int average, String titleKey1, String titleKey2) {
        record(runtime, title, count, failCount, duration, max, min, average, titleKey1, titleKey2, 0);
    }

    @Override
    public void pv4(long runtime, String title, int count, int failCount, int duration, int max, int min, int average, String titleKey1, String titleKey2, int extra) {
        record(runtime, title, count, failCount, duration, max, min, average, titleKey1, titleKey2, extra);
    }

    @Override
    public void flush() {
        // Sends whatever is queued now on the executor, without waiting for the batch size or the
        // delay. An empty queue makes it return at once.
        executor.execute(sendTask);
    }

    /**
     * One tab-separated line per point; a missing title or title key is sent empty.
     */
    private void record(long runtime, String title, int count, int failCount, int duration, int max, int min, int average, String titleKey1, String titleKey2, int extra) {
        StringBuilder line = new StringBuilder();
        // For example, pv4(0, "pushconnect", 0, 0, 5, 0, 0, 0, null, null) gives the fields 0,
        // pushconnect, 0, 0, 5, 0, 0, 0, two empty fields and 0, joined by tabs.
        line.append(runtime).append('\t').append(title == null ? "" : title).append('\t')
                .append(count).append('\t').append(failCount).append('\t')
                .append(duration).append('\t').append(max).append('\t')
                .append(min).append('\t').append(average).append('\t')
                .append(titleKey1 == null ? "" : titleKey1).append('\t')
                .append(titleKey2 == null ? "" : titleKey2).append('\t')
                .append(extra);
        synchronized (queue) {
            queue.add(line.toString());
            // The record that brings the queue to 20 triggers a send at once. A delayed send
            // scheduled earlier is not cancelled; it still runs later and may find the queue
            // empty.
            if (queue.size() >= BATCH_SIZE) {
                executor.execute(sendTask);
            } else if (!sendScheduled) {
                sendScheduled = true;
                executor.schedule(sendTask, BATCH_DELAY, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Runs on the executor thread and posts everything queued as one form body. Records of a
     * failed post are dropped.
     */
    private void send() {
        List<String> batch;
        synchronized (queue) {
            // The flag is cleared before the empty check, so the next record can schedule a new
            // delayed send even when this run had nothing to post.
            sendScheduled = false;
            if (queue.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock lets record keep queueing while the post runs.
            batch = new ArrayList<String>(queue);
            queue.clear();
        }
        StringBuilder content = new StringBuilder();
        for (String line : batch) {
            // Lines are joined by newlines, with none after the last line.
            if (content.length() > 0) {
                content.append('\n');
            }
            content.append(line);
        }
        HttpURLConnection c = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            String unionid = getUnionid();
            // All three fields are form-encoded in UTF-8. A null app id or union id is sent as an
            // empty value.
            String body = "p=" + URLEncoder.encode(appId == null ? "" : appId, "UTF-8")
                    + "&unionid=" + URLEncoder.encode(unionid == null ? "" : unionid, "UTF-8")
                    + "&c=" + URLEncoder.encode(content.toString(), "UTF-8");
            c = (HttpURLConnection) new URL(MONITOR_URL).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            outputStream = c.getOutputStream();
            outputStream.write(body.getBytes("UTF-8"));
            // Opening the input stream waits for the response and throws on an error status. The
            // exception lands in the catch, and the batch is dropped.
            inputStream = c.getInputStream();
            int code = c.getResponseCode();
            if (DEBUG) {
                Log.d(TAG, "sent " + batch.size() + " records, response " + code);
            }
        } catch (Exception e) {
            if (DEBUG) {
                Log.e(TAG, "Failed to send monitor records", e);
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
