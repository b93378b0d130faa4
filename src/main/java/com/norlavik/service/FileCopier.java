/*
 * Unpacks every entry of a zip archive below a target directory and keeps its folder layout. The
 * entries are walked in archive order, and an IOException anywhere stops the walk, is logged and
 * becomes a false result. The archive is closed on every path, including errors.
 */
package com.norlavik.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a map file (a zip archive of indoors.db and images/...) into a directory.
 */
public class FileCopier {

    /**
     * The anonymous class's enclosing class is FileCopier, so the logger is named after this class
     * without spelling out its name.
     */
    private static final Logger logger = LoggerFactory
            .getLogger(new Object() {
            }.getClass().getEnclosingClass());

    /**
     * @return false if the archive could not be read or a file not written
     */
    public static boolean copy(File mapFile, File targetDir) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(mapFile);
            // One 8 KB buffer is reused for every entry in the archive.
            byte[] buf = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry may come before its
                // directory entry, or have no directory entry at all.
                target.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    // Both streams are closed even when a read or write fails, before the
                    // exception reaches the outer catch.
                    out.close();
                    in.close();
                }
            }
            return true;
        } catch (IOException e) {
            // Entries already written stay on disk, and the caller learns of the failure only
            // through the false result.
            logger.error("can't unpack " + mapFile + ": " + e.getMessage());
            return false;
        } finally {
            if (zip != null) {
                try {
                    // A failure to close is ignored so that it cannot replace the result already
                    // chosen.
                    zip.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }
}
