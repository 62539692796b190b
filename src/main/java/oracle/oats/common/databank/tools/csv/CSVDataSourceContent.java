package oracle.oats.common.databank.tools.csv;

import java.io.File;

import oracle.oats.common.databank.Constants;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.DatabankDataSourceRecord;
import oracle.oats.common.databank.datasource.SimpleDatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.csv.CSVRandomAccessReader;
import oracle.oats.common.databank.datasource.csv.CSVSequentialReader;
import oracle.oats.common.databank.datasource.csv.internal.CSVIndexer;
import oracle.oats.common.databank.datasource.csv.internal.CSVRecordRAReader;
import oracle.oats.common.databank.datasource.csv.internal.CSVSequentialIndexingReader;
import oracle.oats.common.databank.datasource.internal.RecordIndex;
import oracle.oats.common.databank.tools.DataSourceContent;

import org.apache.log4j.Logger;

/**
 * CSV data source content
 */
public class CSVDataSourceContent extends DataSourceContent {
	static Logger logger = Logger.getLogger(CSVDataSourceContent.class);
	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Creates an instance of the CSV data source content for the specified file and encoding
	 * @param csvFile CSV file
	 * @param charset file encoding
	 * @return data source content
	 * @throws DatabankDataSourceException
	 */
	static public CSVDataSourceContent create(File csvFile, String charset) throws DatabankDataSourceException {
		// Files without an index are read sequentially; indexed files are read by random access
		// through the cached indexer.
		if (!CSVTools.isIndexed(csvFile)) {
			return createNotIndexed(csvFile, charset);
		}
		return createIndexed(csvFile, charset);
	}
	
	/**
	 * Instantiates a data source content for an indexed CSV file
	 * @param csvFile CSV file
	 * @param charset encoding
	 * @return data source content
	 * @throws DatabankDataSourceException
	 */
	private static CSVDataSourceContent createIndexed(File csvFile, String charset) throws DatabankDataSourceException {
		CSVIndexer indexer = null;
		try {
			// A failure to load the cached index is only logged. It does not abort; the file is
			// then read as if it had no index.
			indexer = CSVTools.getCachedIndexer(csvFile);
		} catch (DatabankDataSourceException e) {
			logger.warn("Error getting cached index. Returning not cached source content", e);
			indexer = null;
		}
		// A null indexer, whether returned or set after an error, takes the same sequential path.
		if (indexer == null) {
			return createNotIndexed(csvFile, charset);
		}
		RecordIndex headersIndex = indexer.getHeadersIndex();
		// The reader is built on the file's absolute path, so results do not depend on the working
		// directory.
		CSVRecordRAReader recReader = new CSVRecordRAReader(csvFile.getAbsolutePath(), charset, headersIndex);
		CSVRandomAccessReader raReader = new CSVRandomAccessReader(recReader, indexer);
		raReader.open(Constants.DEFAULT_TIME_UNIT, Constants.DEFAULT_DATASOURCE_CONNECTION_TIME);
		CSVDataSourceContent content = new CSVDataSourceContent(raReader);
		try {
			DatabankDataSourceMetadata metadata = raReader.getMetadata();
			int n = metadata.getFieldCount();
			// The field names and the first record both use the metadata field count n, so the two
			// arrays always have the same length.
			content.m_fields = new String[n];
			for (int i = 0; i < n; i++) {
				content.m_fields[i] = metadata.getFieldName(i);
			}		
			// Only this indexed path sets the record count. The sequential path leaves m_recCount
			// unset.
			content.m_recCount = raReader.size();
			DatabankDataSourceRecord rec = raReader.readFirst(Constants.DEFAULT_TIME_UNIT, Constants.DEFAULT_READING_TIME);
			content.m_firstRecord = new String[n];
			for (int i = 0; i < n; i++) {
				content.m_firstRecord[i] = rec.getString(i);
			}		
		} catch (DatabankDataSourceException e) {
			// The opened reader is closed before the failure is passed on.
			raReader.close();
			throw e;
		}
		return content;
	}
	
	/**
	 * Instantiates a data source content for a non indexed CSV file
	 * @param csvFile CSV file
	 * @param charset encoding
	 * @return data source content
	 * @throws DatabankDataSourceException
	 */
	private static CSVDataSourceContent createNotIndexed(File csvFile, String charset) throws DatabankDataSourceException {
		CSVSequentialReader seqReader = new CSVSequentialIndexingReader(csvFile.getAbsolutePath(), charset);
		seqReader.open(Constants.DEFAULT_TIME_UNIT, Constants.DEFAULT_DATASOURCE_CONNECTION_TIME);
		CSVDataSourceContent content = new CSVDataSourceContent(seqReader);
		try {
			SimpleDatabankDataSourceMetadata headers = seqReader.getHeaders();
			content.m_fields = headers.toStringArray();
			DatabankDataSourceRecord rec = seqReader.readNext(Constants.DEFAULT_TIME_UNIT, Constants.DEFAULT_READING_TIME);
			// Here the array is sized from the first record's own field count, not from the header
			// count.
			int n = rec.getFieldCount();
			content.m_firstRecord = new String[n];
			for (int i = 0; i < n; i++) {
				content.m_firstRecord[i] = rec.getString(i);
			}		
		} catch (DatabankDataSourceException e) {
			// The opened reader is closed before the failure is passed on.
			seqReader.close();
			throw e;
		}
		return content;
	}
	
	
	private CSVDataSourceContent(DatabankDataSource src) {
		assert(src != null);
		m_src = src;
	}
	
}
