/*
 * Checks ImageUtil against an HTTP server that stalls partway through a body, and against a
 * drawable resource that does not exist. The first test serves from a loopback socket while the
 * load runs on its own thread. It passes only if loadBitmapFromURL returns or throws within 30
 * seconds, because a read that waits forever keeps the thread alive.
 */
package com.evvivo.tools.image;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Test
    public void loadGivesUpOnAServerThatStopsSending() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Thread loader = new Thread(new Runnable() {
            public void run() {
                try {
                    ImageUtil.loadBitmapFromURL(RuntimeEnvironment.getApplication(),
                            new URL("http://127.0.0.1:" + server.getLocalPort() + "/logo.png"));
                } catch (Exception e) {
                    // An exception also ends the thread, so the test checks only that the call
                    // does not hang, not how it ends.
                    throw new RuntimeException(e);
                }
            }
        });
        loader.start();
        final Socket client = server.accept();
        try {
            // Part of the announced body is sent, then the server goes silent.
            final OutputStream out = client.getOutputStream();
            // The headers promise 100 bytes but only 10 follow, and the connection then stays
            // open.
            out.write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            loader.join(30000);
            assertFalse(loader.isAlive());
        } finally {
            // The sockets close only after the join, so closing them cannot be what ends the read.
            client.close();
            server.close();
        }
    }

    @Test
    public void unknownMarkerResourceGivesNoBitmap() {
        final Context app = RuntimeEnvironment.getApplication();
        // The name uses the package:type/name form. A name that does not resolve must give null
        // rather than throw.
        assertNull(ImageUtil.getBitmapFromResource(app, app.getPackageName() + ":drawable/no_such_marker"));
    }
}
