/*
 * Splits comma-separated text into records one at a time, handling double-quoted fields, doubled
 * quotes inside fields and CR, LF or CRLF record ends. In the streaming use, a caller builds a
 * reader with makeReader, which also fixes the charset, and passes it to setReader. It then calls
 * parseLine repeatedly until isEOF. Alternatively, parse rereads a single record from a file
 * region given by a RecordIndex. When parseLine is given a RecordIndex, it copies every char it
 * consumes and stores their size in bytes under m_charset as the index length, which is the length
 * parse later reads back from the file.
 */
package oracle.oats.common.databank.datasource.csv.internal;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import oracle.oats.common.databank.datasource.DataSourceReadingException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceFormatException;
import oracle.oats.common.databank.datasource.internal.RecordIndex;
import oracle.oats.common.databank.datasource.internal.SimpleRecordParser;

public class LineParser 
	implements SimpleRecordParser {
	
	/**
	 * 1024 * 20 = 20480: the BufferedReader buffer size in makeReader and the starting capacity of
	 * the char copy kept for byte counting.
	 */
	final private static int READBUFFER_SIZE = 1024 * 20;
	
	/**
	 * One encoder per charset name, built on first use by bytesRead and dropped by close.
	 */
	private HashMap<String, CharsetEncoder> csEncoders = new HashMap<String, CharsetEncoder>();

	public LineParser () { }
	
	/**
	 * parseLine sets this to true once it reaches end of input or its first read fails.
	 */
	boolean m_EOF = false;
	public boolean isEOF () { return m_EOF; }
	
	/**
	 * Reader that parseLine uses when it is given null; replaced through setReader.
	 */
	Reader m_reader = null;
	/**
	 * Charset name recorded by makeReader; bytesRead cannot count bytes until it is set.
	 */
	String m_charset = null;
	
	/**
	 * Appends the char to sb only when sb is non-null, so a record's chars can be measured in
	 * bytes later; at end of input it returns -1 and appends nothing.
	 */
	private int readNextChar (Reader reader, StringBuilder sb)
	throws IOException
	{
		int n = reader.read ();
		if (n == -1) {
			return -1;
		}
		if (sb != null) {
			sb.append ((char)n);
		}
		return n;
	}
	
	public String getCharset () { return m_charset; }
	
	/**
	 * Closes any previously held reader before taking the new one.
	 */
	public void setReader (Reader reader)
	throws IOException
	{
		if (m_reader != null) {
			m_reader.close ();
		}
		m_reader = reader;
	}
	
	/**
	 * On an IOException from close, the reader stays set and the encoder cache is kept.
	 */
	public void close () {
		if (m_reader != null) {
			try {
				m_reader.close ();
				m_reader = null;
				csEncoders.clear ();
			} catch (IOException e) {
				// ignore
			}
		}
	}
	
	/**
	 * Falls back to the file.encoding system property when charset is null, and records the name
	 * so byte counts use the same encoding the reader decodes with.
	 */
	public Reader makeReader (InputStream is, String charset)
	throws IOException
	{
		if (charset == null) {
			charset = System.getProperty ("file.encoding");
		}
		m_charset = charset;
		
		return new BufferedReader (new InputStreamReader (is, charset), READBUFFER_SIZE);
	}
	
	/**
	 * quoteCount holds the state: 0 outside quotes, 1 inside a quoted field, 2 just after a quote
	 * inside one. For the input "a""b",c the fields are a"b and c: the second quote moves to state
	 * 2, and the third appends a quote and returns to state 1.
	 */
	public String[] parseLine (Reader reader, RecordIndex li)
	throws DatabankDataSourceException 
	{
		if (reader == null) {
			reader = m_reader;
		}
		StringBuilder sb = null;
		// Chars are copied only when an index must receive its byte length.
		if (li != null) {
			sb = new StringBuilder (READBUFFER_SIZE);
		}
		ArrayList<String> data = new ArrayList<String>();
		StringBuilder buf = new StringBuilder ();
		int quoteCount = 0;
		boolean lastCrgRtn = false;
		int n = 0;
		char c;
		try {
			n = readNextChar (reader, sb);

		} catch (Exception e) {
			// Any failure on the first read counts as end of input, which marks EOF and yields an
			// empty array.
			n = -1;
		}

		try {
			// A leading LF is dropped: when the previous call returned at the CR of a CRLF pair,
			// its LF is the first char here.
			if(n == '\n'){
				n = readNextChar (reader, sb);
			}
			while (n >= 0) {
				c = (char)n;

					// After a quote inside a quoted field, a second quote is a literal quote, and
					// a comma or line end closes the field. Anything else, as in "ab"x, is a
					// format error.
					if (quoteCount == 2) {
						switch (c) {
						case '"':
							buf.append (c);
							quoteCount = 1;
							break;
						case ',':
						case '\r':
						case '\n':
							data.add (buf.toString ());
							quoteCount = 0;
							buf = new StringBuilder ();
							if (c == ',') {
								break;
							}

							// Done reading a record
							if (!verifyRowData(data)){
								// Row has no data, do not add row to the table
								data = new ArrayList<String> ();
								break;
							}
							// Reached only when some field is non-empty; a row whose fields are
							// all empty was reset above, and reading goes on into the next line.
							String[] ret = new String[data.size()];
							if (li != null && sb != null) {
								// The length covers every char consumed in this call, including
								// skipped blank rows and the terminator.
								li.length = bytesRead (sb);
							}
							return data.toArray(ret);
						default:
							throw new DatabankDataSourceFormatException();
						}
					} else if (quoteCount == 1) {
						// Inside quotes, commas and line breaks are kept as field text; only a
						// quote leaves this state.
						switch (c) {
						case '"':
							quoteCount = 2;
							break;
						default:
							buf.append (c);
							break;
						}
					} else {
						switch (c) {
						case '"':
							// A quote after field text must be doubled, so ab""c gives ab"c. A
							// single quote, or end of input (since -1 cast to char is not a
							// quote), is a format error.
							if (buf.length () != 0)
							{
								// quote in middle of a token
								n = readNextChar (reader, sb);
								c =  (char)n;
								if (c != '"') {
									throw new DatabankDataSourceFormatException();
								}
								buf.append (c);
								quoteCount = 0;
							} else {
								quoteCount = 1;
							}
							break;
						// An LF right after a CR completes a CRLF and is skipped; any other LF
						// falls through and ends the record like a CR.
						case '\n':
							// if next char after a '\r' is a '\n'  skip the '\n' 
							if (c == '\n' && lastCrgRtn)
								break;  // Skip this '\n' character

						case '\r':
						case ',':
							// Every comma or line end closes the current field, so a,,b gives a,
							// an empty string and b.
							data.add (buf.toString ());
							quoteCount = 0;
							buf = new StringBuilder ();
							if (c == ',') {
								break;
							}

							// Done reading a record
							if (!verifyRowData(data)){
								// Row has no data, do not add row to the table
								data = new ArrayList<String> ();
								break;
							}
							String[] ret = new String[data.size()];
							if (li != null && sb != null) {
								li.length = bytesRead (sb);
							}
							return data.toArray(ret);
						default:
							buf.append (c);
							break;
						}
						// Only a CR sets this, so at most one following LF is skipped.
						lastCrgRtn = (c == '\r');
					}
				n = readNextChar (reader, sb);
			}
		} catch (IOException e) {
			throw new DatabankDataSourceException("Error reading from csv file", e);
		} 
		
		// At end of input a pending field is kept without a line end, including the text of an
		// unclosed quoted field.
		if (buf.length() != 0) {
			data.add (buf.toString());
		}
		if (n < 0) {
			// mark as EOF
			m_EOF = true;
		}
		// Empty input, or input whose remaining rows were all blank, gives an empty array.
		if (data == null || data.size () == 0) {
			return new String [0];
		}
		// An empty buf here means input ended right after a comma, so the trailing empty field is
		// added: a, gives a and an empty string.
		if (buf.length () == 0) {
			data.add (buf.toString());
		}
		// A row with no data at the end of input is dropped, as one ended by a newline is.
		if (!verifyRowData(data)) {
			return new String [0];
		}
		String[] ret = new String[data.size()];
		if (li != null && sb != null) {
			li.length = bytesRead (sb);
		}
		return data.toArray(ret);
	}
	
	/**
	 * Encodes the consumed chars with the m_charset encoder and returns the encoded size; in
	 * UTF-8, abc plus LF counts 4 bytes and é counts 2.
	 */
	private int bytesRead (StringBuilder sb) 
	throws DatabankDataSourceException
	{
		if (sb.length () == 0) {
			return 0;
		}
		if (m_charset == null) {
			throw new DatabankDataSourceException ("csv file encoding is not defined");
		}
		CharsetEncoder enc = csEncoders.get (m_charset);
		if (enc == null) {
			Charset cs = null;
			
			try {
				cs = Charset.forName (m_charset);
			} catch (IllegalCharsetNameException e) {
				throw new DatabankDataSourceException ("bad charset name:" + m_charset, e);
			} catch (UnsupportedCharsetException e) {
				throw new DatabankDataSourceException ("unsupported charset: " + m_charset, e);
			}
			enc = cs.newEncoder ();
			csEncoders.put (m_charset, enc);
		}
		CharBuffer cb = CharBuffer.wrap (sb);
		try {
			ByteBuffer bb = enc.encode (cb);
			return bb.limit ();
		} catch (CharacterCodingException e) {
			throw new DatabankDataSourceException ("encoding exception while counting bytes", e);
		}
	}
	
	/**
	 * True when any field is non-empty, so a row of only commas or empty quotes counts as having
	 * no data.
	 */
	private boolean verifyRowData(ArrayList<String> data){
		Iterator<String> iterator = data.iterator();
		while (iterator.hasNext()){
			String cell = iterator.next();
			if (cell.length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Rereads one record from the region at ri.offset spanning ri.length bytes, using a reader of
	 * its own that is closed afterwards. No byte length is computed, and csvCharset also becomes
	 * m_charset through makeReader.
	 */
	@Override
	public String[] parse(RecordIndex ri, RandomAccessFile raf, String csvCharset)
	throws DatabankDataSourceException
	{
		// create one reader
		Reader reader = null;
		try {
			reader = createReader (ri, raf, csvCharset);
	
		return parseLine (reader, null);
		} finally {
			try {
				if (reader != null) {
					reader.close ();
				}
			} catch (IOException e) { }
		}
	}

	private Reader createReader (RecordIndex ri, RandomAccessFile raf, String csvCharset)
	throws DataSourceReadingException
	{
		// The whole region is copied into memory first; FileChannel.transferTo reads from the
		// given offset without moving the channel position.
		ByteArrayOutputStream bos = new ByteArrayOutputStream (ri.length);
		WritableByteChannel out = Channels.newChannel (bos);
		
		try {
			FileChannel fc = raf.getChannel ();
			fc.transferTo (ri.offset, ri.length, out);
		
			byte[] buffer = bos.toByteArray ();
			ByteArrayInputStream bis = new ByteArrayInputStream (buffer);
	
			return makeReader (bis, csvCharset);
		} catch (IOException e) {
			throw new DataSourceReadingException ("error creating reader", e);
		}
	}
	

}
