/*
 * Caches bitmaps by integer id in a fixed number of slots, with every public method synchronized
 * on the pool. putBitmap fills the first empty slot it meets or evicts the slot whose id is
 * farthest from the new id, recycling the evicted bitmap. recycle(), called by the image view,
 * recycles a bitmap only when no occupied slot still holds it.
 */
package com.pridelin.wallpaper;

import android.graphics.Bitmap;

import com.pridelin.wallpaper.view.MyImageView;

public class BitmapPool implements MyImageView.BitmapRecycler {
    private final BitmapSlot[] slots;

    public BitmapPool(int size) {
        slots = new BitmapSlot[size];
        for (int i = 0, n = slots.length; i < n; i++) {
            slots[i] = new BitmapSlot();
        }
    }

    /**
     * Linear search over all slots that returns null when no slot matches; because -1 marks an
     * empty slot, an id of -1 matches the first empty slot.
     */
    private BitmapSlot findSlot(int id) {
        for (BitmapSlot slot : slots) {
            if (id == slot.id) {
                return slot;
            }
        }
        return null;
    }

    public synchronized Bitmap getBitmap(int id) {
        BitmapSlot slot = findSlot(id);
        return slot != null ? slot.bitmap : null;
    }

    /**
     * If the id is already stored, the call does nothing and the passed bitmap is neither stored
     * nor recycled. Example: with slot ids 3, 10 and 7, putting 12 gives distances 9, 2 and 5, so
     * the slot holding 3 is evicted.
     */
    public synchronized void putBitmap(int id, Bitmap bitmap) {
        BitmapSlot slot = findSlot(id);
        if (slot == null) {
            BitmapSlot target = null;
            int maxDiff = -1;
            for (BitmapSlot s : slots) {
                // An empty slot wins outright and ends the search, replacing any farther slot
                // chosen earlier in the loop.
                if (s.id == -1) {
                    target = s;
                    break;
                }

                int diff = Math.abs(id - s.id);
                if (diff > maxDiff) {
                    maxDiff = diff;
                    target = s;
                }
            }
            if (target.bitmap != null) target.bitmap.recycle();
            target.id = id;
            target.bitmap = bitmap;
        }
    }

    public synchronized void clear() {
        for (BitmapSlot slot : slots) {
            if (slot.bitmap != null) slot.bitmap.recycle();
            slot.reset();
        }
    }

    public synchronized boolean contains(int id) {
        return findSlot(id) != null;
    }

    // Can be called by any thread.
    @Override
    public synchronized void recycle(Bitmap bitmap) {
        // A bitmap still held by an occupied slot stays alive for later getBitmap calls; only
        // bitmaps the pool does not own are recycled.
        for (BitmapSlot slot : slots) {
            if (slot.id != -1 && slot.bitmap == bitmap) {
                return;
            }
        }
        bitmap.recycle();
    }

    public static class BitmapSlot {
        int id;
        Bitmap bitmap;

        public BitmapSlot() {
            reset();
        }

        /**
         * An id of -1 marks the slot as free for putBitmap and matches no real id in findSlot.
         */
        public void reset() {
            id = -1;
            bitmap = null;
        }
    }
}
