package oracle.oats.common.databank.datasource;

import java.io.InputStream;
import java.io.Reader;
import java.nio.channels.ReadableByteChannel;
import java.util.Calendar;
import java.util.Date;

/*
 * A record read from a data source, giving typed access to its fields.
 */
public interface DatabankDataSourceRecord {
    /*
     * The value of this field as InputStream of bytes.
     *
     * <B>Note</B>: All the data in the returned stream <I>must</I> be read
     * prior to getting the value of the next field.
     *
     * <P>For long field values, it may be more practical to stream
     * data via <tt>getBinaryStream</tt> or <tt>getCharacterStream</tt>.
     *
     * @param columnNumber the ordinal of the field being retrieved
     * @return the value of this field as binary data
     */
    public InputStream getBinaryStream(int columnNumber) throws DataSourceFieldException;

    /**
     * Variant of getBinaryStream(int) that also takes a size. The same rule applies: read the
     * stream fully before getting the next field.
     */
    public InputStream getBinaryStream(int columnNumber, long size) throws DataSourceFieldException;

    /**
     * Channel form of the binary value, for callers working with NIO.
     */
    public ReadableByteChannel getBinaryChannel(int columnNumber) throws DataSourceFieldException;

    public ReadableByteChannel getBinaryChannel(int columnNumber, long size) throws DataSourceFieldException;

    /*
     * The value of this column as a boolean.
     * 
     * @param columnNumber the ordinal of the field being retrieved
     * @return the boolean value at this record and field number
     */
    public boolean getBoolean(int columnNumber) throws DataSourceFieldException;

    /*
     * The value of this column as a java.lang.byte with full precision.
     * 
     * @param fieldNumber the ordinal of the field being retrieved
     * @return the byte value at this record and field number
     */
    public abstract byte getByte(int fieldNumber) throws DataSourceFieldException;

    /**
     * The value of this column as a byte array.
     * 
     * @param fieldNumber the ordinal of the field being retrieved
     * @return the byte array value at this record and field number
     */
    public abstract byte[] getBytes(int fieldNumber) throws DataSourceFieldException;

    /**
     * Field numbers here and in the other getters share the 1-based ordinal used by getFieldCount.
     */
    public Calendar getCalendar(final int fieldNumber) throws DataSourceFieldException;

    /**
     * Character counterpart of getBinaryStream for long text values.
     */
    public Reader getCharacterStream(int columnNumber) throws DataSourceFieldException;

    /**
     * A type mismatch is reported as DataSourceFieldTypeException and a bad ordinal as
     * DataSourceFieldOrdinalException; both are DataSourceFieldException subclasses.
     */
    public Date getDate(int columnNumber) throws DataSourceFieldException;

    /*
     * The value of this column as a java.lang.double with full precision.
     * 
     * @param fieldNumber the ordinal of the field being retrieved
     * @return the double value at this record and field number
     */
    public abstract double getDouble(int fieldNumber) throws DataSourceFieldException;

    /*
     * Returns the number of fields in the datasource, for the purpose of field references
     * that take an index in the methods this class.
     * 
     * Implementations for datasources returned multiple set of data, such as the outputs of 
     * {@link java.sql.ResultSet#getMetaData()}, must return the number of the first set, 
     * even if more data sets are returned.  For example, consider the following:
     * <pre><CODE>
     * CallableStatement call = c.prepareCall("{call my_multiset_proc();}");
     * call.execute();
     * boolean results = true;
     * while(results) {
     *     ResultSet rs = call.getResultSet();
     *     while(rs.next()) {
     *         // call a method that returns field count
     *     }
     *     results = call.getMoreResults();
     * }
     * </CODE></pre>
     * Calling a field count method such as ResultSetMetadata.getColumnCount() after 
     * fetching the second result set may indeed give a different value, because a second set
     * of results was fetched.  To stay consistent, if getFieldCount is called again, it should 
     * return the value of the first set of records.
     * 
     * @return the number of field (columns)
     */
    public int getFieldCount();

    /*
     * The value of this column as a java.lang.float with full precision.
     * 
     * @param fieldNumber the ordinal of the field being retrieved
     * @return the float value at this record and field number
     */
    public abstract float getFloat(int fieldNumber) throws DataSourceFieldException;

    /**
     * final on an interface parameter has no effect on callers or implementers.
     */
    public abstract int getInt(final int fieldNumber) throws DataSourceFieldException;

    /*
     * The value of this column as a java.lang.long with full precision.
     * 
     * @param fieldNumber the ordinal of the field being retrieved
     * @return the long value at this record and field number
     */
    public abstract long getLong(int fieldNumber) throws DataSourceFieldException;

    /**
     * The value of this column as a java.lang.short with full precision.
     * 
     * @param fieldNumber the ordinal of the field being retrieved
     * @return the short value for this field and record
     */
    public abstract short getShort(int fieldNumber) throws DataSourceFieldException;

    /**
     * The value of this column as a java.lang.String with full precision.
     * 
     * @param fieldNumber the ordinal of the field being retrieved
     * @return the string value at this record and field number
     */
    public abstract String getString(int fieldNumber) throws DataSourceFieldException;
}
