/*
 * Base for data sources that can only be read. Every append and write hook, whether single or
 * bulk, positioned, next or previous, throws OperationUnsupportedException. The remaining hooks
 * are left to subclasses, since this class is abstract.
 */
package oracle.oats.common.databank.datasource;

import java.util.concurrent.TimeUnit;

public abstract class ReadOnlyDatabankDataSource extends DatabankDataSource {
	
	/**
	 *
	 * Create a new ReadOnlyDatabankDataSource.     
	 * 
	 */
	public ReadOnlyDatabankDataSource() throws DatabankDataSourceException {
		super();
	}

	/**
	 * 
	 * Append is not supported
	 * 
	 */
	protected boolean appendImpl( DatabankDataSourceRecord record, TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {
		
		// The exception is thrown before the record or timeout is looked at, so null or zero
		// arguments get the same exception.
		throw new OperationUnsupportedException();

	}

	/**
	 * 
	 * Append is not supported
	 * 
	 */
	protected int appendImpl( DatabankDataSourceRecord[] record, int offset, int length, TimeUnit unit, long timeout) throws DatabankDataSourceException, InterruptedException {
		// The bulk form throws as well instead of returning 0, so callers cannot mistake the
		// refusal for an append that simply stored nothing.
		throw new OperationUnsupportedException();
	}

	/**
	 * 
	 * Write is not supported
	 * 
	 */
	protected boolean writeImpl(DatabankDataSourceRecord rowData, int position, TimeUnit unit, long timeout) throws DatabankDataSourceException, InterruptedException {
		// Positioned writes fail the same way whatever the position or timeout.
		throw new OperationUnsupportedException();
	}

	/**
	 * 
	 * Write is not supported
	 * 
	 */
	protected int writeImpl(DatabankDataSourceRecord[] buffer, int offset, int length, int position, TimeUnit unit, long timeout) throws DatabankDataSourceException, InterruptedException {
		throw new OperationUnsupportedException();
	}
	
	/**
	 * 
	 * Write is not supported
	 * 
	 */
	protected boolean writeNextImpl(DatabankDataSourceRecord rowData, TimeUnit unit, long timeout) throws DatabankDataSourceException, InterruptedException {
		// Cursor writes in either direction are refused in the same way, so a subclass must
		// override these methods to accept writes.
		throw new OperationUnsupportedException();
	}

	/**
	 * 
	 * Write is not supported
	 * 
	 */
	protected int writeNextImpl(DatabankDataSourceRecord[] buffer, int offset, int length, TimeUnit unit, long timeout) 
				throws DatabankDataSourceException, InterruptedException {
		throw new OperationUnsupportedException();
	}
	
	/**
	 * 
	 * Write is not supported
	 * 
	 */
	protected boolean writePrevImpl(DatabankDataSourceRecord rowData, TimeUnit unit, long timeout) throws DatabankDataSourceException, InterruptedException {
		throw new OperationUnsupportedException();
	}

	/**
	 * 
	 * Write is not supported
	 * 
	 */
	protected int writePrevImpl(DatabankDataSourceRecord[] buffer, int offset, int length, TimeUnit unit, long timeout) 
				throws DatabankDataSourceException, InterruptedException {
		throw new OperationUnsupportedException();
	}

}
