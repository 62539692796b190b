package oracle.oats.common.databank.datasource;

import java.io.Serializable;

/**
 * Serializable, so implementations need serializable state to be sent or stored. Field numbers are
 * 1-based, running from 1 to getFieldCount().
 */
public interface DatabankDataSourceMetadata extends Serializable{
	/**
	 * Metadata type used to inform a caller of the data type of a value in a 
	 * field of a record.  For example, if a value is an Integer at "fieldNumber",
	 * getFieldType(fieldNumber) returns <tt>INTEGER</tt>.
	 */
	public enum DatasourceFieldType {
	    BOOLEAN,
	    BYTE,
	    SHORT,
	    INTEGER,
	    LONG,
	    FLOAT,
	    DOUBLE,
	    BLOB,
	    STRING,
	    CLOB,
	    DATE
	}
	
	/**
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
	 * @return the number of data fields returned
	 */
	public abstract int getFieldCount();

	/**
	 * Returns the field name associated with a field number.
	 * The first field is field 1.
	 *
	 * Implementations must throw <code>DataSourceFieldException</code> if the name can't be correctly
	 * determined.
	 *
	 * @see DatabankDataSourceMetadata#getFieldCount()
	 * @param fieldNumber - the number of the field to get the name of
	 * @throws DataSourceFieldException in case of an error retrieving data from the underlying data source
	 * @return the name of the field 
	 */
	public abstract String getFieldName(int fieldNumber)
			throws DataSourceFieldException;

	/**
	 * Returns type of a field (1-based index).
	 * 
	 * Implementations must throw <code>DataSourceFieldException</code> if the type cannot be correctly
	 * determined.
	 *
	 * @see DatabankDataSourceMetadata#getFieldCount()
	 * @param fieldNumber - the ordinal of the field to get the type of
	 * @throws DataSourceFieldException in case of an error retrieving data from the underlying data source
	 * @return the type of the field
	 */
	public abstract DatasourceFieldType getFieldType(int fieldNumber)
			throws DataSourceFieldException;

}
