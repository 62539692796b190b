/*
 * Reads a CSV file sequentially while recording where each record starts, and so produces a
 * CSVIndexer stored beside the file. createIndex rewinds the reader to just after the headers and
 * walks every row. It adds an offset for each non-empty row through the indexer's editable view,
 * then writes the line count and last length and marks the index valid. The built indexer is
 * cached and returned by later calls and by getIndexer; a failed attempt is remembered and never
 * retried.
 */
package oracle.oats.common.databank.datasource.csv.internal;

import java.io.File;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.datasource.DataSourceIndexException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceFormatException;
import oracle.oats.common.databank.datasource.NoSuchRecordException;
import oracle.oats.common.databank.datasource.csv.CSVSequentialReader;
import oracle.oats.common.databank.datasource.internal.EditIndexer;
import oracle.oats.common.databank.datasource.internal.IndexBuffer;
import oracle.oats.common.databank.datasource.internal.IndexGenerator;
import oracle.oats.common.databank.datasource.internal.Indexer;
import oracle.oats.common.databank.datasource.internal.RecordIndex;

/**
 * Sequential indexer reader
 * 
 */
public class CSVSequentialIndexingReader extends CSVSequentialReader implements IndexGenerator {

	/**
	 * Set on the first createIndex call and never cleared, so a failed build is not repeated.
	 */
	boolean triedIndexing = false;
	
	/**
	 * Indexer which was created 
	 */
	Indexer createdIndexer = null;
	
	/**
	 * @param filepath
	 * @param recommendedCharset
	 * @throws DatabankDataSourceException 
	 */
	public CSVSequentialIndexingReader(String filepath, String recommendedCharset) throws DatabankDataSourceException {
		super(filepath, recommendedCharset);
	}

	@Override
	public Indexer createIndex(TimeUnit unit, long units, TimeoutObject timeoutObject) throws DataSourceIndexException, InterruptedException {
		if (createdIndexer != null) {
			return createdIndexer;
		}
		if (triedIndexing) {
			throw new DataSourceIndexException("already unsuccessfully tried create index");
		}
		triedIndexing = true;
		RecordIndex currentIndex = null;
		IndexBuffer buffer = null;
		File file = new File(m_filepath); 
		long filelength = file.length();
		// An empty file is refused before any index file is created.
		if (filelength == 0) {
			throw new DataSourceIndexException("zero length of csv file " + m_filepath);
		}
		long lastModified = file.lastModified();
		long timeout = unit.toMillis(units);
		long startTime = System.currentTimeMillis();
		try {
			// reset reader
			if (m_parser != null) {
				// resetInternal rewinds the parser and returns the headers' index, whose offset
				// and length start the chain of record offsets.
				currentIndex = resetInternal();
			}
			// Starts as the headers length, so a file with headers and no data rows stores that
			// length.
			int lastRecordLength = currentIndex.length;
			createdIndexer = new CSVIndexer(m_filepath, filelength, lastModified, true);
			// With the buffer prepared, the adds below go through it until the flush after the
			// loop.
			buffer = ((CSVIndexer)createdIndexer).prepareBuffer();
			EditIndexer edIndexer = (EditIndexer)createdIndexer.getAdaptable(EditIndexer.class);
			if (edIndexer == null) {
				throw new DataSourceIndexException("not editable indexer");
			}
			edIndexer.addHeadersIndex(currentIndex);
			int lineCount = 0;
			String rowData[] = null;
			while(!isEOF()) {
				if (System.currentTimeMillis() - startTime > timeout) {
					throw new InterruptedException("timeout");
				}
				if (timeoutObject != null) {
					synchronized(timeoutObject) {
						if (timeoutObject.get() != null) {
							throw new InterruptedException("timeout. User interruption ");
						}
					}
				}
				// Each row starts where the previous one ended; after the read, this index's
				// length becomes the step to the next row.
				currentIndex = new RecordIndex(currentIndex.offset + currentIndex.length);
				long rowNumber = lineCount + 1;
				// A missing row at EOF counts as an empty row rather than an error. Format errors
				// get rowNumber, which is the count of rows kept so far plus one.
				try {
					rowData = getNextRowContent(currentIndex);
				} catch (NoSuchRecordException e) {
					// if EOF then treat the row as empty
					if (!isEOF()) {
						throw e;
					} else {
						rowData = new String[0];
					}
				} catch (DatabankDataSourceFormatException e) {
					throw e.setLineNumber(rowNumber);
				}
				if (rowData == null) {
					throw new DataSourceIndexException("invalid row content in line " +  rowNumber);
				}
				// empty rows are skipped
				if (rowData.length != 0) {
					lineCount++;
					lastRecordLength = currentIndex.length;
					edIndexer.addRecordIndex(currentIndex);
				}
			} 
			// Buffered offsets must reach the file before the count and last length are written,
			// and setIndexValid comes last.
			if (buffer != null) {
				buffer.flush();
			}
			edIndexer.setLineCount(lineCount);
			edIndexer.setLastRecordLength(lastRecordLength);
			((CSVIndexer)createdIndexer).setIndexValid();
			return createdIndexer;
		} catch (InterruptedException ie) {
			// cleanup and reset createdIndexer
			if (createdIndexer != null) {
				createdIndexer.destroy();
			}
			createdIndexer = null;
			throw ie;
		} catch (Exception e) {
			// cleanup and reset createdIndexer
			if (createdIndexer != null) {
				createdIndexer.destroy();
			}
			createdIndexer = null;
			throw new DataSourceIndexException("error creating index", e);
		}
	}

	@Override
	public Indexer getIndexer() {
		return createdIndexer;
	}

}
