/*
 * Computes the bytes used under a directory tree by keeping, in each directory, a cache file named
 * CACHE_FILE_NAME that holds the size of that directory's own files and the names of its
 * subdirectories. getUsage reads that file, rewriting it first through writeCacheFile when it is
 * missing or older than the directory, or when a refresh is forced. It then recurses into each
 * listed subdirectory and sums the results. One instance carries the verbose and force flags plus
 * counters of directories visited and cache files written across a walk. deleteCacheFiles clears a
 * tree's cache files, and main runs either operation from the command line.
 */
package net.milenix.diskusage;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class DiskUsage {
    public static final String CACHE_FILE_NAME = ".du";

    /**
     * Up to two decimals with trailing zeros dropped, so 1.5 prints as "1.5" and 2.0 prints as
     * "2".
     */
    private static final DecimalFormat twoDec = new DecimalFormat("0.##");
    private boolean verbose = false;
    /**
     * Counts completed cache file writes; writeTextFile increments it after each write.
     */
    private int nWrites = 0;
    /**
     * Counts every getUsage call on this instance, including the recursive ones.
     */
    private int nDirs = 0;
    private boolean forceCacheRefresh = false;

    public boolean isForceCacheRefresh() {
        return forceCacheRefresh;
    }

    public void setForceCacheRefresh(boolean forceCacheRefresh) {
        this.forceCacheRefresh = forceCacheRefresh;
    }

    public int getNDirs() {
        return nDirs;
    }

    public void setNDirs(int nDirs) {
        this.nDirs = nDirs;
    }

    public int getNWrites() {
        return nWrites;
    }

    public void setNWrites(int nWrites) {
        this.nWrites = nWrites;
    }

    public boolean isVerbose() {
        return verbose;
    }


    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public static long getDiskUsage(File path) throws IOException {
        return getDiskUsage(path, false);
    }

    public static long getDiskUsage(File path, boolean forceCacheRefresh) throws IOException {
        // A fresh instance per call means the counters start at zero and no state is shared
        // between calls.
        DiskUsage du = new DiskUsage();
        du.setForceCacheRefresh(forceCacheRefresh);
        return du.getUsage(path);
    }

    public long getUsage(File path) throws IOException {
        nDirs++;
        File cacheFile = new File(path, CACHE_FILE_NAME);
        // The cache is refreshed when a refresh is forced, when the file is absent, or when the
        // directory timestamp is strictly newer than the cache; equal times count as fresh.
        if (forceCacheRefresh || !cacheFile.exists() || path.lastModified() > cacheFile.lastModified()) {
            if (verbose) {
                if (!cacheFile.exists()) {
                    System.out.println("Missing cache file: " + cacheFile);
                } else {
                    System.out.println("Path " + path + " last modified: " + new Date(path.lastModified()) +
                            ". Cache file last modified: " + new Date(cacheFile.lastModified()));
                }
            }
            // The cache is rewritten before it is read, so the read below always sees current
            // content for a stale directory.
            writeCacheFile(path);
        }
        String content = readTextFile(cacheFile);
        StringTokenizer entries = new StringTokenizer(content, "\n");
        // The first line holds this directory's own file bytes. An empty cache file makes
        // nextToken throw NoSuchElementException, and a non-numeric first line makes parseLong
        // throw NumberFormatException.
        long usage = Long.parseLong(entries.nextToken());
        while (entries.hasMoreTokens()) {
            final File sub = new File(path, entries.nextToken());
            if (!sub.exists()) {
                System.err.println("DiskUsage: Can't find referenced path: " + sub + ". Refreshing cache file");
                // A listed subdirectory that no longer exists marks the cache as stale. It is
                // deleted and the directory is recomputed through the static helper, which starts
                // a new instance with forced refresh off and rewrites the now-missing cache. That
                // instance's counters are separate from this one's.
                cacheFile.delete();
                return getDiskUsage(path);
            }
            // A linked directory is not followed, so a link back to an ancestor is not counted
            // again and again.
            if (Files.isSymbolicLink(sub.toPath())) {
                continue;
            }
            // Each subdirectory checks its own cache independently, so only stale directories in
            // the tree get rewritten.
            usage += getUsage(sub);
        }
        return usage;
    }

    private static String formatAsMB(long usage) {
        // Divides by 1024 twice, so 1572864 bytes gives "1.5".
        return twoDec.format(usage / 1024d / 1024d);
    }

    private void writeCacheFile(File dir) throws IOException {
        StringBuilder buf = new StringBuilder();
        long usage = 0;
        final File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a directory or cannot be listed; that case
        // becomes an unchecked exception here.
        if (files == null) {
            throw new RuntimeException("Invalid directory: " + dir.getAbsolutePath());
        }
        for (File f : files) {
            // isDirectory follows links, so linked directories are also listed by name, and
            // getUsage later skips them. Regular files add their length, except the cache file
            // itself, so its own size never counts.
            if (f.isDirectory()) {
                buf.append(f.getName());
                buf.append('\n');
            } else if (!f.getName().equals(CACHE_FILE_NAME)) {
                usage += f.length();
            }
        }
        // First line: bytes used by files in this directory; then one subdirectory name per line
        String content = "" + usage + '\n' + buf.toString();
        File cacheFile = new File(dir, CACHE_FILE_NAME);
        writeTextFile(content, cacheFile);
    }

    public static void deleteCacheFiles(File path) {
        new File(path, CACHE_FILE_NAME).delete();
        final File[] files = path.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // Linked directories are skipped, so deletion stays inside the tree and cannot
                // loop back through a link.
                return pathname.isDirectory() && !Files.isSymbolicLink(pathname.toPath());
            }
        });
        // listFiles returns null when path is not a directory or cannot be listed.
        if (files == null) {
            return;
        }
        for (File f : files) {
            deleteCacheFiles(f);
        }
    }

    private static String readTextFile(File f) throws IOException {
        byte[] bytes = readBytes(f);
        return new String(bytes, "UTF-8");
    }

    private static byte[] readBytes(File f) throws IOException {
        // The buffer is sized to the file length cast to int.
        byte[] buf = new byte[(int)f.length()];
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
        try {
            in.read(buf);
        } finally {
            in.close();
        }
        return buf;
    }

    private void writeTextFile(String content, File file) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
        // The counter is incremented only after the writer has closed without an exception.
        nWrites++;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("Usage: DiskUsage [-f | -d | -v] [<path>]");
            return;
        }

        // Only the first argument is checked for a flag, so at most one of the three applies.
        final boolean forceRefresh = args[0].equals("-f");
        final boolean deleteCache = args[0].equals("-d");
        final boolean verbose = args[0].equals("-v");

        // The path defaults to the working directory. The last argument is used as the path unless
        // it starts with a dash, so "-v /data" walks /data verbosely and "-f" alone walks the
        // current directory.
        File path = new File("").getAbsoluteFile();
        if (!args[args.length-1].startsWith("-")) {
            path = new File(args[args.length-1]).getAbsoluteFile();            
        }
        if (deleteCache) {
            deleteCacheFiles(path);
            System.out.println("Disk usage cache files under " + path + " deleted");            
        } else {
            DiskUsage du = new DiskUsage();
            du.setVerbose(verbose);
            du.setForceCacheRefresh(forceRefresh);
            long usage = du.getUsage(path);
            // The counters reflect the walk just done on this instance, including directories
            // whose cache was only read.
            String stats = ". Dirs processed: " + du.getNDirs() + ". Cache writes: " + du.getNWrites();
            System.out.println("Disk usage for " + path + ": " + usage + " bytes (" + formatAsMB(usage) + " MB)" + stats);
        }
    }
}
