package oracle.oats.common.databank.datasource.internal;

import oracle.oats.common.databank.datasource.DatabankDataSourceException;

/**
 * Write side of an indexer. Record offsets are appended in record order, and setLineCount stores
 * the total in the index header.
 */
public interface EditIndexer  {

	/**
	 * add the headers index.
	 * 
	 * @param headersIndex
	 * @throws DatabankDataSourceException
	 */
	public abstract void addHeadersIndex(RecordIndex headersIndex) throws DatabankDataSourceException;

	/**
	 * add line indexes.
	 * 
	 * @param index
	 * @throws DatabankDataSourceException
	 */
	public abstract void addRecordIndex(RecordIndex index) throws DatabankDataSourceException;
			
	
	/**
	 * set line count
	 * 
	 * @param lineCount
	 * @throws DatabankDataSourceException
	 */
	public abstract void setLineCount(int lineCount) throws DatabankDataSourceException;

	
	/**
	 * set last record length. fakes the actual length of the last record (headers excluded)
	 * @param length
	 * @throws DatabankDataSourceException
	 */
	public abstract void setLastRecordLength(int length) throws DatabankDataSourceException;

}
