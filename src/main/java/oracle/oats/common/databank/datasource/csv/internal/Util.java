/*
 * Helpers for choosing a CSV charset: one reads a byte-order mark at the start of a stream and
 * steps past it, and the other chooses among that mark's charset, a suggested one and UTF-8.
 * Results come back through one-element arrays, and the caller must continue with the returned
 * stream, which may be a buffering wrapper.
 */
package oracle.oats.common.databank.datasource.csv.internal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
	
	/**
	 * Recognises the UTF-8, UTF-16 and UTF-32 marks, leaving the stream just past a mark with
	 * initialOffset[0] set to 3, 2 or 4, or at the start with 0. The rewind below relies on
	 * charsetNames[0] arriving as null, since unmatched patterns leave it unchanged.
	 */
	public static InputStream getCharsetByBOMMarkerAndSkipIt (InputStream stream, String[] charsetNames, int[] initialOffset)
	throws IOException
	{
		byte [] inbytes = new byte[5];
		int offset = 0;
		int count;

		try {
			if (!stream.markSupported())
				stream = new BufferedInputStream(stream);
		} catch (Throwable e) {
			// Ignore exception
		}

		// The longest mark is four bytes, so a five-byte limit keeps reset valid.
		stream.mark( 5 );

		count = stream.read(inbytes, 0, 2);
		if (count < 2) {
			charsetNames[0] = null;
			// not returning any marker, reset the byte counter
			stream.reset();
		} else if ( inbytes[0] == (byte) 0xEF
				&& inbytes[1] == (byte) 0xBB)
		{
			count = stream.read(inbytes, 0, 1);
			if (count == 1 && inbytes[0] == (byte) 0xBF) {
				// encoding is UTF-8 and the BOM maker is (0xef, 0xbb, 0xbf)
				charsetNames[0] = "UTF-8";
				offset = 3;
			}
		}
		else if (inbytes[0] == (byte) 0xFE
				&& inbytes[1] == (byte) 0xFF)
		{
			charsetNames[0] = "UTF-16BE";
			offset = 2;
		}
		else if (inbytes[0] == (byte) 0 && inbytes[1] == (byte) 0)
		{
			count = stream.read(inbytes, 0, 2);
			if (count == 2 && inbytes[0] == (byte) 0xFE
					&& inbytes[1] == (byte) 0xFF)
			{
				charsetNames[0] = "UTF-32BE";
				offset = 4;
			}
		}
		else if (inbytes[0] == (byte) 0xFF && inbytes[1] == (byte) 0xFE)
		{
			count = stream.read(inbytes, 0, 2);
			if (count == 2 && inbytes[0] == (byte) 0
					&& inbytes[1] == (byte) 0)
			{
				charsetNames[0] = "UTF-32LE";
				offset = 4;
			} else {
				// FF FE without 00 00 after it is UTF-16LE: rewind and reread only the two mark
				// bytes, so the bytes after them stay unread.
				stream.reset();
				stream.read(inbytes, 0, 2);
				charsetNames[0] = "UTF-16LE";
				offset = 2;
			}
		} 

		if (charsetNames[0] == null) {
			// not returning any marker, reset the byte counter
			stream.reset ();
		}

		initialOffset[0] = offset;
		return stream;
	}
	
	/**
	 * A mark charset wins, then the recommended one, then UTF-8; empty names count as absent.
	 */
	public static String getCharset (String bomCharset, String recommendedCharset) {
		if (bomCharset != null && bomCharset.length () != 0) {
			return bomCharset;
		}
		if (recommendedCharset != null && recommendedCharset.length () != 0) {
			return recommendedCharset;
		}
		return "UTF-8";
	}
	
}
