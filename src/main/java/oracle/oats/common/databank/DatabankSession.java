/*
 * Adds record retrieval to the metadata view: next, by number, first and last. It also tracks a
 * current position and record count, belongs to a context, and is disposed of with
 * DatabankException.
 */
package oracle.oats.common.databank;

import oracle.oats.utilities.Disposable;

/**
 * A session on a single databank that hands out its records.
 */
public interface DatabankSession extends DatabankSessionMetadata, Disposable<DatabankException> {

	DatabankContext getContext();
	
	String getDatabankId();
	
	int getCurrentPosition() throws DatabankException;
	
	int getRecordCount() throws DatabankException;
	
	DatabankRecord getNextRecord() throws DatabankException;

	DatabankRecord getRecord(int recordNumber) throws DatabankException;
	
	DatabankRecord getFirstRecord() throws DatabankException;
	
	DatabankRecord getLastRecord() throws DatabankException;
	
}
