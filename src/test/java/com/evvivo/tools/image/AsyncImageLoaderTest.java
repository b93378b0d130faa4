/*
 * Tests AsyncImageLoader's limit on concurrent loads and how the shared image cache tells requests
 * apart. The first test replaces the AsyncTask executor with one that only stores each task, so
 * loads start but never run until the test runs them. The number of stored tasks therefore counts
 * the loads started so far. finishLoaders runs whatever is still held and clears ImageUtil's
 * cache, because both are static and would otherwise carry over into the next test.
 */
package com.evvivo.tools.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {

    /**
     * Running a held task can start a queued request and append its task here. The loop in
     * finishLoaders reads size() on each round, so those new tasks run too.
     */
    private final List<Runnable> tasks = new ArrayList<Runnable>();

    /**
     * Ignores every outcome, because the tests only look at task counts and cache contents.
     */
    private static final ImageLoadedListener NO_LISTENER = new ImageLoadedListener() {
        public void imageLoaded(ImageIdentifier iid, Object loadingId, Bitmap image) {
        }

        public void timeOut(ImageIdentifier iid, Object loadingId) {
        }

        public void failure(Exception e, ImageIdentifier iid, Object loadingId) {
        }
    };

    @After
    public void finishLoaders() {
        // Runs every loader still held, so no slot stays taken for the next test.
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ImageUtil.clearImageCache();
    }

    @Test
    public void requestBehindOneOfAFinishingActivityStillStarts() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                tasks.add(task);
            }
        });
        final Context app = RuntimeEnvironment.getApplication();
        // Each of these ten loads starts and stores one task; none of them runs.
        for (int i = 0; i < 10; i++) {
            AsyncImageLoader.loadimage(new URL("file:///android_asset/busy" + i + ".png"), ImageLoadingStrategy.TYPE_ARGB_ARCHITECT, "logo", NO_LISTENER, app);
        }
        final Activity closed = Robolectric.buildActivity(Activity.class).setup().get();
        closed.finish();
        AsyncImageLoader.loadimage(new URL("file:///android_asset/waiting.png"), ImageLoadingStrategy.TYPE_ARGB_ARCHITECT, "logo", NO_LISTENER, app);
        AsyncImageLoader.loadimage(new URL("file:///android_asset/dropped.png"), ImageLoadingStrategy.TYPE_ARGB_ARCHITECT, "logo", NO_LISTENER, closed);
        // The two later requests are queued rather than started, which puts the concurrent limit
        // at ten.
        assertEquals(10, tasks.size());

        // One loader ends: the finishing activity's request is dropped and the one behind it starts.
        tasks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one new task: the waiting.png load starts, and the request for the finished
        // activity is skipped.
        assertEquals(11, tasks.size());
    }

    @Test
    public void cacheKeepsDifferentRequestsApart() throws Exception {
        final Bitmap logo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Both identifiers use this same strategy, so only their URLs differ.
        final ImageLoadingStrategy plain = ImageLoadingStrategy.instance(RuntimeEnvironment.getApplication(), ImageLoadingStrategy.TYPE_ARGB_ARCHITECT);
        // "Aa" and "BB" have the same String hash, so the two URLs hash alike.
        ImageUtil.imageCacher.addImage(new ImageIdentifier(plain, new URL("file:///stands/Aa.png")), logo);
        assertSame(logo, ImageUtil.imageCacher.getImage(new ImageIdentifier(plain, new URL("file:///stands/Aa.png"))));
        // Null shows that lookup compares the URLs themselves and not just their hashes.
        assertNull(ImageUtil.imageCacher.getImage(new ImageIdentifier(plain, new URL("file:///stands/BB.png"))));

        final URL marker = new URL("file:///stands/marker.png");
        // Same URL with strategies that differ only in their second argument (1 versus 2), which
        // must give separate cache keys.
        ImageUtil.imageCacher.addImage(new ImageIdentifier(new MarkerLoadingStrategy(false, 1), marker), logo);
        assertNull(ImageUtil.imageCacher.getImage(new ImageIdentifier(new MarkerLoadingStrategy(false, 2), marker)));
    }
}
