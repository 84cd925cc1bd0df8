/*
 * Pairs a bitmap with a rotation in degrees and derives from them the size it takes once rotated
 * and the matrix that draws it inside that size.
 */
package com.pridelin.wallpaper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedBitmap {

	private Bitmap bitmap;
	
	private int rotation;

	public RotatedBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		rotation = 0;
	}

	public RotatedBitmap(Bitmap bitmap, int rotation) {
		this.bitmap = bitmap;
		// The constructor reduces the angle, so 450 is stored as 90, but setRotation stores its
		// value unchanged.
		this.rotation = rotation % 360;
	}
	
	public void setRotation(int r){
		this.rotation = r;
	}

	public int getRotation() {
		return rotation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setBitmap(Bitmap bm){
		this.bitmap = bm;
	}

	/**
	 * The matrix moves the bitmap's center to the origin, rotates it, then moves it to the center
	 * of the display box; a 100x50 bitmap at 90 degrees ends centered at (25, 50) in a 50x100 box.
	 */
	public Matrix createMatrix() {
		Matrix m = new Matrix();
		if(rotation != 0){
			m.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
			m.postRotate(rotation);
			m.postTranslate(getDisplayWidth() / 2, getDisplayHeight() / 2);
		}
		return m;
	}
	
	public boolean isQuarterTurn(){
		// 90 gives 1 (odd, true), 180 gives 2 (false) and 270 gives 3 (true); angles below 90,
		// such as 45, give 0 and count as unturned.
		return (rotation / 90) % 2 != 0;
	}

	public int getDisplayHeight() {
		return isQuarterTurn() ? bitmap.getWidth() : bitmap.getHeight();
	}

	public int getDisplayWidth() {
		return isQuarterTurn() ? bitmap.getHeight() : bitmap.getWidth();
	}

	/**
	 * Clearing the field makes a second call a no-op.
	 */
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
