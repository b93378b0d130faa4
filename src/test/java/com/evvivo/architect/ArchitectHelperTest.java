/*
 * Runs ArchitectHelper's file helpers against a Robolectric activity's cache directory. One test
 * unzips an archive containing a folder; the other copies a local file given by URL, and the
 * result is read back as text.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchitectHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String read(String path) throws Exception {
        final FileInputStream in = new FileInputStream(path);
        try {
            // The \A delimiter makes the whole file a single token. An empty file would make
            // next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    @Test
    public void unzipExtractsFilesInFolders() throws Exception {
        final File zipFile = new File(activity.getCacheDir(), "tracker.zip");
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        // The folder entry comes before the file inside it, so unzip must cope with a directory
        // entry as well as with a file's parent folder.
        zip.putNextEntry(new ZipEntry("world/"));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("world/tracker.xml"));
        zip.write("<tracker/>".getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();

        final String trackerFile = ArchitectHelper.unzip(zipFile.getPath(), activity);

        // The returned path is the failure message, so a wrong location shows up in the report.
        assertTrue(trackerFile, trackerFile.endsWith("world" + File.separator + "tracker.xml"));
        assertEquals("<tracker/>", read(trackerFile));
    }

    @Test
    public void loadFileFromURLCopiesALocalFileOutsideTheAssets() throws Exception {
        final File source = new File(activity.getCacheDir(), "tracker.wtc");
        final FileOutputStream out = new FileOutputStream(source);
        out.write("tracker".getBytes("UTF-8"));
        out.close();

        // toURI().toURL() gives a file: URL, so the copy needs no network.
        final String copy = ArchitectHelper.loadFileFromURL(1, source.toURI().toURL().toString(), null, activity);

        assertEquals("tracker", read(copy));
    }
}
