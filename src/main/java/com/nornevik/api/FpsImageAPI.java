/*
 * Converts 8-bit grayscale images between a compressed byte stream, a raw layout (a 12-byte header
 * followed by one byte per pixel), BMP files, a record with a fixed prefix, and the format handled
 * by Z_WSQEncoder and Z_WSQDecoder. Decompression runs from bGetUncompressedRawData to
 * Compress_Getrawimagesize, which gives the output size, and then to COMPRESS_uncompress_image.
 * That method strips the header and calls COMP_uncompress_image, which reads one histogram and one
 * arithmetic-coded stream per band. COMP_unprocess_image then rebuilds the pixels from four
 * quarter-size planes. The raw layout is the hub: the BMP, prefixed-record and WSQ paths all read
 * or write it, and the WSQ paths handle only 256 by 400 images, with their rows reversed. An
 * Android Bitmap input is widened to 384 columns and written as a 24-bit BMP.
 */
package com.nornevik.api;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Every member is static, so the class keeps no per-instance state; the only mutable state is the
 * shared histogram used during decompression.
 */
public class FpsImageAPI{

	//User Callable Functions
	
	/* 
	This API accepts the FPS Compressed Raw Data and returns back the Uncompressed Raw Data */
	public static byte[] bGetUncompressedRawData(byte[] bCompressedRawData){
		
		Rawsizereq = 5;
		
		if(bCompressedRawData == null || bCompressedRawData.length == 0)
			return null;

		byte []bUcompressedImageData=null;
		try {		
			int UncompressedImageSize=0;
			UncompressedImageSize = Compress_Getrawimagesize(bCompressedRawData, bCompressedRawData.length);
			// Negative values are error codes from the size check, so no array is allocated for
			// them.
			if (UncompressedImageSize < 0)
				return null;
			
			bUcompressedImageData=new byte[UncompressedImageSize];
			// The array length is passed as the raw size, and the decoder compares it again with
			// the dimensions in the header.
			if (COMPRESS_uncompress_image(bCompressedRawData, bCompressedRawData.length, bUcompressedImageData, bUcompressedImageData.length) != MORPHO_OK)
				return null;
			return bUcompressedImageData;
		} catch (Exception e) {
			bUcompressedImageData = null;
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			bUcompressedImageData = null;
			e.printStackTrace();
		}
		return null;
		
	}
	
	
	private static int Rawsizereq=5;
	
	/**
	 * Validates the 12-byte compression header and returns the raw size it implies, 12 + columns ×
	 * rows, or MORPHOERR_BADPARAMETER. Example: bytes 2..3 = 0x90 0x01 give 400 rows and bytes
	 * 4..5 = 0x00 0x01 give 256 columns, so the result is 12 + 102400 = 102412.
	 */
	private static int Compress_Getrawimagesize(byte[] Compressedimagewh,int Compressedimagesize)
	{
		if (Compressedimagewh == null)
		{
			return MORPHOERR_BADPARAMETER;
		}

		if(Compressedimagesize < 12 || Compressedimagewh.length < Compressedimagesize)
		{
			return MORPHOERR_BADPARAMETER;
		}
		
		// Only streams starting 0x00 0x0A are accepted; comparing signed bytes is exact here
		// because neither constant has its top bit set.
		if ( Compressedimagewh[0] != 0 || Compressedimagewh[1] != 0xA  )
		{
			return MORPHOERR_BADPARAMETER;
		}
		
		// The 12 byte compression header holds the row and column counts used to rebuild the Raw data
		
		int Colomnsize0byte=(Compressedimagewh[4] & 0xFF);
		int Colomnsize1byte=(Compressedimagewh[5] & 0xFF);

		int Rowsize0byte=(Compressedimagewh[2] & 0xFF);
		int Rowsize1byte=(Compressedimagewh[3] & 0xFF);
		
		
		int NoofColumns = 0,NoofRows = 0;
		
		// Both counts are little-endian 16-bit values, low byte first, so each lies in 0..65535.
		NoofColumns= (Colomnsize0byte)+Colomnsize1byte*256;
		NoofRows = (Rowsize0byte)+Rowsize1byte*256;
		
		// The product is taken in long so that two counts of 65535 cannot overflow int before the
		// limit check, and the limit leaves room for the 12 header bytes added below.
		long PixelCount = (long)NoofColumns * NoofRows;
		if (NoofColumns == 0 || NoofRows == 0 || PixelCount > Integer.MAX_VALUE - 12)
		{
			return MORPHOERR_BADPARAMETER;
		}
		
		int Rawsize=12+(int)PixelCount;//Add the Header size 12 bytes
		Setup.Logd(TAG, "The Uncmpressed Length : " +Rawsize);
		
		return Rawsize;
		
	}
	
	/**
	 * Decodes a compressed image that starts with a 12-byte header into the caller's
	 * RawImageWithHeader and returns MORPHO_OK or a MORPHOERR code. It checks the header's
	 * dimensions against the output size and decodes the pixels into a scratch array. Only on
	 * success does it write a new header and the pixels, so the caller's array is untouched on
	 * every failure path.
	 */
	private static int COMPRESS_uncompress_image(byte []CompressedImageWithHeader,int CompressedImageWithHeaderSize,
			 byte [] RawImageWithHeader, int RawImageWithHeaderSize)
	{
		int l_i_Ret;
		
		byte []Compressedheader;

		byte []Ucompressedimagewoh;  /* Uncompressed image without header */
		
		byte []CompressedImage;

		/* Input Parameters check. */
		if (CompressedImageWithHeader == null)
		{
			return MORPHOERR_BADPARAMETER;
		}
		if (CompressedImageWithHeaderSize < 12 || CompressedImageWithHeader.length < CompressedImageWithHeaderSize)
		{
			return MORPHOERR_BADPARAMETER;
		}
		if (RawImageWithHeader == null || RawImageWithHeader.length < RawImageWithHeaderSize)
		{
			return MORPHOERR_BADPARAMETER;
		}
		// A raw size that is not larger than the compressed size is rejected, so a stream that
		// does not shrink the image cannot be decoded here.
		if(RawImageWithHeaderSize <= CompressedImageWithHeaderSize)
		{
			return MORPHOERR_BADPARAMETER;
		}

		Compressedheader=new byte[12];
		
		
		Ucompressedimagewoh=new byte[RawImageWithHeaderSize-12];

		CompressedImage=new byte[CompressedImageWithHeaderSize-12];
		
		// CompressedImage holds only the body after the header, which COMP_uncompress_image
		// indexes from 0.
		System.arraycopy(CompressedImageWithHeader, 12, CompressedImage, 0, CompressedImageWithHeaderSize-12);
		
			
		int Colomnsize0byte=(CompressedImageWithHeader[4] & 0xFF);
		int Colomnsize1byte=(CompressedImageWithHeader[5] & 0xFF);


		int Rowsize0byte=(CompressedImageWithHeader[2] & 0xFF); 
		int Rowsize1byte=(CompressedImageWithHeader[3] & 0xFF); 

		int NoofColumns = 0,NoofRows = 0;
		NoofColumns= (Colomnsize0byte)+Colomnsize1byte*256;
		NoofRows = (Rowsize0byte)+Rowsize1byte*256;
		
		// Rejects an output array sized from a different header; the product is computed in long
		// to avoid int overflow.
		if ((long)NoofColumns * NoofRows != (long)RawImageWithHeaderSize - 12)
		{
			return MORPHOERR_BADPARAMETER;
		}
		
		System.out.println("NoofRows : "+NoofRows);  
		System.out.println("NoofColumns: "+NoofColumns);  
				

		// Mode 0 is the only one COMP_uncompress_image accepts, and the decoded pixels land in
		// Ucompressedimagewoh, not yet in the caller's array.
		l_i_Ret = COMP_uncompress_image(0, Ucompressedimagewoh, NoofColumns, NoofRows,CompressedImage, CompressedImageWithHeaderSize-12);

		if (l_i_Ret < 0)
		{
			// Maps decoder codes to this API's codes: allocation failure becomes
			// MORPHOERR_MEMORY_PC and malformed or oversized data becomes MORPHOERR_BADPARAMETER.
			// Anything else, including the -11 from COMP_read_histo, becomes MORPHOERR_INTERNAL.
			switch (l_i_Ret)
			{
				case COMPRESS_RET_ALLOC_FAILED:
					return  MORPHOERR_MEMORY_PC;
				case COMPRESS_RET_CORRUPTED_IMAGE:
				case COMPRESS_INVALID_IMAGE:
				case COMPRESS_OVER_SIZE:     
					return  MORPHOERR_BADPARAMETER ;
				case COMPRESS_RET_BAD_PARAMETER :
					return MORPHOERR_INTERNAL ;
				default :
					return MORPHOERR_INTERNAL ;
			}
		}

		/* replace compression header */

		System.arraycopy(CompressedImageWithHeader, 0, RawImageWithHeader, 0, 10); // 10 bytes - copy as it is

		// The dimensions in bytes 2..5 carry over from the compressed header, which is where
		// bConvertRaw2bmp reads them. bConvertRaw2bmp also reads byte 11 into its bits-per-pixel
		// field.
		RawImageWithHeader[10]=0x2C;
		RawImageWithHeader[11]=0x08;     // 8 bits per pixel

		System.arraycopy(Ucompressedimagewoh, 0, RawImageWithHeader, 12, RawImageWithHeaderSize-12);


		return (MORPHO_OK);
		
	}
	
	private static final int COMPRESS_RET_BAD_PARAMETER =(-691);
	/**
	 * Decodes the compressed body into o_puc_Image, an i_i_NCol × i_i_NLin array, and returns 0 or
	 * a negative code. The body starts with two bytes holding four nibbles. Then, for each band,
	 * comes a histogram read by COMP_read_histo and an arithmetic-coded stream read by
	 * COMP_arit_decode. l_i_SizeUsed counts the bytes consumed so far.
	 */
	private static int COMP_uncompress_image(int i_i_Mode, byte []o_puc_Image, int i_i_NCol, int i_i_NLin, byte []i_puc_CompressedImage, int i_i_CompressedImageSize)
	{
		int     l_i_Param []=new int [4];  /* 0 : Nb bands post-processed ; 1 : 1st param of process ; 2 : 2nd param of process ; 3 : 3rd param of process */
		int     l_i_Size []=new int [4];    /* 0 : LL size ; 1 : HL size ;    2 : LH size ;    3 : HH size */
		int     l_i_Offset []=new int [4]; /* 0 : LL offset ; 1 : HL offset ;    2 : LH offset ;    3 : HH offset */
		int     l_i_LoopIndex, l_i_SizeUsed, l_i_Ret=0;
		byte[]    l_puc_TempoImage;

		/* Input Parameters check. */
		if (i_i_Mode != 0)
		{
			return COMPRESS_RET_BAD_PARAMETER ;
		}
		if (o_puc_Image == null)
		{
			return COMPRESS_RET_BAD_PARAMETER ;
		}
		
		// Shifting a signed byte keeps its sign, so a first byte with its top bit set gives a
		// negative band count; that value reaches the default case and returns
		// COMPRESS_INVALID_IMAGE.
		l_i_Param[0] = i_puc_CompressedImage[0] >> 4;
		l_i_Param[1] = i_puc_CompressedImage[0] & 0x0F;
		l_i_Param[2] = i_puc_CompressedImage[1] >> 4;
		l_i_Param[3] = i_puc_CompressedImage[1] & 0x0F;
		l_i_SizeUsed = 2;

		if ( l_i_Param[1] == 0 )  
				return COMPRESS_INVALID_IMAGE;  /* At least one band is necessary */
			
		if( ( l_i_Param[2] == 0 ) && ( l_i_Param[3] != 0 )) 
			return     COMPRESS_INVALID_IMAGE
			;  /* Band LH not present, no band HH authorized */

		// Band heights are in rows. The first band is a quarter of the image; the second is half
		// of it, only when nibble 2 is set; the third is a quarter, only when nibble 3 is set. For
		// 400 rows with both set, that is 100, 200 and 100 rows.
		l_i_Size[0] =   i_i_NLin / 4;
		l_i_Size[1] = ( l_i_Param[2] != 0 ) ? i_i_NLin / 2 : 0;
		l_i_Size[2] = ( l_i_Param[3] != 0 ) ? i_i_NLin / 4 : 0;

		// The band count decides how those rows are grouped into streams, and the loop below
		// decodes param0 + 1 of them. With 400 rows and all bands: case 0 is one 400-row stream at
		// offset 0; case 1 is 100 rows at 0 and 300 rows at 100 × NCol; case 2 is 100, 200 and 100
		// rows at 0, 100 × NCol and 300 × NCol.
		switch( l_i_Param[0] ) 
		{/* Nb of post-processed bands */
		case 0 :  
			l_i_Offset[0] = 0;
			l_i_Size[0]  += l_i_Size[1] + l_i_Size[2];
			break;
		case 1 :  
			if ( l_i_Param[1] == 0 )
				return COMPRESS_INVALID_IMAGE;
			l_i_Offset[0] = 0;
			l_i_Size[0]   = l_i_Size[0];

			l_i_Offset[1] = l_i_Size[0] * i_i_NCol;
			l_i_Size[1]  += l_i_Size[2];
			break;
		case 2 :  
			if ( l_i_Param[2] == 0 )
				return COMPRESS_INVALID_IMAGE;

			l_i_Offset[0] = 0;
			l_i_Size[0]   = l_i_Size[0];

			l_i_Offset[1] = l_i_Size[0] * i_i_NCol;
			l_i_Size[1]   = l_i_Size[1];

			l_i_Offset[2] = l_i_Offset[1] + l_i_Size[1] * i_i_NCol;
			l_i_Size[2]   = l_i_Size[2];
			break;
		default:
			return COMPRESS_INVALID_IMAGE;
		}

	

		// Each nonzero nibble n becomes the scale 2^(n-1) used by COMP_unprocess_image, so 1 gives
		// 1 and 3 gives 4. A zero nibble stays 0 and means the matching planes are absent.
		if( l_i_Param[1] != 0 )  l_i_Param[1] = 1 << (l_i_Param[1]-1);
		if( l_i_Param[2] != 0 )  l_i_Param[2] = 1 << (l_i_Param[2]-1);
		if( l_i_Param[3] != 0 )  l_i_Param[3] = 1 << (l_i_Param[3]-1);

		/* Decompress the input image */
		COMP_init_histo();
		// The scratch image starts zero-filled, so rows that no stream writes stay 0 and absent
		// planes read as zero.
		l_puc_TempoImage=new byte[i_i_NCol * i_i_NLin];
		if(l_puc_TempoImage==null)
		{
			System.out.println("COMPRESS_RET_ALLOC_FAILED");

			return COMPRESS_RET_ALLOC_FAILED;
		}
	
		// Each pass copies the unread tail into a fresh array so the histogram reader and the
		// decoder can index from 0. If the tail length goes negative, the copy throws, and
		// bGetUncompressedRawData catches the exception.
		for(l_i_LoopIndex = 0; l_i_LoopIndex <= l_i_Param[0]; l_i_LoopIndex++)
		{
			
			byte[] i_puc_CompressedImageari = new byte[i_i_CompressedImageSize-l_i_SizeUsed];
			System.arraycopy(i_puc_CompressedImage, l_i_SizeUsed, i_puc_CompressedImageari, 0, i_i_CompressedImageSize-l_i_SizeUsed);
				
			// The histogram replaces the static tables for this stream only, and the return value
			// is the number of bytes it consumed.
			if((l_i_Ret = COMP_read_histo(i_puc_CompressedImageari)) < 0)
				break;
			
			l_i_SizeUsed += l_i_Ret;
					
			byte[] i_puc_CompressedImagearit = new byte[i_i_CompressedImageSize-l_i_SizeUsed];
			System.arraycopy(i_puc_CompressedImage, l_i_SizeUsed, i_puc_CompressedImagearit, 0, i_i_CompressedImageSize-l_i_SizeUsed);
	
				
			// Each stream writes NCol × rows bytes, starting at its band's offset in the scratch
			// image, and returns the bytes it consumed.
			if((l_i_Ret = COMP_arit_decode(i_puc_CompressedImagearit, i_i_CompressedImageSize-l_i_SizeUsed,
					i_i_NCol, l_i_Size[l_i_LoopIndex], l_puc_TempoImage, l_i_Offset[l_i_LoopIndex])) < 0)
			{
				break;
			}
				
			l_i_SizeUsed += l_i_Ret;
						
		}
		// The rebuild runs only when the loop ended without an error; otherwise the negative code
		// is returned. The scaled nibbles 1, 2 and 3 become the three scale factors.
		if( l_i_Ret >= 0 ) 
		{
			COMP_unprocess_image( o_puc_Image, i_i_NCol, i_i_NLin, l_puc_TempoImage, l_i_Param[1], l_i_Param[2], l_i_Param[3]);
			l_i_Ret = 0;
		}
		

		// The tables are dropped on every path that gets this far, whether decoding succeeded or
		// failed.
		COMP_free_histo();
		l_puc_TempoImage = null;
		
		System.out.println("retval l_i_Ret : "+l_i_Ret);
		return l_i_Ret;
	}


	private static final int COMPRESS_RET_CORRUPTED_IMAGE =-690;
	private static final int COMPRESS_INVALID_IMAGE =-692;

	/**
	 * Histogram state is static and shared by every call, so two images must not be decoded at the
	 * same time. It is allocated by COMP_init_histo and cleared by COMP_free_histo.
	 */
	private static int   g_i_HistoTotalCount;
	private static int[] g_pui_HistoCount, g_pui_HistoLeftCount;

	/**
	 * These are the bounds of the 16-bit coding interval in COMP_arit_decode: ONE is its top, and
	 * HALF, QTR and THREEQTR are its midpoint and quarter points.
	 */
	private final static int  ONE                = 0xffff,
	QTR                = 0x4000,
	HALF               = 0x8000,
	THREEQTR           = 0xc000;

	/**
	 * Allocates fresh zeroed tables on every call; the reader and decoder use only indexes 0..255.
	 */
	private static int COMP_init_histo()
	{
		g_i_HistoTotalCount = 0;
		g_pui_HistoCount = new int[1024];
		g_pui_HistoLeftCount=new int[1024];

		return 0;
	}


	/**
	 * Reads 256 symbol counts and returns the bytes consumed, or -11 if a zero run passes symbol
	 * 255. A byte with bit 7 clear is a count of 0..127. Bits 7 and 6 both set give the low 6 bits
	 * plus 64 times the next byte, up to 16383. Bit 7 set with bit 6 clear is a run of that many
	 * zeros. Examples: 0x05 gives 5, 0xC2 0x01 gives 66, and 0x83 gives three zeros.
	 */
	private static int COMP_read_histo(byte[] i_puc_ReadHisto)
	{
		int     i,j;
		int     l_i_Tempo;
		byte  []l_puc_HistoDump = i_puc_ReadHisto;


		/* Read histogram from the file */
		for (i = j =0; i < 256; i++)
		{
			l_i_Tempo = l_puc_HistoDump[j++];
			if ((l_i_Tempo & 0x80) != 0)
			{
				l_i_Tempo &= 0x7F;
				if ((l_i_Tempo & 0x40) != 0)
				{
					if (g_pui_HistoCount != null)  
						g_pui_HistoCount[i] = (l_i_Tempo & 0x3F) + ((l_puc_HistoDump[j++] & 0xFF)<<6);
				}
				else
				{
					while (l_i_Tempo != 0)
					{
						if (i == 256) 
							return -11;
						if (g_pui_HistoCount != null)  
							g_pui_HistoCount[i++] = 0;
						l_i_Tempo--;
					}
					// The run loop has already moved i past the zeros, so this step cancels the
					// for loop's increment. A run of 0 (byte 0x80) therefore uses up a byte
					// without moving to the next symbol.
					i--;
				}
			}
			else
			{
				if (g_pui_HistoCount != null)
					g_pui_HistoCount[i] = l_i_Tempo & 0x7F;
			}
		}

		/* Initialize start location table */

		if (g_pui_HistoLeftCount != null)  g_pui_HistoLeftCount[0] = 0;
		// Turns the counts into running totals: HistoCount[i] becomes the total up to and
		// including i, and HistoLeftCount[i] the total before i. For example, counts 3, 0, 5
		// become 3, 3, 8 with left totals 0, 3, 3, so symbol s owns the range from its left total
		// up to its running total.
		for (i = 1; i < 256; i++)
		{
			if ((g_pui_HistoCount != null) && (g_pui_HistoLeftCount != null))
			{
				g_pui_HistoCount[i] += g_pui_HistoCount[i - 1];
				g_pui_HistoLeftCount[i] = g_pui_HistoCount[i - 1];
			}
		}

		/* The total count currently read */
		if (g_pui_HistoCount != null)
			g_i_HistoTotalCount = g_pui_HistoCount[255];

		// j counts every byte read above, including the second byte of each two-byte count.
		return j;
	}


	/*--------------------------------------- Arithmetic decode routines ------------------------------*/
	private static int COMP_arit_decode(byte[] i_puc_Image, int i_i_CompressedSize, int i_i_NCol, int i_i_NLin, byte[] o_puc_Output, int i_i_Offset)
	{
		// Decodes i_i_NCol × i_i_NLin bytes of one band into o_puc_Output, starting at i_i_Offset,
		// using the static histogram. It returns the bytes of input consumed, counting a partly
		// read last byte, or a negative code. Bits are read most significant first: k is the byte
		// index and l_i_bit_to_read the bit within that byte.
		int     i, l_i_Value = 0, l_i_Cum,  l_i_bit_to_read = 7, l_i_decoded_bytes = 0, l_i_DecodedByte;
		long    l_ul_Range, l_ul_Low = 0, l_ul_High=ONE;
		int z =i_i_Offset;
		int k=0;
		int l_i_Compressed_size = i_i_CompressedSize;

		/* Initialize the first 16 bits of compressed values */
		for (i = 0; i < 16; i++)
		{
			// The first 16 bits form the code value; after these two full bytes the remaining
			// count has dropped by 2.
			l_i_Value = (l_i_Value << 1) + (i_puc_Image[k] >> l_i_bit_to_read & 0x01);
			if (!(l_i_bit_to_read-- > 0))
			{
				l_i_bit_to_read = 7;
				k++;
				if (i_i_CompressedSize-- == 0) 
					return COMPRESS_RET_CORRUPTED_IMAGE;
			}
		}
		
		// Output starts at this stream's band offset, given by the caller.
		/* Decode remaining image bytes */

		while(l_i_decoded_bytes < i_i_NCol*i_i_NLin)
		{
			// Range is the width of the interval [low, high]. l_i_Cum scales the value's position
			// within it to the histogram total. Example: low 0, high 0xFFFF, value 0x4000 and
			// total 8 give (16385 × 8 − 1) / 65536 = 2. With counts 3, 0, 5 that is symbol 0, the
			// first whose running total exceeds 2.
			l_ul_Range = l_ul_High - l_ul_Low + 1;
			l_i_Cum = (int)(((((long)l_i_Value - l_ul_Low + 1)*g_i_HistoTotalCount)-1)/l_ul_Range);

			/* Decode one byte */

			l_i_DecodedByte = COMP_histo_fnd_symbol(l_i_Cum);
			o_puc_Output[z++] = (byte)l_i_DecodedByte;
			l_i_decoded_bytes++;

			// Narrows the interval to the symbol's share: range 65536, total 8 and symbol 0 (left
			// 0, running 3) make high 24575 and leave low at 0. A histogram total of zero makes
			// these divisions throw ArithmeticException, which bGetUncompressedRawData catches.
			l_ul_High = l_ul_Low + ((l_ul_Range * g_pui_HistoCount[l_i_DecodedByte])/g_i_HistoTotalCount) - 1;
			l_ul_Low +=  (l_ul_Range * g_pui_HistoLeftCount[l_i_DecodedByte])/g_i_HistoTotalCount;

			/* Renormalize the interval, shifting in one bit at a time */

			for( ; ; l_ul_Low *= 2, l_ul_High = 1 + 2*l_ul_High)
			{
				// While the interval lies wholly in the lower half, the upper half or the middle
				// two quarters, the loop removes the matching offset, doubles the bounds and pulls
				// in one bit. It stops when none of these holds. In the example, 24575 is below
				// HALF, so the first pass doubles the interval to [0, 49151], and the loop then
				// stops because low is below QTR.
				if( l_ul_High >= HALF )
				{
					if( l_ul_Low >= HALF )
					{
						l_i_Value -= HALF;
						l_ul_Low  -= HALF;
						l_ul_High -= HALF;
					}
					else
					{
						if( l_ul_Low >= QTR && l_ul_High < THREEQTR)
						{
							l_i_Value -= QTR;
							l_ul_Low  -= QTR;
							l_ul_High -= QTR;
						}
						else
							break;
					}
				}
				l_i_Value = (l_i_Value << 1) + (i_puc_Image[k] >> l_i_bit_to_read & 0x01);
				if (!(l_i_bit_to_read-- > 0))
				{
					l_i_bit_to_read = 7;
					k++;
					if (i_i_CompressedSize-- == 0)
					{
					    System.out.println("loop :end y "+k);
						System.out.println("loop :end "+i_i_CompressedSize);
					  
					  return COMPRESS_RET_CORRUPTED_IMAGE;
					}
				}
			}
		}

		// A partly read last byte still counts as consumed, so the next histogram starts on a byte
		// boundary.
		if (l_i_bit_to_read != 7)
		{
			if(i_i_CompressedSize-- == 0) 
			{
				System.out.println("COMP_arit_decode i_i_CompressedSize in if loop :end "+i_i_CompressedSize);

				return COMPRESS_RET_CORRUPTED_IMAGE;
			}
			
		}

		return l_i_Compressed_size - i_i_CompressedSize;
	}



	/*---------------------------------------- Processing routines --------------------------------------------*/
	

	private static int COMP_unprocess_image(byte[] o_puc_Image, int i_i_NCol, int i_i_NLin, byte[]  i_puc_ProcessedImage, int i_i_Param0, int i_i_Param12, int i_i_Param3)
	{
		
		// Rebuilds the image from four quarter-size planes stored back to back. Plane 0 is always
		// present, planes 1 and 2 only when i_i_Param12 is nonzero, and plane 3 only when
		// i_i_Param3 is nonzero; absent planes stay zero. The half-height second band holds planes
		// 1 and 2, which is why one factor scales both. Plane entry k yields one 2×2 output block,
		// with blocks taken row by row.
		byte[]  l_puc_Image0, l_puc_Image1 = null, l_puc_Image2 = null, l_puc_Image3 = null;

		l_puc_Image0 = new byte[ i_i_NCol * i_i_NLin / 4];
		l_puc_Image1 = new byte[ i_i_NCol * i_i_NLin / 4];
		l_puc_Image2 = new byte[ i_i_NCol * i_i_NLin / 4];
		l_puc_Image3 = new byte[ i_i_NCol * i_i_NLin / 4];

		System.arraycopy(i_puc_ProcessedImage, 0, l_puc_Image0, 0, i_i_NCol * i_i_NLin / 4);
		if( i_i_Param12 != 0 ) 
		{
			System.arraycopy(i_puc_ProcessedImage, (i_i_NCol * i_i_NLin / 4),  l_puc_Image1, 0, i_i_NCol * i_i_NLin / 4);
			System.arraycopy(i_puc_ProcessedImage, 2*(i_i_NCol * i_i_NLin) / 4, l_puc_Image2, 0, i_i_NCol * i_i_NLin / 4);
		}
		if( i_i_Param3  != 0 ) 
			System.arraycopy(i_puc_ProcessedImage, 3*(i_i_NCol * i_i_NLin) / 4,  l_puc_Image3, 0, i_i_NCol * i_i_NLin / 4);



		int k=0,i=0,j=0;
		int a=0,b=0,c=0,d=0;
		int l_i_Interm=0;

		// In each block, a is the scaled plane-0 value read as 0..255, while b, c and d are signed
		// bytes in −128..127. The four outputs are sums and differences of these, clamped to
		// 0..255. Example: a 100, b 10, c −4, d 2 give 108 top left, 84 top right, 112 bottom left
		// and 96 bottom right.
		for( i = 0; i < i_i_NLin; i+=2 ) 
		{

			for( j = 0; j < i_i_NCol; j+=2 ) 
			{
				
				// Plane 0 is stored as differences: each entry is added to the already rebuilt
				// previous entry, modulo 256, continuing across block rows. So 10, 5, 250 rebuild
				// to 10, 15, 9.
				if(k!=0)
					l_puc_Image0[k]= (byte)((l_puc_Image0[k] + l_puc_Image0[k-1]) & 0xFF);
					
				// The product is cut to a byte before masking, so it wraps rather than saturates:
				// 100 × 4 gives 144.
				a = (byte)(l_puc_Image0[k] * (i_i_Param0)) & 0xFF;
				if( i_i_Param12 != 0 ) 
				{
					// These casts keep the sign, so a stored 0x90 scaled by 1 is −112.
					b = (byte)(l_puc_Image1[k] * (i_i_Param12));
					c = (byte)(l_puc_Image2[k] * (i_i_Param12));
				}

				if( i_i_Param3 != 0 )
				{
					d = (byte)(l_puc_Image3[k] * (i_i_Param3));
				}
				k++;

				l_i_Interm = a+b+c+d;	
				if(l_i_Interm < 0) l_i_Interm = 0;
				else if(l_i_Interm > 255) l_i_Interm = 255;
				o_puc_Image[ i_i_NCol * i + j] = (byte)(l_i_Interm & 0xFF);
				
				l_i_Interm = a-b+c-d;
				if(l_i_Interm < 0) l_i_Interm = 0;
				else if(l_i_Interm > 255) l_i_Interm = 255;
				o_puc_Image[ i_i_NCol * i + j + 1] = (byte)(l_i_Interm & 0xFF);
				
				l_i_Interm = a+b-c-d;
				if(l_i_Interm < 0) l_i_Interm = 0;
				else if(l_i_Interm > 255) l_i_Interm = 255;
				o_puc_Image[ i_i_NCol * (i + 1) + j] = (byte)(l_i_Interm & 0xFF);
				
				
				l_i_Interm =  a-b-c+d;
				if(l_i_Interm < 0) l_i_Interm = 0;
				else if(l_i_Interm > 255) l_i_Interm = 255;
				o_puc_Image[ i_i_NCol * (i + 1) + j + 1] = (byte)(l_i_Interm & 0xFF);
	
				
			}
		}


		return 0;
	}


	/*----------------------------------- Histo management routines -------------------------------------*/


	private static int COMP_free_histo()
	{
		// Clearing both tables makes the next decode allocate new ones in COMP_init_histo; the
		// total count keeps its last value.
		g_pui_HistoLeftCount = null;
		g_pui_HistoCount = null;
		return 0;
	}

	/**
	 * Scans for the first symbol whose running total exceeds i_i_cum; a cum at or above the total
	 * matches none and falls back to symbol 0.
	 */
	private static int COMP_histo_fnd_symbol(int i_i_cum)
	{
		int     i;

		for (i = 0; i < 256; i++)
		{
			if (g_pui_HistoCount[i] > i_i_cum) 
				return i;
		}
		return 0;
	}
	
	/**
	 * COMPRESS_RET_ALLOC_FAILED and MORPHOERR_MEMORY_PC share the value −6, so the number alone
	 * cannot tell a decoder code from an API code.
	 */
	private static final int COMPRESS_RET_ALLOC_FAILED=(-6);/*Allocation failure*/
	private static final int MORPHOERR_BADPARAMETER= (-5);        // provided parameter is wrong 
	private static final int COMPRESS_OVER_SIZE=(-376);
	private static final int MORPHOERR_MEMORY_PC= (-6);           // memory allocation error (memory) 
	private static final int MORPHOERR_INTERNAL= (-1) ;        // internal error 
	private static final int MORPHO_OK= 0 ;
	
	
	//FIR Header 46 bytes -> RAW

	private static final String TAG="Lilly Prowess FPS Image ";
	/**
	 * Padding is counted in pixels: rows are padded up to a multiple of this many pixels, and with
	 * BYTE_PER_PIXEL bytes each that also makes every row a multiple of 4 bytes.
	 */
	private static final int BMP_WIDTH_OF_TIMES = 4;
	private static final int BYTE_PER_PIXEL = 3;
	
	
	/**
	 * Wraps raw data in an 8-bit BMP: a 14-byte file header, a 40-byte info header, a grey palette
	 * ending at offset 1078, then the pixels without their 12-byte header. Width comes from raw
	 * bytes 4..5 and height from bytes 2..3. Rows are copied in raw order, and with a positive
	 * height, readers show the first stored row at the bottom. Returns null for null or empty
	 * input or on any Exception, such as input shorter than 12 bytes.
	 */
	public static byte[] bConvertRaw2bmp(byte[] bUncompressedRawImageData) {
		
		if(bUncompressedRawImageData == null || bUncompressedRawImageData.length == 0)
			return null;

		byte[] rawbuffer;
		byte[] bmpbuffer;

		try {
			int     i,j = 0;
			
			int rawlength = bUncompressedRawImageData.length;
			rawbuffer = new byte[rawlength];
			bmpbuffer = new byte[rawlength + 1078];
			// These local holders keep the header fields, which are written out below one byte at
			// a time, lowest byte first.
			class  BMPFHDR {
		     byte     bmid0;
		     byte     bmid1;
		     int    filesize;
		     int      rfu;
		     int    bmoffset;
			};
			BMPFHDR  bmpfhdr = new BMPFHDR();
			class  BMINFOHEADER {
		     int    headersize;
		     int    hor_width;
		     int    ver_width;
		     short     planes;
		     short      bpp;
		     int    comptype;
		     int     imagesize;
		     int    hor_res;
		     int    ver_res;
		     int    used_colors;
		     int    imp_colors;
			};
			BMINFOHEADER  bminfoheader = new BMINFOHEADER();

			System.arraycopy(bUncompressedRawImageData, 0, rawbuffer, 0, rawlength); //RAW Header + Data

			bmpfhdr.bmid0 = (byte)'B';
			bmpfhdr.bmid1 = (byte)'M';
			// The file size leaves out the 12 raw header bytes, so 102412 raw bytes give 102412 +
			// 1078 − 12 = 103478.
			bmpfhdr.filesize = rawlength + 1078 - 12;
			bmpfhdr.rfu = 0;
			bmpfhdr.bmoffset = 1078;

			bminfoheader.headersize = 40;
			bminfoheader.hor_width = ((rawbuffer[5] & 0xFF)<<8)|(rawbuffer[4] & 0xFF);
			bminfoheader.ver_width = ((rawbuffer[3] & 0xFF)<<8)|(rawbuffer[2] & 0xFF);
			bminfoheader.planes = 1;
			bminfoheader.bpp =  rawbuffer[11];
			bminfoheader.comptype = 0;
			bminfoheader.imagesize = 0;
			bminfoheader.hor_res = 0;
			bminfoheader.ver_res = 0;
			bminfoheader.used_colors = 0;
			bminfoheader.imp_colors = 0;

			bmpbuffer[0]=(byte) 'B';
			bmpbuffer[1]=(byte) 'M';	          	// BM file Sign
			bmpbuffer[2]=(byte) bmpfhdr.filesize;
			bmpbuffer[3]=(byte) (bmpfhdr.filesize >> 8);
			bmpbuffer[4]=(byte) (bmpfhdr.filesize >> 16);
			bmpbuffer[5]=(byte) (bmpfhdr.filesize >> 24);
			bmpbuffer[6]=(byte) bmpfhdr.rfu;           	// RFU
			bmpbuffer[7]=(byte) (bmpfhdr.rfu );
			bmpbuffer[8]=(byte) (bmpfhdr.rfu >> 8);
			bmpbuffer[9]=(byte) bmpfhdr.rfu;
			bmpbuffer[10]=(byte) bmpfhdr.bmoffset; 		// Offset of the pixel data
			bmpbuffer[11]=(byte) (bmpfhdr.bmoffset >> 8);
			bmpbuffer[12]=(byte) (bmpfhdr.bmoffset >> 16);
			bmpbuffer[13]=(byte) (bmpfhdr.bmoffset >> 24);
			bmpbuffer[14]=(byte) bminfoheader.headersize;
			bmpbuffer[15]=(byte) (bminfoheader.headersize >> 8);
			bmpbuffer[16]=(byte) (bminfoheader.headersize >> 16);
			bmpbuffer[17]=(byte) (bminfoheader.headersize >> 24);
			bmpbuffer[18]=(byte) bminfoheader.hor_width;
			bmpbuffer[19]=(byte) (bminfoheader.hor_width >> 8);
			bmpbuffer[20]=(byte) (bminfoheader.hor_width >> 16);
			bmpbuffer[21]=(byte) (bminfoheader.hor_width >> 24);
			// The height bytes are copied straight from raw bytes 2..3, and the top half of the
			// field is zero.
			bmpbuffer[22]=rawbuffer[2];
			bmpbuffer[23]=rawbuffer[3];
			bmpbuffer[24]=(byte) 0;
			bmpbuffer[25]=(byte) 0;
			bmpbuffer[26]=(byte) bminfoheader.planes;
			bmpbuffer[27]=(byte) (bminfoheader.planes >> 8);
			// Bits per pixel is always written as 8, one palette index per pixel, whatever raw
			// byte 11 holds.
			bmpbuffer[28]=(byte) 8;
			bmpbuffer[29]=(byte) 0;
			bmpbuffer[30]=(byte) bminfoheader.comptype;
			bmpbuffer[31]=(byte) (bminfoheader.comptype >> 8);
			bmpbuffer[32]=(byte) (bminfoheader.comptype >> 16);
			bmpbuffer[33]=(byte) (bminfoheader.comptype >> 24);
			bmpbuffer[34]=(byte) bminfoheader.imagesize;
			bmpbuffer[35]=(byte) (bminfoheader.imagesize >> 8);
			bmpbuffer[36]=(byte) (bminfoheader.imagesize >> 16);
			bmpbuffer[37]=(byte) (bminfoheader.imagesize >> 24);
			bmpbuffer[38]=(byte) bminfoheader.hor_res;
			bmpbuffer[39]=(byte) (bminfoheader.hor_res >> 8);
			bmpbuffer[40]=(byte) (bminfoheader.hor_res >> 16);
			bmpbuffer[41]=(byte) (bminfoheader.hor_res >> 24);
			bmpbuffer[42]=(byte) bminfoheader.ver_res;
			bmpbuffer[43]=(byte) (bminfoheader.ver_res >> 8);
			bmpbuffer[44]=(byte) (bminfoheader.ver_res >> 16);
			bmpbuffer[45]=(byte) (bminfoheader.ver_res >> 24);
			bmpbuffer[46]=(byte) bminfoheader.used_colors;
			bmpbuffer[47]=(byte) (bminfoheader.used_colors >> 8);
			bmpbuffer[48]=(byte) (bminfoheader.used_colors >> 16);
			bmpbuffer[49]=(byte) (bminfoheader.used_colors >> 24);
			bmpbuffer[50]=(byte) bminfoheader.imp_colors;
			bmpbuffer[51]=(byte) (bminfoheader.imp_colors >> 8);
			bmpbuffer[52]=(byte) (bminfoheader.imp_colors >> 16);
			bmpbuffer[53]=(byte) (bminfoheader.imp_colors >> 24);
			j = 54;

			// Palette entry i sets blue, green and red all to i, followed by a zero byte, so each
			// pixel byte shows as that grey level.
			for ( i = 0; i <= 255; i++ ) {
				bmpbuffer[j++]=(byte) i;
				bmpbuffer[j++]=(byte) i;
				bmpbuffer[j++]=(byte) i;
				bmpbuffer[j++]=(byte) 0;
			}

			System.arraycopy(rawbuffer,12,bmpbuffer,j, rawlength-12); //RAW Data.
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return bmpbuffer;
	}
		
	/**
	 * Replaces the 12-byte raw header with a fixed header built from the hex string and appends
	 * the pixels unchanged. That header is the same for every input, so none of its fields follow
	 * the raw dimensions. The output array is sized on the basis that the decoded header is 46
	 * bytes. Returns null for null or empty input or on any Exception.
	 */
	public static byte[] bConvertRaw2ISOFIR(byte[] bUncompressedRawImageData) {
		
		try {
			
			Setup.Logd(TAG,"ConvertRaw2ISOFIR");
			
			if(bUncompressedRawImageData == null || bUncompressedRawImageData.length == 0){
				if(bUncompressedRawImageData == null)
					Log.e(TAG,"Invalid bUncompressedRawImageData ");
				else
					Log.e(TAG,"Invalid bUncompressedRawImageData Length "+bUncompressedRawImageData.length);
				return null;
			}
					
			int     j = 0;
			
			int rawlength = bUncompressedRawImageData.length;
			byte[] rawbuffer = new byte[rawlength];
			byte[] isobuffer = new byte[rawlength + 46 - 12];
			String sHdr = "464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000";
			
			byte[] bHdr = HexString.hexToBuffer(sHdr);
			
			System.arraycopy(bUncompressedRawImageData, 0, rawbuffer, 0, rawlength); //RAW Header + Data
			
			System.arraycopy(bHdr, 0, isobuffer, j, bHdr.length); //Header Data
			j = bHdr.length;
			// Skip Original Uncompressed Header - 12 Bytes
			System.arraycopy(rawbuffer,12,isobuffer,j, rawlength-12); //RAW Data.		
			
			return isobuffer;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Encodes a 256 × 400 raw image with Z_WSQEncoder.encode and returns what it writes. The input
	 * must be exactly 102412 bytes (12 + 256 × 400), and fBitrate must lie within 0.75..2.25
	 * inclusive; a NaN fails both comparisons and is rejected. Any Exception gives null.
	 */
	public static byte[] bConvertRaw2Wsq(byte[] bRAWImageData, float fBitrate, boolean blNistHdrRequired) {
		try {
			if(bRAWImageData == null || bRAWImageData.length != 102412){
				if(bRAWImageData == null)
					Log.e(TAG,"Invalid bRAWImageData ");
				else
					Log.e(TAG,"Invalid bRAWImageData Length "+bRAWImageData.length);
				return null;
			}
			
			if(!(fBitrate >= 0.75F && fBitrate <= 2.25F)){
				Log.e(TAG,"fBitrate out of Range [0.75 - 2.25]");
				return null;
			}
			else{
				Setup.Logi(TAG, "fBitrate is in Range [0.75 - 2.25]");
			}
			
			Setup.Logi(TAG, "bConvertRAW2WSQ Raw_Len: "+bRAWImageData.length);
			if(blNistHdrRequired)
				Log.i(TAG, "NIST Header is Required");
			else
				Log.i(TAG, "NIST Header is NOT Required");
							
			byte []pixels1=new byte[bRAWImageData.length-12];
			System.arraycopy(bRAWImageData, 12, pixels1, 0,pixels1.length);

			Setup.Loge(TAG, "Creating Bitmap");
			byte[] pixels = new byte[pixels1.length];
			int k = 0;
			int i,j;

			// Reverses the row order: byte k of the result comes from input row 399 − k / 256.
			// bConvertWsq2Raw applies the same reversal, so a round trip restores the original
			// order.
			for( i = 399; i >= 0; i--)
				for( j = 0; j < 256; j++)
					pixels[k++] = pixels1[(i*256+j)];
			
			Setup.Loge(TAG, "Bitmap Rotated");
			
			// Z_Bitmap receives the reversed pixels with width 256 and height 400.
			Z_Bitmap bitmap = new Z_Bitmap(pixels, 256, 400, -1, 8, 1);
			
			Setup.Loge(TAG, "Bitmap Generated.... Encoding WSQ.... ");
			
		    // An empty comment string goes to the encoder, which writes into bytos; the bytes
		    // collected there become the result.
		    String commentText = "";
		    ByteArrayOutputStream bytos = new ByteArrayOutputStream(); 
		    Z_WSQEncoder.encode(bytos, bitmap, fBitrate, blNistHdrRequired, commentText);
		    byte[] bOut = bytos.toByteArray();
		    
		    if(bOut != null)
		    	Setup.Loge(TAG, "Error bout len ....... " + bOut.length);
		    else
		    	Setup.Loge(TAG, "Error due to bytos.......");

			return bOut;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Decodes data with Z_WSQDecoder.decode, prefixes the fixed 12-byte header from convertBit,
	 * and reverses the rows back. The reversal assumes 400 rows of 256 bytes, so a decoded image
	 * with fewer pixels throws and the method returns null. The header is constant and does not
	 * reflect the decoded size.
	 */
	public static byte[] bConvertWsq2Raw(byte[] bWSQImageData){
		try {
			Setup.Logd(TAG,"bConvertWSQ2RAW");

			if(bWSQImageData == null || bWSQImageData.length == 0){
				if(bWSQImageData == null)
					Log.e(TAG,"Invalid bWSQImageData ");
				else
					Log.e(TAG,"Invalid bWSQImageData Length "+bWSQImageData.length);
				return null;
			}
			
			ByteArrayInputStream bytis = new ByteArrayInputStream(bWSQImageData); 
			
			Z_Bitmap  bitmapx = Z_WSQDecoder.decode(bytis);
		   	byte[] bOut = convertBit(bitmapx);
		   	
		   	Setup.Loge(TAG, ">>>>> Len of bOut : " +bOut.length);
		   	
		   	// The header and pixels are split so that only the pixels are reordered; the header is
		   	// put back in front unchanged.
		   	byte []bHdr,pixels,pixelout;
		   	bHdr = new byte[12];
		   	System.arraycopy(bOut, 0, bHdr, 0, bHdr.length);
			
			pixels = new byte[bOut.length-12];
			pixelout = new byte[bOut.length-12];
			System.arraycopy(bOut, 12, pixels, 0,pixels.length);
		   	
		   	Setup.Loge(TAG, "Copy Complete....");


			int k = 0;
			int i,j;

			for(i=399;i>=0;i--)
				for(j=0;j<256;j++)
					pixelout[k++]=pixels[(i*256+j)];
			
			Setup.Loge(TAG, "INVERT Complete....");
			
			byte[] bRet = new byte[bOut.length];
			System.arraycopy(bHdr, 0, bRet, 0, bHdr.length);
			System.arraycopy(pixelout, 0, bRet, 12, pixelout.length);
					
			Setup.Loge(TAG, "Hdr + Data Complete....");

			return bRet;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Chains bConvertWsq2Raw and bConvertRaw2bmp; a null from the first step makes the second
	 * return null as well.
	 */
	public static byte[] bConvertWsq2Bmp(byte[] bWSQImageData){
		try {
			
			Setup.Logd(TAG,"bConvertWSQ2BMP");

			if(bWSQImageData == null || bWSQImageData.length == 0){
				if(bWSQImageData == null)
					Log.e(TAG,"Invalid bWSQImageData ");
				else
					Log.e(TAG,"Invalid bWSQImageData Length "+bWSQImageData.length);
				return null;
			}
			
			byte[] bTmp = bConvertWsq2Raw(bWSQImageData);
			byte[] bOut = bConvertRaw2bmp(bTmp);

		   	return bOut;
			
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Prefixes the Z_Bitmap's pixel bytes with a constant 12-byte header from the hex string.
	 * Width and height are only logged, so the header does not follow the bitmap's size.
	 */
	private static byte[] convertBit(Z_Bitmap bitmap) {
		
		Setup.Logd(TAG, "convertBit");
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		byte[] data = bitmap.getPixels();
		
		String sHdr = "000a90010001f401f4012c08";
		
		byte[] bHdr = HexString.hexToBuffer(sHdr);
		Setup.Logd(TAG, "Header Data : "+HexString.bufferToHex(bHdr));
		
		byte[] bFinal = new byte[data.length + 12];
		
		System.arraycopy(bHdr, 0, bFinal, 0, bHdr.length);
		System.arraycopy(data, 0, bFinal, 12, data.length);

		Setup.Loge(TAG, "Processed Image Width:" + width +", Height:"+height+", Len:"+data.length );
		
		Setup.Logd(TAG, "Processed Raw Data Len : "+bFinal.length);
		
		return bFinal;
	}
	
	/**
	 * Accepts only a 256 × 400 Bitmap and adds a white strip of 64 columns on each side, reaching
	 * the 384 columns that bGetBmpFileData requires. It returns that method's 24-bit BMP bytes, or
	 * null.
	 */
	public static byte[] bGetFpsImageBmpData(Bitmap bFpsImage){
		
		Bitmap bmpOut = null;
		
		if(bFpsImage.getWidth() != 256 || bFpsImage.getHeight() != 400){
			Log.e(TAG,"Invalid Input Fps Image,  Width:" + bFpsImage.getWidth() +", Height:"+bFpsImage.getHeight() );
			return null;
		}
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		
		// drawPaint with the white fill paint covers the whole strip.
		Bitmap bLeft = Bitmap.createBitmap(64, 400, Bitmap.Config.RGB_565);
		Canvas cLeft = new Canvas(bLeft);
		cLeft.drawPaint(paint);
		cLeft.save();
		cLeft.restore();
		
		Bitmap bRight = Bitmap.createBitmap(64, 400, Bitmap.Config.RGB_565);
		Canvas cRight = new Canvas(bRight);
		cRight.drawPaint(paint);
		cRight.save();
		cRight.restore();
		
		bmpOut = mergeBitmap(bLeft, bFpsImage, bRight);
		
		Setup.Logd(TAG, "The Final bitmap is   Width:" + bmpOut.getWidth() +", Height:"+bFpsImage.getHeight() );
		
		byte[] bFpsImageData = bGetBmpFileData(bmpOut);
		return bFpsImageData;
	}
	
	
	/**
	 * Returns the bitmap itself when it is already RGB_565; otherwise it returns a new RGB_565
	 * copy drawn at the origin, or null on any Exception. The 24-bit BMP bytes are produced later
	 * from getPixels.
	 */
	private static Bitmap bmpConvertTo_24Bit(Bitmap bitmap){
		
		Bitmap convertedBitmap = null;
		
		try {
			
			if(bitmap.getConfig() == Config.RGB_565){
				return bitmap;
			}
			
			convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.RGB_565);
	        Canvas canvas = new Canvas(convertedBitmap);
	        Paint paint = new Paint();
	        paint.setColor(0xFF000000);
	        canvas.drawBitmap(bitmap, 0, 0, paint);
	        
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return convertedBitmap;
	}

	
	/**
	 * Places the three bitmaps left to right on a new RGB_565 bitmap whose width is their sum, and
	 * returns null unless all three heights match. Widths 64 + 256 + 64 give a result 384 wide.
	 */
	private static Bitmap mergeBitmap(Bitmap bmpLeft, Bitmap bmpCenter, Bitmap bmpRight){
		
		Setup.Logd(TAG, "mergeBitmap");
		
		if(!(bmpLeft.getHeight() == bmpCenter.getHeight() && bmpLeft.getHeight() == bmpRight.getHeight())){
			return null;
		}
		
		int width = bmpLeft.getWidth() + bmpCenter.getWidth() + bmpRight.getWidth();
		
		Setup.Logd(TAG, "Resultant Width : "+ width);
		
		int height = bmpLeft.getHeight();

		Bitmap comboBitmap = Bitmap.createBitmap(width, height, Config.RGB_565);
		Canvas comboImage = new Canvas(comboBitmap);

		comboImage.drawBitmap(bmpLeft, 0f, 0f, null);
		comboImage.drawBitmap(bmpCenter, bmpLeft.getWidth(), 0f, null);
		comboImage.drawBitmap(bmpRight, bmpLeft.getWidth()+bmpCenter.getWidth(), 0f, null);
		
		return comboBitmap;
	}

	/**
	 * Writes a 384-wide Bitmap as an uncompressed 24-bit BMP: a 54-byte header, then pixel rows
	 * from the bottom image row up. For 384 × 400 the pixel data is 460800 bytes and the file is
	 * 460854 bytes. Returns null for null input, any other width, or any Exception.
	 */
	public static byte[] bGetBmpFileData(Bitmap bmpInput){
		
		if(bmpInput == null)
			return null;
		
		if(bmpInput.getWidth() != 384){
			Log.e(TAG,"Invalid Input BMP Image,  Width:" + bmpInput.getWidth() +", Height:"+bmpInput.getHeight() );
			return null;
		}
		
		// *** Convert to 24 bit BMP *** 
		
		Bitmap orgBitmap;
		if(bmpInput.getConfig() == Config.RGB_565){
			orgBitmap = bmpInput;
		}else{
			orgBitmap = bmpConvertTo_24Bit(bmpInput);
		}
		
		try {
			
			int width = orgBitmap.getWidth();
			int height = orgBitmap.getHeight();
			int dummySize = 0;
			byte[] dummyBytesPerRow = null;
			boolean hasDummy = false;
			
			// Check for BMP Missaligned Case
			if(isBmpWidthMisaligned(width)){
				hasDummy = true;
				dummySize = BMP_WIDTH_OF_TIMES - (width % BMP_WIDTH_OF_TIMES);
				dummyBytesPerRow = new byte[dummySize * BYTE_PER_PIXEL];
				for (int i = 0; i < dummyBytesPerRow.length; i++)
					dummyBytesPerRow[i] = (byte) 0xFF;
			}
			
			int[] pixels = new int[width * height];
			
			int imageSize = (pixels.length * BYTE_PER_PIXEL) + (height * dummySize * BYTE_PER_PIXEL);
			int imageDataOffset = 0x36;
			int fileSize = imageSize + imageDataOffset;

			// getPixels fills the array with ARGB ints, row by row from the top, width entries per
			// row.
			orgBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			//Create output byte buffer.
			ByteBuffer buffer = ByteBuffer.allocate(fileSize);

			//BMP Header
			buffer.put((byte) 'B'); //ID field
			buffer.put((byte) 'M');
			buffer.put(writeInt(fileSize)); //Size of BMP file
			buffer.put(writeShort((short)0)); //Unused
			buffer.put(writeShort((short)0)); //Unused
			buffer.put(writeInt(imageDataOffset)); //Offset where the pixel array (bitmap data) can be found

			//DIB Header
			buffer.put(writeInt(40)); //Number of bytes in the DIB header (from this point)
			buffer.put(writeInt(width));
			buffer.put(writeInt(height));
			buffer.put(writeShort((short)1));  //Number of color planes
			buffer.put(writeShort((short)24)); //Bits per pixel
			buffer.put(writeInt(0)); //Compression
			buffer.put(writeInt(imageSize)); //Image size
			buffer.put(writeInt(0)); //Horizontal resolution in pixels per meter
			buffer.put(writeInt(0)); //Vertical resolution in pixels per meter
			buffer.put(writeInt(0)); //Number of colors in the image
			buffer.put(writeInt(0)); //Number of important colors
			
			int col = width;
			int startPosition=0;
			int endPosition=0;

			// Rows are written from the last image row to the first because a positive height
			// tells BMP readers that the data starts at the bottom.
			for (int row = height; row > 0; row--) {
				startPosition = (row-1) * col;
				endPosition = row * col;
				for (int i = startPosition; i < endPosition; i++) {
					buffer.put(write24BitForPixcel(pixels[i]));
					
					//Adding the padding bytes at the end of a row if necessary
					if (hasDummy && isBitmapWidthLastPixcel(width, i))
						buffer.put(dummyBytesPerRow);
				}
			}
			
			return buffer.array(); // Return image data byte buffer.
			
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns true for each positive i that is a multiple of width − 1.
	 */
	private static boolean isBitmapWidthLastPixcel(int width, int i) {
		if( i > 0 && i % (width-1) == 0)
			return true;
		else
			return false;
	}

	private static boolean isBmpWidthMisaligned(int width) {
		if(width % BMP_WIDTH_OF_TIMES > 0)
			return true;
		else
			return false;
	}

	//Integer size 4 byte length
	private static byte [] writeInt(int value) throws IOException {
		// Writes the lowest byte first, as BMP header fields require, so 54 gives the bytes 36 00
		// 00 00 in hex.
		byte[] b = new byte[4];
		b[0] = (byte) (value & 0x000000FF);
		b[1] = (byte) ((value & 0x0000FF00) >> 8);
		b[2] = (byte) ((value & 0x00FF0000) >> 16);
		b[3] = (byte) ((value & 0xFF000000) >> 24);
		return b;
	}

	//Return 3 byte data for RGB pixcel 3 byte calculation from 4 byte integer
	private static byte [] write24BitForPixcel(int value) throws IOException {
		
		// Writes blue, then green, then red from an ARGB int and drops alpha, so 0xFF112233 gives
		// 33 22 11.
		byte[] b = new byte[3];
		
		b[0] = (byte) (value & 0x000000FF);
		b[1] = (byte) ((value & 0x0000FF00) >> 8);
		b[2] = (byte) ((value & 0x00FF0000) >> 16);
		
		return b;
	}

	//Short size 2 byte length
	private static byte[] writeShort(short value) throws IOException {
		// Writes two bytes, lowest first, so 24 gives 18 00 in hex.
		byte[] b = new byte[2];
		b[0] = (byte) (value & 0x00FF);
		b[1] = (byte) ((value & 0xFF00) >> 8);
		return b;
	}
}
