/*
 * In-memory index over a shuffled buffer of 8-byte record offsets. For each 1-based line number it
 * returns the stored offset, with the fixed field count as the record length.
 */
package oracle.oats.common.databank.datasource.database.internal;

import java.nio.ByteBuffer;

import oracle.oats.common.databank.datasource.DataSourceIndexException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.internal.RecordIndex;
import oracle.oats.common.databank.datasource.internal.ShuffledInMemoryIndexer;

public class RSShuffledInMemoryIndex extends ShuffledInMemoryIndexer {

	private int m_fieldCount;
	public RSShuffledInMemoryIndex(int lineCount, RecordIndex headersIndex, 
			ByteBuffer store, int fieldCount) {
		super(lineCount, headersIndex, store);
		m_fieldCount = fieldCount;
	}
	
	@Override
	public RecordIndex getRecordIndex(int lineNumber) throws DatabankDataSourceException {
		if (lineNumber < 1 || lineNumber > m_lineCount) {
			throw new DataSourceIndexException("line number " + lineNumber + " is out of bounds(1, " + m_lineCount + ")");
		}
		long offset;
		

		int bufPos = ( lineNumber - 1) * 8;
		offset = m_buffer.getLong(bufPos);
		RecordIndex li = new RecordIndex(offset);
		li.length = m_fieldCount; //fieldCount to  match the expected columns number
		return li;	

	}

	
	public int getFieldCount() {
		return m_fieldCount;
	}
}
