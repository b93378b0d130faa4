/*
 * An LRU cache from tile keys to bitmaps whose capacity is counted in bytes, since each bitmap
 * weighs its row bytes times its height; without a size argument the limit is one sixth of the
 * VM's maximum heap.
 */
package com.norlavik.surface;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.norlavik.library.model.TileKey;

public class BitmapCache extends LruCache<TileKey, Bitmap> {

    public BitmapCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 6));
    }

    public BitmapCache(int size) {
        super(size);
    }

    protected int sizeOfBitmap(TileKey key, Bitmap bitmap) {
        return bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : super.sizeOf(key, bitmap);
    }

    @Override
    protected int sizeOf(TileKey key, Bitmap bitmap) {
        return sizeOfBitmap(key, bitmap);
    }

}
