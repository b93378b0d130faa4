/*
 * Tests TileRequester against a fake service Messenger on the main looper. The fake checks each
 * request's message type and main listener. It copies the requested TileKey through a Parcel,
 * giving a key that is equal but a different object. It replies to msg.replyTo with CLIENT_ERROR
 * for the first request and CLIENT_GET_TILEBITMAP for later ones, each reply pointing at a 4 by 4
 * PNG in the cache directory. Messages are delivered only when the test idles the main looper, so
 * each requestTile is followed by an idle.
 */
package com.norlavik.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.TileKey;
import com.norlavik.service.MessageType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TileRequesterTest {

    /**
     * The service answers with its own unparcelled copy of the key; the requester must still find
     * the tile among its pending ones and hand the bitmap to its callback. Each request carries the
     * main listener, and a tile the service failed to give is asked for again on the next request.
     */
    @Test
    public void tileReplyWithCopiedKeyReachesCallback() throws Exception {
        // Written before any request, because every reply names this file as the bitmap location.
        final File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "0_0.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // Its handler receives nothing in this test; the messenger is only compared for equality
        // with what arrives in each request.
        final Messenger mainListener = new Messenger(new Handler(Looper.getMainLooper()));
        final int[] requests = new int[1];
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertEquals(MessageType.SERVICE_GET_TILEBITMAP.ordinal(), msg.what);
                assertEquals(mainListener, msg.getData().getParcelable("mainListener"));
                requests[0]++;
                TileKey requested = msg.getData().getParcelable("tile");
                Parcel parcel = Parcel.obtain();
                requested.writeToParcel(parcel, 0);
                // The parcel is rewound to the start so the copy reads back what was just written.
                parcel.setDataPosition(0);
                Bundle reply = new Bundle();
                reply.putParcelable("tile", TileKey.CREATOR.createFromParcel(parcel));
                reply.putString("bitmapLocation", png.getAbsolutePath());
                // The error is put into every reply, the successful one too; the message type
                // alone decides which case applies.
                reply.putSerializable("error", new IndoorsException("no tile"));
                // Recycled only after createFromParcel has read the copy.
                parcel.recycle();
                // the first request fails at the service
                Message answer = Message.obtain(null, requests[0] == 1 ? MessageType.CLIENT_ERROR.ordinal()
                        : MessageType.CLIENT_GET_TILEBITMAP.ordinal());
                answer.setData(reply);
                try {
                    msg.replyTo.send(answer);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // A static setter, so this service and listener apply to every TileRequester in the
        // process.
        TileRequester.setServiceMessenger(service, mainListener);

        final CountDownLatch finished = new CountDownLatch(1);
        final TileKey[] received = new TileKey[1];
        final int[] errors = new int[1];
        TileRequester requester = new TileRequester(new TileRequester.TileRequestCallback() {
            @Override
            public void tileFinished(TileKey key, Bitmap bitmap) {
                received[0] = key;
                finished.countDown();
            }

            @Override
            public void onError(IndoorsException error) {
                errors[0]++;
            }
        });
        // These floor values only need to produce a default map with at least two tiles, because
        // get(1) is taken below.
        com.norlavik.model.Floor modelFloor = new com.norlavik.model.Floor();
        modelFloor.setLevel(1);
        modelFloor.setMmPerPixelBase(10);
        modelFloor.setImageWidth(1024);
        modelFloor.setImageHeight(1024);
        modelFloor.setMaxTileSize(2);
        com.norlavik.model.Building modelBuilding = new com.norlavik.model.Building();
        modelBuilding.getFloors().put(1, modelFloor);
        Building building = new Building(modelBuilding, new File("/maps/1001.idp"), null);
        Floor floor = building.getFloorByLevel(1);
        TileKey key = new TileKey(building, floor, floor.getDefaultMap().getTiles().get(1), 1, 2);

        requester.requestTile(key);
        shadowOf(Looper.getMainLooper()).idle();
        // The first reply is CLIENT_ERROR, which reaches onError exactly once and does not finish
        // the tile.
        assertEquals(1, errors[0]);
        // This second request makes the requester ask the service again, and the fake answers this
        // time with CLIENT_GET_TILEBITMAP.
        requester.requestTile(key);
        shadowOf(Looper.getMainLooper()).idle();

        // tileFinished has already run during the idle above, so the await returns at once; the
        // 5-second bound only limits a failure.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        // Compared by equality, so it passes whether the callback receives the original key or the
        // service's copy.
        assertEquals(key, received[0]);
    }
}
