package com.calsanix.reader.myid;

import android.graphics.Bitmap;

/**
 * Fingerprint data object contains the fingerprint image.
 * 
 */
public class MyIDFP {

	/**
	 * Stays null until setImage is called.
	 */
	private Bitmap image = null;

	/**
	 * Package-private, so only library code creates instances.
	 */
	MyIDFP() {}

	public void setImage(final Bitmap image) {
		this.image = image;
	}

	/**
	 * Get fingerprint bitmap image
	 * 
	 * @return Fingerprint image object
	 */
	public Bitmap getImage() {
		return image;
	}
}
