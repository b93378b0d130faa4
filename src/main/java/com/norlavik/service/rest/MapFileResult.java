package com.norlavik.service.rest;

import java.io.File;

/**
 * The map file of a download, and whether the download changed it.
 */
public class MapFileResult {

    public final File file;

    /** true if a new map was written, false if the file already held the server's map */
    public final boolean updated;

    public MapFileResult(File file, boolean updated) {
        this.file = file;
        this.updated = updated;
    }
}
