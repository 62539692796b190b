/*
 * Wraps one row of values as a record whose fields are read by zero-based position. Every getter
 * first checks the position and throws DataSourceFieldOrdinalException when it is out of range.
 * Numeric and boolean getters accept a Number, Boolean or String value, converting or parsing it,
 * and throw DataSourceFieldTypeException for other types or unparsable text. Binary, stream,
 * character, date, calendar and byte-array access is never supported for any field.
 */
package oracle.oats.common.databank.datasource;

import java.io.InputStream;
import java.io.Reader;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class SimpleDatabankDataSourceRecord implements DatabankDataSourceRecord{

    /**
     * Holds the caller's array itself, so later changes to that array show in this record.
     */
    private final Object[] data;
    public SimpleDatabankDataSourceRecord(Object[] data){
        this.data = data;
    }
    /**
     * Same as the Object[] constructor; with a String[] every numeric and boolean getter takes its
     * string-parsing branch.
     */
    public SimpleDatabankDataSourceRecord(String[] data){
        this.data = data;
    }

    @Override
    public ReadableByteChannel getBinaryChannel(int field) throws DataSourceFieldException {
        // Each unsupported getter checks the index first, so a bad ordinal reports an ordinal
        // error and a valid one reports a type error.
        checkBoundaries(field);
        throw new DataSourceFieldTypeException();
    }

    @Override
    public ReadableByteChannel getBinaryChannel(int field, long position)
            throws DataSourceFieldException {
        checkBoundaries(field);
        throw new DataSourceFieldTypeException();
    }

    @Override
    public InputStream getBinaryStream(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        throw new DataSourceFieldTypeException();
    }

    @Override
    public InputStream getBinaryStream(int field, long position)
            throws DataSourceFieldException {
        checkBoundaries(field);
        throw new DataSourceFieldTypeException();
    }

    @Override
    public boolean getBoolean(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        final Object obj = data[field];
        if(obj instanceof Boolean){
            return (boolean)obj;
        }
        else if (obj instanceof java.lang.String){
            try{
                // Boolean.valueOf yields true only for "true" in any letter case; other text, such
                // as "yes" or "1", gives false rather than an error.
                return Boolean.valueOf((String)obj).booleanValue();
            }
            catch (java.lang.NumberFormatException nfe){
                throw new DataSourceFieldTypeException(nfe);
            }
        }
        else {
            // A null field fails both instanceof tests and ends here, where getClass throws
            // NullPointerException; the numeric getters behave the same way.
            throw new DataSourceFieldTypeException(obj.getClass().getSimpleName());
        }
    }

    @Override
    public byte getByte(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        final Object obj = data[field];
        if(obj instanceof Number){
            // Narrowing keeps the low eight bits: Integer 300 gives 44, while the string "300"
            // fails Byte.valueOf and becomes a type exception.
            return ((Number)obj).byteValue();
        }
        else if (obj instanceof java.lang.String){
            try{
                return Byte.valueOf((String)obj).byteValue();
            }
            catch (java.lang.NumberFormatException nfe){
                throw new DataSourceFieldTypeException(nfe);
            }
        }
        else {
            throw new DataSourceFieldTypeException(obj.getClass().getSimpleName());
        }
    }

    @Override
    public byte[] getBytes(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        throw new DataSourceFieldTypeException();
    }

    @Override
    public Calendar getCalendar(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        throw new DataSourceFieldTypeException();
    }

    @Override
    public Reader getCharacterStream(int field)
            throws DataSourceFieldException {
        checkBoundaries(field);
        throw new DataSourceFieldTypeException();
    }

    @Override
    public Date getDate(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        throw new DataSourceFieldTypeException();
    }

    @Override
    public double getDouble(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        final Object obj = data[field];
        if(obj instanceof Number){
            // A string such as " 1e3 " parses to 1000.0 because Double.valueOf trims whitespace
            // and accepts exponents.
            return ((Number)obj).doubleValue();
        }
        else if (obj instanceof java.lang.String){
            try{
                return Double.valueOf((String)obj).doubleValue();
            }
            catch (java.lang.NumberFormatException nfe){
                throw new DataSourceFieldTypeException(nfe);
            }
        }
        else {
            throw new DataSourceFieldTypeException(obj.getClass().getSimpleName());
        }
    }

    @Override
    public int getFieldCount() {
        // Counts every slot, null ones included; an empty array gives 0 and makes every index
        // invalid.
        return data.length;
    }

    @Override
    public float getFloat(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        final Object obj = data[field];
        if(obj instanceof Number){
            return ((Number)obj).floatValue();
        }
        else if (obj instanceof java.lang.String){
            try{
                return Float.valueOf((String)obj).floatValue();
            }
            catch (java.lang.NumberFormatException nfe){
                throw new DataSourceFieldTypeException(nfe);
            }
        }
        else {
            throw new DataSourceFieldTypeException(obj.getClass().getSimpleName());
        }
    }

    @Override
    public int getInt(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        final Object obj = data[field];
        if(obj instanceof Number){
            // A Double 3.9 truncates to 3, but the string "3.9" is rejected because
            // Integer.valueOf accepts only a signed decimal integer.
            return ((Number)obj).intValue();
        }
        else if (obj instanceof java.lang.String){
            try{
                return Integer.valueOf((String)obj).intValue();
            }
            catch (java.lang.NumberFormatException nfe){
                throw new DataSourceFieldTypeException(nfe);
            }
        }
        else {
            throw new DataSourceFieldTypeException(obj.getClass().getSimpleName());
        }
    }

    @Override
    public long getLong(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        final Object obj = data[field];
        if(obj instanceof Number){
            return ((Number)obj).longValue();
        }
        else if (obj instanceof java.lang.String){
            try{
                return Long.valueOf((String)obj).longValue();
            }
            catch (NumberFormatException nfe){
                throw new DataSourceFieldTypeException(nfe);
            }
        }
        else {
            throw new DataSourceFieldTypeException(obj.getClass().getSimpleName());
        }
    }

    @Override
    public short getShort(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        final Object obj = data[field];
        if(obj instanceof Number){
            // Narrowing wraps: Integer 70000 gives 4464, which is 70000 minus 65536.
            return ((Number)obj).shortValue();
        }
        else if (obj instanceof java.lang.String){
            try{
                return Short.valueOf((String)obj).shortValue();
            }
            catch (java.lang.NumberFormatException nfe){
                throw new DataSourceFieldTypeException(nfe);
            }
        }
        else {
            throw new DataSourceFieldTypeException(obj.getClass().getSimpleName());
        }
    }

    @Override
    public String getString(int field) throws DataSourceFieldException {
        checkBoundaries(field);
        // Works for any element type through toString, e.g. Integer 5 gives "5"; a null element
        // throws NullPointerException.
        return data[field].toString();
    }

    @Override
    public String toString(){
        // Prints the values in order, e.g. [a, 1, null].
        return java.util.Arrays.toString(data);
    }

    private void checkBoundaries(int field)
            throws DataSourceFieldOrdinalException {
        // Valid ordinals run from 0 to length minus 1; with three fields, both 3 and -1 throw.
        if(field<0 || field>=data.length){
            throw new DataSourceFieldOrdinalException();

        }
        return;
    }
}
