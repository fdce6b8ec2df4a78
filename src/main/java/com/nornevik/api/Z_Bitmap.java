package com.nornevik.api;

/* A greyscale image as the WSQ coder takes and gives it: one byte a pixel, rows top down. */
public class Z_Bitmap
{
	final byte[] pixels;
	final int width, height, ppi, depth, lossyFlag;

	public Z_Bitmap(byte[] pixels, int width, int height, int ppi, int depth, int lossyFlag)
	{
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.ppi = ppi;
		this.depth = depth;
		this.lossyFlag = lossyFlag;
	}

	public byte[] getPixels()
	{
		return pixels;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
