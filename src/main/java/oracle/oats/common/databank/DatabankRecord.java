/*
 * Read access to one record's fields by ordinal, as primitives, strings, dates, byte arrays,
 * streams or channels.
 */
package oracle.oats.common.databank;

import java.io.InputStream;
import java.io.Reader;
import java.nio.channels.ReadableByteChannel;
import java.util.Calendar;
import java.util.Date;

public interface DatabankRecord {
	
	/**
	 * Each getter declares DatabankFieldException, which is unchecked, so callers are not forced
	 * to catch it.
	 */
	byte getByte(int ordinal)throws DatabankFieldException;
	
	short getShort(int ordinal)throws DatabankFieldException;
	
	int getInt(int ordinal)throws DatabankFieldException;
	
	long getLong(int ordinal)throws DatabankFieldException;
	
	float getFloat(int ordinal)throws DatabankFieldException;
	
	double getDouble(int ordinal)throws DatabankFieldException;
	
	String getString(int ordinal)throws DatabankFieldException;
	
	boolean getBoolean(int ordinal)throws DatabankFieldException;
	
	Date getDate(int ordinal)throws DatabankFieldException;
	
	Calendar getCalendar(int ordinal)throws DatabankFieldException;

	byte[] getBytes(int ordinal)throws DatabankFieldException;

	InputStream getBinaryStream(int ordinal)throws DatabankFieldException;

	ReadableByteChannel getBinaryChannel(int ordinal)throws DatabankFieldException;

	Reader getCharacterStream(int ordinal)throws DatabankFieldException;
	
	/**
	 * Overloads that take a length in addition to the ordinal, for the stream and channel getters.
	 */
	InputStream getBinaryStream(int ordinal, long length)throws DatabankFieldException;

	ReadableByteChannel getBinaryChannel(int ordinal, long length)throws DatabankFieldException;
	
	int getFieldCount();
}
