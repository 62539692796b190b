/*
 * Database form of RandomizedDataSource, forwarding the result-set reader, indexer and seed to it
 * unchanged.
 */
package oracle.oats.common.databank.datasource.database;

import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.database.internal.RSIndexer;
import oracle.oats.common.databank.datasource.database.internal.RSRecordRAReader;
import oracle.oats.common.databank.datasource.internal.RandomizedDataSource;

/**
 * Random Database data source.
 */
public class DatabaseRandomizedDataSource extends RandomizedDataSource {
	
	public DatabaseRandomizedDataSource (RSRecordRAReader baseSrc, 
			RSIndexer indexer, long seed) 
	throws DatabankDataSourceException 
	{
		
		super(baseSrc, indexer, seed);
		
	}
	
	/**
	 * Same as the constructor above, except that rangeMin and rangeMax are also forwarded
	 * unchanged.
	 */
	public DatabaseRandomizedDataSource (RSRecordRAReader baseSrc, 
			RSIndexer indexer, long seed, 
			final int rangeMin, final int rangeMax) 
	throws DatabankDataSourceException 
	{
		
		super(baseSrc, indexer, seed, rangeMin, rangeMax);
		
	}

}
