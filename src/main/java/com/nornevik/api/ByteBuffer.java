package com.nornevik.api;

import java.util.Arrays;

/* The SDK's growable byte buffer for building command frames and collecting replies. */
public class ByteBuffer
{
	private byte[] data = new byte[64];
	private int size;

	public void appendByte(byte b)
	{
		grow(1);
		data[size++] = b;
	}

	public void appendBytes(byte[] bytes)
	{
		if (bytes != null)
			appendBytes(bytes, bytes.length);
	}

	/* The first count bytes of bytes. */
	public void appendBytes(byte[] bytes, int count)
	{
		grow(count);
		System.arraycopy(bytes, 0, data, size, count);
		size += count;
	}

	public int length()
	{
		return size;
	}

	public byte[] getBuffer()
	{
		return Arrays.copyOf(data, size);
	}

	private void grow(int n)
	{
		if (size + n > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, size + n));
	}
}
