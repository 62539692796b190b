package oracle.oats.common.databank.tools;

import oracle.oats.common.databank.Constants;
import oracle.oats.common.databank.DatabankNotIndexedException;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceRecord;
import oracle.oats.common.databank.datasource.NoSuchRecordException;

import org.apache.log4j.Logger;

/**
 * Base for a view of a data source's contents. It holds the open source, the field names, the
 * first record and a record count, where -1 means not indexed. Subclasses fill these fields and
 * supply the logger. getRecord and getRecordCount throw DatabankNotIndexedException until the
 * count is set, so callers can check isIndexed first.
 */
public abstract class DataSourceContent {

	protected DatabankDataSource m_src;

	protected String[] m_firstRecord;

	protected String[] m_fields;

	/**
	 * -1 marks an unindexed source; any other value is the number of records that getRecord can
	 * reach.
	 */
	protected int m_recCount = -1;

	public void close() {
		if (m_src != null)
			try {
				m_src.close();
			} catch (DatabankDataSourceException e) {
				// Close failures are logged and not thrown, so callers can always call close.
				getLogger().error("error closing data source", e);
			}
	}

	protected abstract Logger getLogger();

	/**
	 * Gets this data sources fields
	 * 
	 * @return fields
	 */
	public String[] getFields() {
		return m_fields;
	}

	/**
	 * Gets the first record
	 * 
	 * @return fields
	 */
	public String[] getFirstRecord() {
		return m_firstRecord;
	}

	/**
	 * Gets data source record number (1 based) recordNumber
	 * 
	 * @return fields
	 * @throws DatabankDataSourceException
	 */
	public String[] getRecord(int recNo) throws DatabankDataSourceException {
		if (m_recCount == -1)
			throw new DatabankNotIndexedException();

		// Valid numbers run from 1 to the count: with 10 records, 0 and 11 are rejected before the
		// source is read.
		if (recNo < 1 || recNo > m_recCount)
			throw new NoSuchRecordException("record number out of bounds");

		// Waits at most the default reading time for the record.
		DatabankDataSourceRecord rec = m_src.read(recNo,
				Constants.DEFAULT_TIME_UNIT, Constants.DEFAULT_READING_TIME);

		int fieldCount = rec.getFieldCount();

		String[] ret = new String[fieldCount];

		// Each field is copied as a string, giving an array as long as the record's field count.
		for (int i = 0; i < fieldCount; i++) {
			ret[i] = rec.getString(i);
		}

		return ret;
	}

	public int getRecordCount() {
		if (m_recCount == -1)
			throw new DatabankNotIndexedException();

		return m_recCount;
	}

	public boolean isIndexed() {
		if (m_recCount != -1)
			return true;
		else
			return false;
	}
}
