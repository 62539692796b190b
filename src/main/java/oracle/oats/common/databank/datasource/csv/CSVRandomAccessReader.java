/*
 * Binds a CSV random-access record reader and a CSV indexer into CompositeDataSource, which
 * supplies all of the reading behaviour.
 */
package oracle.oats.common.databank.datasource.csv;

import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.csv.internal.CSVIndexer;
import oracle.oats.common.databank.datasource.csv.internal.CSVRecordRAReader;
import oracle.oats.common.databank.datasource.internal.CompositeDataSource;

public class CSVRandomAccessReader extends CompositeDataSource  {
	public CSVRandomAccessReader(CSVRecordRAReader baseSrc, CSVIndexer indexer) throws DatabankDataSourceException {
		super(baseSrc, indexer);	
	}	
}
