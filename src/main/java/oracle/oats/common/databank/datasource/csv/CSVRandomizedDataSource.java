/*
 * Adapts RandomizedDataSource to CSV input by passing it a record reader, an indexer and a seed,
 * optionally with a minimum and maximum range; the superclass does all the work.
 */
package oracle.oats.common.databank.datasource.csv;

import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.csv.internal.CSVIndexer;
import oracle.oats.common.databank.datasource.csv.internal.CSVRecordRAReader;
import oracle.oats.common.databank.datasource.internal.RandomizedDataSource;

public class CSVRandomizedDataSource extends RandomizedDataSource{
	public CSVRandomizedDataSource(CSVRecordRAReader baseSrc, CSVIndexer indexer, long seed) throws DatabankDataSourceException{
		super(baseSrc, indexer, seed);
	}
	public CSVRandomizedDataSource(CSVRecordRAReader baseSrc, CSVIndexer indexer, long seed, int rangeMin, int rangeMax) throws DatabankDataSourceException{
		super(baseSrc, indexer, seed, rangeMin, rangeMax);
	}

}
