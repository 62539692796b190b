/*
 * Builds a composite data source over database query results by handing a result-set record reader
 * and its indexer to CompositeDataSource, with no behaviour of its own.
 */
package oracle.oats.common.databank.datasource.database;

import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.database.internal.RSIndexer;
import oracle.oats.common.databank.datasource.database.internal.RSRecordRAReader;
import oracle.oats.common.databank.datasource.internal.CompositeDataSource;

/**
 * Composite DataSource over database query results.
 * 
 */
public class DatabaseDataSource extends CompositeDataSource {

	public DatabaseDataSource (RSRecordRAReader baseSrc, RSIndexer indexer)
	throws DatabankDataSourceException
	{
		super(baseSrc, indexer);
	}

}
