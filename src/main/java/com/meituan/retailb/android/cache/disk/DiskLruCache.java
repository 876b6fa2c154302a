package com.meituan.retailb.android.cache.disk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A bounded cache of files in one directory. Each entry has a key and valueCount files, named
 * "key.index"; an edit writes "key.index.tmp" files that commit renames into place, so a reader
 * never sees a half-written value. The file "journal" records every step, one line each, after a
 * header of this class's name, the app version, the value count and a blank line:
 * <pre>
 *   DIRTY key    an edit began
 *   CLEAN key    the edit was committed (or an edit of an existing entry was aborted)
 *   REMOVE key   the entry was removed, evicted, or its first edit was aborted
 *   READ key     the entry was read
 * </pre>
 * Opening replays the journal, so entries and their order of use survive a close and a reopen.
 * An entry whose edit never ended or whose files are gone is dropped; a journal written with
 * another app version or value count drops them all. Opening then writes a compact journal of
 * the live entries, as does an edit once the journal holds many lines that no longer count.
 * Past maxSize bytes or maxFileCount files the least recently used entries are deleted.
 */
public final class DiskLruCache implements Closeable {

    static final String JOURNAL_FILE = "journal";
    static final String JOURNAL_FILE_TMP = "journal.tmp";
    static final String MAGIC = "DiskLruCache";
    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";
    // keys are file names and journal words
    private static final int REDUNDANT_OP_COMPACT_THRESHOLD = 2000;

    private final File directory;
    private final File journalFile;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    private final int maxFileCount;
    // access order: the first entry is the least recently used
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<>(0, 0.75f, true);
    private long size;
    private int fileCount;
    private int redundantOpCount;
    private Writer journalWriter;

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize, int maxFileCount) {
        this.directory = directory;
        this.journalFile = new File(directory, JOURNAL_FILE);
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        this.maxFileCount = maxFileCount;
    }

    /**
     * Opens the cache in directory, creating it if needed.
     *
     * @param valueCount   files per entry
     * @param maxSize      bytes the cache may hold
     * @param maxFileCount files the cache may hold
     * @throws IOException if the journal cannot be written
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize, int maxFileCount)
            throws IOException {
        directory.mkdirs();
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize, maxFileCount);
        cache.readJournal();
        cache.rebuildJournal();
        cache.trimToSize();
        return cache;
    }

    private void readJournal() throws IOException {
        if (!journalFile.exists()) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journalFile), "UTF-8"));
        try {
            if (!MAGIC.equals(reader.readLine())
                    || !String.valueOf(appVersion).equals(reader.readLine())
                    || !String.valueOf(valueCount).equals(reader.readLine())
                    || !"".equals(reader.readLine())) {
                // another version's entries: none of them is kept
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                return;
            }
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                // A line cut short by a crash can only be the last one: the replay ends there.
                if (parts.length != 2) {
                    break;
                }
                String op = parts[0];
                String key = parts[1];
                if (REMOVE.equals(op)) {
                    lruEntries.remove(key);
                    continue;
                }
                // get moves a known entry to the most recently used end
                Entry entry = lruEntries.get(key);
                if (entry == null) {
                    entry = new Entry(key);
                    lruEntries.put(key, entry);
                }
                if (CLEAN.equals(op)) {
                    entry.readable = true;
                    entry.currentEditor = null;
                } else if (DIRTY.equals(op)) {
                    entry.currentEditor = new Editor(entry);
                } else if (!READ.equals(op)) {
                    break;
                }
            }
        } finally {
            reader.close();
        }

        for (Iterator<Entry> i = lruEntries.values().iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            boolean intact = entry.readable && entry.currentEditor == null;
            for (int t = 0; intact && t < valueCount; t++) {
                File clean = entry.getCleanFile(t);
                intact = clean.exists();
                entry.lengths[t] = clean.length();
            }
            if (intact) {
                for (long length : entry.lengths) {
                    size += length;
                }
                fileCount += valueCount;
            } else {
                for (int t = 0; t < valueCount; t++) {
                    entry.getCleanFile(t).delete();
                    entry.getDirtyFile(t).delete();
                }
                i.remove();
            }
        }
    }

    /**
     * Writes a journal of the live entries, eldest first, and swaps it in for the old one.
     */
    private void rebuildJournal() throws IOException {
        if (journalWriter != null) {
            journalWriter.close();
        }
        File tmp = new File(directory, JOURNAL_FILE_TMP);
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"));
        try {
            writer.write(MAGIC + "\n" + appVersion + "\n" + valueCount + "\n\n");
            for (Entry entry : lruEntries.values()) {
                writer.write((entry.currentEditor != null ? DIRTY : CLEAN) + ' ' + entry.key + '\n');
            }
        } finally {
            writer.close();
        }
        if (!tmp.renameTo(journalFile)) {
            throw new IOException("cannot replace " + journalFile);
        }
        journalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFile, true), "UTF-8"));
        redundantOpCount = 0;
    }

    private void journal(String op, String key) throws IOException {
        journalWriter.write(op + ' ' + key + '\n');
        journalWriter.flush();
    }

    private void compactJournalIfNeeded() throws IOException {
        if (redundantOpCount >= REDUNDANT_OP_COMPACT_THRESHOLD && redundantOpCount >= lruEntries.size()) {
            rebuildJournal();
        }
    }

    /**
     * Returns the entry's files, or null if there is no readable entry for key. The entry becomes
     * the most recently used.
     */
    public synchronized Snapshot get(String key) throws IOException {
        Entry entry = lruEntries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }
        File[] files = new File[valueCount];
        for (int i = 0; i < valueCount; i++) {
            files[i] = entry.getCleanFile(i);
            if (!files[i].exists()) {
                return null;
            }
        }
        redundantOpCount++;
        journal(READ, key);
        compactJournalIfNeeded();
        return new Snapshot(files);
    }

    /**
     * Starts an edit of key's entry, new or existing. Returns null while another edit of the same
     * entry is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        journal(DIRTY, key);
        return editor;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        if (entry.currentEditor != editor) {
            throw new IllegalStateException("the edit of " + entry.key + " has already ended");
        }
        // a new entry needs every value
        String missing = null;
        for (int i = 0; success && !entry.readable && i < valueCount; i++) {
            if (!entry.getDirtyFile(i).exists()) {
                missing = "a new entry got no value for index " + i;
                success = false;
            }
        }

        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (!success) {
                dirty.delete();
            } else if (dirty.exists()) {
                File clean = entry.getCleanFile(i);
                if (!dirty.renameTo(clean)) {
                    throw new IOException("cannot rename " + dirty);
                }
                long length = clean.length();
                size += length - entry.lengths[i];
                entry.lengths[i] = length;
            }
        }

        redundantOpCount++;
        entry.currentEditor = null;
        if (entry.readable || success) {
            if (!entry.readable) {
                fileCount += valueCount;
            }
            entry.readable = true;
            journal(CLEAN, entry.key);
        } else {
            lruEntries.remove(entry.key);
            journal(REMOVE, entry.key);
        }
        trimToSize();
        compactJournalIfNeeded();
        if (missing != null) {
            throw new IllegalStateException(missing);
        }
    }

    /**
     * Deletes key's entry. Returns false if there is none or it is being edited.
     */
    public synchronized boolean remove(String key) throws IOException {
        Entry entry = lruEntries.get(key);
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        lruEntries.remove(key);
        deleteEntry(entry);
        compactJournalIfNeeded();
        return true;
    }

    private void deleteEntry(Entry entry) throws IOException {
        for (int i = 0; i < valueCount; i++) {
            File file = entry.getCleanFile(i);
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot delete " + file);
            }
            size -= entry.lengths[i];
        }
        fileCount -= valueCount;
        redundantOpCount++;
        journal(REMOVE, entry.key);
    }

    /**
     * Evicts the least recently used entries not being edited until both limits hold.
     */
    private void trimToSize() throws IOException {
        Iterator<Entry> i = lruEntries.values().iterator();
        while ((size > maxSize || fileCount > maxFileCount) && i.hasNext()) {
            Entry entry = i.next();
            if (entry.currentEditor == null) {
                i.remove();
                deleteEntry(entry);
            }
        }
    }

    /**
     * Aborts the edits in progress and closes the journal; the entries stay on disk for the next
     * open.
     */
    @Override
    public synchronized void close() throws IOException {
        if (journalWriter == null) {
            return;
        }
        for (Entry entry : new ArrayList<>(lruEntries.values())) {
            if (entry.currentEditor != null) {
                entry.currentEditor.abort();
            }
        }
        journalWriter.close();
        journalWriter = null;
    }

    /**
     * The files of one entry at the time it was read. Nothing is held open: callers use the files
     * by their paths.
     */
    public final class Snapshot implements Closeable {

        private final File[] files;

        private Snapshot(File[] files) {
            this.files = files;
        }

        public File getFile(int index) {
            return files[index];
        }

        @Override
        public void close() {
        }
    }

    /**
     * Writes the values of one entry. Nothing is visible to get until commit.
     */
    public final class Editor {

        private final Entry entry;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /**
         * A stream that writes the value at index; unwritten values of an existing entry stay as
         * they were.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                if (entry.currentEditor != this) {
                    throw new IllegalStateException("the edit of " + entry.key + " has already ended");
                }
                File dirty = entry.getDirtyFile(index);
                try {
                    return new FileOutputStream(dirty);
                } catch (FileNotFoundException e) {
                    // the directory was deleted under the cache
                    directory.mkdirs();
                    return new FileOutputStream(dirty);
                }
            }
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    private final class Entry {

        final String key;
        final long[] lengths = new long[valueCount];
        // true once a value has been committed
        boolean readable;
        Editor currentEditor;

        Entry(String key) {
            this.key = key;
        }

        File getCleanFile(int index) {
            return new File(directory, key + "." + index);
        }

        File getDirtyFile(int index) {
            return new File(directory, key + "." + index + ".tmp");
        }
    }
}
