/*
 * Hands a CSV random-access record reader and a shuffled in-memory indexer to ShuffledDataSource,
 * which supplies all behaviour; no state is added here.
 */
package oracle.oats.common.databank.datasource.csv;

import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.csv.internal.CSVRecordRAReader;
import oracle.oats.common.databank.datasource.csv.internal.CSVShuffledInMemoryIndexer;
import oracle.oats.common.databank.datasource.internal.ShuffledDataSource;

public class CSVShuffledDataSource extends ShuffledDataSource {
	public CSVShuffledDataSource(CSVRecordRAReader baseSrc, CSVShuffledInMemoryIndexer indexer) throws DatabankDataSourceException{
		super(baseSrc, indexer);
	}
}
