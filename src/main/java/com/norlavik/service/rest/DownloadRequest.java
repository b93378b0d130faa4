/*
 * Fetches a building's map file through the RestClient hooks: prepare adds a conditional header,
 * accepts lets a 304 reach parse, and parse either keeps the existing file or replaces it. The
 * body is streamed into a sibling .part file and only swapped in once it is complete. Because the
 * written file takes the server's Last-Modified time, the next request's If-Modified-Since carries
 * that server time.
 */
package com.norlavik.service.rest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the map file of a building: {@code GET <base>/buildings/<id>/map}. If the target file
 * exists, the request carries its time as {@code If-Modified-Since}, and the server answers 304
 * when its map is not newer. A 200 answer's body is the map file; its {@code Last-Modified} time is
 * kept on the written file.
 */
public class DownloadRequest extends RestClient.Request<MapFileResult> {

    /**
     * Receives the download progress in percent.
     */
    public interface DownloadProgressListener {
        /**
         * Values run from 0 to 100 and are reported only when the whole percent changes.
         */
        void onProgress(int progress);
    }

    private final long buildingId;
    private final File target;
    private final DownloadProgressListener progressListener;

    public DownloadRequest(long buildingId, File target, DownloadProgressListener progressListener,
                           RestClient.Request.ResultListener<MapFileResult> listener) {
        super(listener);
        this.buildingId = buildingId;
        this.target = target;
        this.progressListener = progressListener;
    }

    @Override
    protected String getPath() {
        return "/buildings/" + buildingId + "/map";
    }

    @Override
    protected void prepare(HttpURLConnection connection) {
        connection.setRequestProperty("Accept", "application/octet-stream");
        // With no local file there is no condition, so the server sends the full map.
        if (target.exists()) {
            connection.setIfModifiedSince(target.lastModified());
        }
    }

    @Override
    protected boolean accepts(int status) {
        // Without this, RestClient.execute would turn a 304 into an HttpResponseException.
        return status == HttpURLConnection.HTTP_NOT_MODIFIED || super.accepts(status);
    }

    @Override
    protected MapFileResult parse(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            // The file is left untouched and reported as not updated.
            return new MapFileResult(target, false);
        }
        // This is -1 when the server sends no length, and then no progress is reported.
        long length = connection.getContentLengthLong();
        // Writing to the .part file keeps the old map usable until the new one is fully
        // downloaded.
        File part = new File(target.getAbsolutePath() + ".part");
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buf = new byte[10240];
            long done = 0;
            int lastProgress = -1;
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
                done += count;
                if (progressListener != null && length > 0) {
                    // The arithmetic is done in long so that done times 100 cannot overflow. For
                    // example, 5,120 of 10,240 bytes gives 50.
                    int progress = (int) (done * 100 / length);
                    if (progress != lastProgress) {
                        progressListener.onProgress(progress);
                        lastProgress = progress;
                    }
                }
            }
        } finally {
            out.close();
            in.close();
        }
        // The old file is deleted first, so that the rename below does not have to overwrite an
        // existing file.
        if (target.exists() && !target.delete()) {
            part.delete();
            throw new IOException("could not replace " + target);
        }
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("could not write " + target);
        }
        long lastModified = connection.getLastModified();
        // This is 0 when there is no Last-Modified header, and the file then keeps its local write
        // time for the next If-Modified-Since.
        if (lastModified > 0) {
            target.setLastModified(lastModified);
        }
        return new MapFileResult(target, true);
    }
}
