/*
 * Composite data source over a base reader whose record order comes from a shuffled in-memory
 * indexer. It inherits all of its reading behaviour.
 */
package oracle.oats.common.databank.datasource.internal;

import oracle.oats.common.databank.datasource.DatabankDataSourceException;

public class ShuffledDataSource extends CompositeDataSource
{

	public ShuffledDataSource(RecordRAReader baseSrc, ShuffledInMemoryIndexer indexer) throws DatabankDataSourceException
	{
		super(baseSrc, indexer);
	}
}
