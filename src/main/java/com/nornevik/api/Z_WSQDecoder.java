package com.nornevik.api;

import java.io.InputStream;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

/* WSQ decoding, handed on to JNBIS. */
public class Z_WSQDecoder
{
	public static Z_Bitmap decode(InputStream in)
	{
		Bitmap b = Jnbis.wsq().decode(in).asBitmap();
		return new Z_Bitmap(b.getPixels(), b.getWidth(), b.getHeight(), b.getPpi(), b.getDepth(), b.getLossyFlag());
	}
}
