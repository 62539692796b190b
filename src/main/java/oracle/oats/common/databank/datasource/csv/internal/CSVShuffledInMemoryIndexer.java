/*
 * Answers record lookups from the shuffled in-memory table built by CSVIndexer.shuffle. In that
 * table the first lineCount * 8 bytes hold offsets and the next lineCount * 4 bytes hold lengths.
 */
package oracle.oats.common.databank.datasource.csv.internal;

import java.nio.ByteBuffer;

import oracle.oats.common.databank.datasource.DataSourceIndexException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.internal.RecordIndex;
import oracle.oats.common.databank.datasource.internal.ShuffledInMemoryIndexer;

/**
 * CSV shuffled in memory indexer
 * 
 *
 */
public class CSVShuffledInMemoryIndexer extends ShuffledInMemoryIndexer {

	CSVShuffledInMemoryIndexer(int lineCount, RecordIndex headersIndex, ByteBuffer store) {
		super(lineCount, headersIndex, store);
	}

	@Override
	public RecordIndex getRecordIndex(int lineNumber) throws DatabankDataSourceException {
		if (lineNumber < 1 || lineNumber > m_lineCount) {
			throw new DataSourceIndexException("line number " + lineNumber + " is out of bounds(1, " + m_lineCount  + ")");
		}
		int bufPos = (lineNumber - 1) * 8;
		long offset = m_buffer.getLong(bufPos);
		
		int recLength = m_buffer.getInt(m_lineCount * 8 + (lineNumber - 1) * 4);
		RecordIndex ri = new RecordIndex(offset);
		ri.length = recLength;
		return ri;
	}
	
 }
