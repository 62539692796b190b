/*
 * Database form of ShuffledDataSource, forwarding the result-set reader and an in-memory shuffled
 * index unchanged to the superclass.
 */
package oracle.oats.common.databank.datasource.database;

import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.database.internal.RSRecordRAReader;
import oracle.oats.common.databank.datasource.database.internal.RSShuffledInMemoryIndex;
import oracle.oats.common.databank.datasource.internal.ShuffledDataSource;

/**
 * Shuffled Database DataSource
 */
public class DatabaseShuffledDataSource extends ShuffledDataSource {

	public DatabaseShuffledDataSource(RSRecordRAReader baseSrc, RSShuffledInMemoryIndex indexer) 
	throws DatabankDataSourceException 
	{		
		super(baseSrc, indexer);
	}
}
