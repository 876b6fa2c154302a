/*
 * Tests the disk cache opened on a temporary folder, writing through an Editor with put and
 * reading through a Snapshot with read. The first test checks eviction by total size, where
 * reading a key makes it recently used. The second test uses a limit on file count. It covers
 * aborted and unfinished edits, one editor per key, keeping use order across close and reopen, and
 * that a changed second argument to open starts the cache empty.
 */
package com.meituan.retailb.android.cache.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes value index 0, the only one with a value count of 1, then commits.
     */
    private static void put(DiskLruCache cache, String key, String value) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        OutputStream out = editor.newOutputStream(0);
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.close();
        editor.commit();
    }

    /**
     * Returns null for a missing key. The get also counts as a use, which moves the key up in LRU
     * order. The snapshot is closed before the file is read by its path.
     */
    private static String read(DiskLruCache cache, String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        if (snapshot == null) {
            return null;
        }
        File file = snapshot.getFile(0);
        snapshot.close();
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void evictsLeastRecentlyUsedPastSize() throws IOException {
        // The size limit is 10 bytes and each value is 4. After -1 and -2 (8 bytes), reading -1
        // leaves -2 least recent. Adding -3 makes 12 bytes, which is over 10, so -2 is evicted and
        // 8 bytes remain.
        DiskLruCache cache = DiskLruCache.open(tmp.newFolder(), 1, 1, 10, Integer.MAX_VALUE);
        put(cache, "-1", "aaaa");
        put(cache, "-2", "bbbb");
        read(cache, "-1");
        put(cache, "-3", "cccc");
        assertNull(read(cache, "-2"));
        assertEquals("aaaa", read(cache, "-1"));
        assertEquals("cccc", read(cache, "-3"));
    }

    @Test
    public void survivesReopenInUseOrderEvictsPastFileCountAndDropsUnfinishedEdits() throws IOException {
        File dir = tmp.newFolder();
        // Size is unbounded here, so only the limit of 2 files drives eviction.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, Long.MAX_VALUE, 2);
        put(cache, "a", "1");
        put(cache, "b", "2");
        read(cache, "a");
        // an aborted first edit leaves nothing; an aborted later edit keeps the old value
        DiskLruCache.Editor fresh = cache.edit("c");
        fresh.newOutputStream(0).close();
        fresh.abort();
        assertNull(read(cache, "c"));
        DiskLruCache.Editor again = cache.edit("a");
        // A second edit of the same key answers null while "again" is still open.
        assertNull("one edit at a time", cache.edit("a"));
        again.newOutputStream(0).close();
        again.abort();
        // open at close: given up
        cache.edit("d").newOutputStream(0).close();
        cache.close();

        cache = DiskLruCache.open(dir, 1, 1, Long.MAX_VALUE, 2);
        assertNull(read(cache, "c"));
        assertNull(read(cache, "d"));
        assertEquals(3, dir.list().length); // journal, a.0, b.0
        // b was used least recently before the close
        put(cache, "e", "5");
        assertNull(read(cache, "b"));
        assertFalse(new File(dir, "b.0").exists());
        assertEquals("1", read(cache, "a"));
        // remove answers true for a present key, and the reopen below shows the removal is kept.
        assertTrue(cache.remove("a"));
        cache.close();

        cache = DiskLruCache.open(dir, 1, 1, Long.MAX_VALUE, 2);
        assertNull(read(cache, "a"));
        assertEquals("5", read(cache, "e"));
        cache.close();
        // another app version starts empty
        cache = DiskLruCache.open(dir, 2, 1, Long.MAX_VALUE, 2);
        assertNull(read(cache, "e"));
    }
}
