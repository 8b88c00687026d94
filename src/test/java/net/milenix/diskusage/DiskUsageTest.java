/*
 * Exercises DiskUsage on a three-level temporary tree, both through main with System.out captured
 * and through the static library calls. A full scan of the tree totals 600 bytes and visits 3
 * directories. stats builds the exact summary line main prints. Tests age, delete or force cache
 * files, then check the byte total and the count of cache writes to see which directories were
 * rescanned.
 */
package net.milenix.diskusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskUsageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private File sub;

    // root: 100 bytes; root/a: 200 bytes; root/a/b: 300 bytes
    @Before
    public void makeTree() throws IOException {
        root = tmp.newFolder("root");
        sub = new File(root, "a/b");
        sub.mkdirs();
        Files.write(new File(root, "f").toPath(), new byte[100]);
        Files.write(new File(root, "a/f").toPath(), new byte[200]);
        Files.write(new File(sub, "f").toPath(), new byte[300]);
    }

    /**
     * System.out is restored in finally, so a failing main cannot leave later tests writing into
     * the buffer.
     */
    private static String main(String... args) throws IOException {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            DiskUsage.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    private String stats(long bytes, int writes) {
        // 600 bytes is about 0.00057 MB, which "0.##" formats as "0"; 650 bytes gives the same.
        return "Disk usage for " + root + ": " + bytes + " bytes (0 MB). Dirs processed: 3. Cache writes: " + writes;
    }

    @Test
    public void commandLineCachesAndRefreshesStaleDirectory() throws IOException {
        assertEquals(stats(600, 3), main(root.getPath()).trim());
        for (File dir : new File[] { root, new File(root, "a"), sub }) {
            assertTrue(new File(dir, ".du").exists());
        }
        // On the second run every cache is no older than its directory, so nothing is written.
        assertEquals(stats(600, 0), main(root.getPath()).trim());

        Files.write(new File(sub, "g").toPath(), new byte[50]);
        File cache = new File(sub, ".du");
        // Writing g bumps sub's modification time. Moving the cache 10 seconds earlier keeps it
        // older even with coarse timestamps, so only sub is rewritten: 1 write and 600 + 50 = 650.
        cache.setLastModified(sub.lastModified() - 10000);
        assertEquals(stats(650, 1), main(root.getPath()).trim());
    }

    @Test
    public void forceRewritesAllAndVerboseNamesMissingCaches() throws IOException {
        main(root.getPath());
        // With -f, all three caches are rewritten even though they are fresh.
        assertEquals(stats(600, 3), main("-f", root.getPath()).trim());

        new File(sub, ".du").delete();
        String out = main("-v", root.getPath());
        assertTrue(out, out.contains("Missing cache file: " + new File(sub, ".du")));
        assertTrue(out, out.contains("Cache writes: 1"));
    }

    @Test
    public void flagWithoutPathUsesCurrentDirectory() throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // A child JVM is used because the current process's working directory cannot be changed.
        // With only "-f", the last argument starts with "-", so the scan uses the working
        // directory, root.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), DiskUsage.class.getName(), "-f")
                .directory(root).redirectErrorStream(true).start();
        // The "\\A" delimiter makes the whole output one token.
        String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(0, p.waitFor());
        assertTrue(out, out.contains(": 600 bytes"));
        assertTrue(new File(sub, ".du").exists());
    }

    @Test
    public void deleteRemovesEveryCacheFile() throws IOException {
        main(root.getPath());
        assertEquals("Disk usage cache files under " + root + " deleted", main("-d", root.getPath()).trim());
        assertFalse(new File(root, ".du").exists());
        assertFalse(new File(sub, ".du").exists());
    }

    @Test
    public void noArgumentsPrintsUsage() throws IOException {
        assertEquals("Usage: DiskUsage [-f | -d | -v] [<path>]", main().trim());
    }

    @Test
    public void libraryCallRebuildsCacheNamingMissingSubdirectory() throws IOException {
        assertEquals(600, DiskUsage.getDiskUsage(root));
        File gone = new File(root, "gone");
        gone.mkdir();
        // The forced rebuild lists gone in root's cache; gone is empty, so the total stays 600.
        assertEquals(600, DiskUsage.getDiskUsage(root, true));
        // The recursion left a .du inside gone, and gone.delete fails on a non-empty directory.
        new File(gone, ".du").delete();
        assertTrue(gone.delete());
        // the cache still names "gone" and is no older than its directory
        new File(root, ".du").setLastModified(root.lastModified() + 10000);
        // The missing name triggers deletion and a rebuild of root's cache, so the total stays 600
        // and gone drops out of the file.
        assertEquals(600, DiskUsage.getDiskUsage(root));
        assertFalse(new String(Files.readAllBytes(new File(root, ".du").toPath()), "UTF-8").contains("gone"));
    }

    @Test
    public void notADirectoryIsInvalid() throws IOException {
        try {
            // There is no f/.du, so writeCacheFile runs; listFiles on a plain file gives null,
            // which raises the error.
            DiskUsage.getDiskUsage(new File(root, "f"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Invalid directory: "));
        }
    }
}
