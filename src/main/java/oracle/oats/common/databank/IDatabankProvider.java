/*
 * Per-alias, per-virtual-user record source exposing usage modes and record access. The record and
 * field methods can throw state, interruption or data source exceptions.
 */
package oracle.oats.common.databank;

import oracle.oats.common.databank.datasource.DataSourceInterruptedException;
import oracle.oats.common.databank.datasource.DataSourceStateException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceRecord;

public interface IDatabankProvider {

	String getAlias();

	int getVuserId();

	int getRecordCount() throws DataSourceStateException, DataSourceInterruptedException, DatabankDataSourceException;

	DatabankDataSourceRecord getNextRecord() throws DataSourceStateException, DataSourceInterruptedException, DatabankDataSourceException;

	DatabankDataSourceRecord getRecord(int recordNumber) throws DataSourceStateException, DataSourceInterruptedException, DatabankDataSourceException;

	DatabankDataSourceRecord getFirstRecord() throws DataSourceStateException, DataSourceInterruptedException, DatabankDataSourceException;

	DatabankDataSourceRecord getLastRecord() throws DataSourceStateException, DataSourceInterruptedException, DatabankDataSourceException;

	/**
	 * Unlike getFieldNames in the session metadata, this can fail with the data source exceptions.
	 */
	String[] getFields() throws DataSourceStateException, DataSourceInterruptedException, DatabankDataSourceException;
	
	/**
	 * Declares no exceptions, unlike getRecordCount and the record getters.
	 */
	int getCurrentPosition();
	
	
	UsageMode.SourceType getSourceType();

	UsageMode.NextMode getDataSourceCursorMode();

	UsageMode.SelectionMode getRecordSelectionMode();

	UsageMode.LoopingMode getRecordLoopingMode();

	/**
	 * Mode and flag getters below also declare no exceptions.
	 */
	boolean isMultiThreaded();

	String getAdvanceBy();
}
