package oracle.oats.common.databank.datasource.internal;

import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.datasource.DataSourceIndexException;

/**
 * This is generic indexer generator interface. This may have more than one
 * implementations for different Data source types.
 */
public interface IndexGenerator
{
	/**
	 * Create index for the source
	 * 
	 * @param timeunit
	 * @param timeout
	 * @param timeoutObject
	 * @return
	 * @throws DataSourceIndexException
	 * @throws InterruptedException
	 */
	public Indexer createIndex(TimeUnit timeunit, long timeout, TimeoutObject timeoutObject) throws DataSourceIndexException, InterruptedException;

	/**
	 * Get indexer for this source
	 * 
	 * @return
	 */
	public Indexer getIndexer();
}
