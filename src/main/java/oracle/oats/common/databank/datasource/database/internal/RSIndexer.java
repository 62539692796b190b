package oracle.oats.common.databank.datasource.database.internal;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.Constants;
import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.datasource.DataSourceIndexException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.internal.FileStoredIndexer;
import oracle.oats.common.databank.datasource.internal.IndexBuffer;
import oracle.oats.common.databank.datasource.internal.Indexer;
import oracle.oats.common.databank.datasource.internal.RecordIndex;
import oracle.oats.common.databank.datasource.internal.ShuffledInMemoryIndexer;

/**
 * Read-only indexer over an existing ".index3" index file of a record set data file.
 */
public class RSIndexer extends FileStoredIndexer {
			
	/**
	 * No-op: the index file is opened read-only, and headers come from getHeadersIndex.
	 */
	@Override
	public void addHeadersIndex(RecordIndex headersIndex)
			throws DatabankDataSourceException {
		return;

	}



	/**
	 * No buffer is prepared, because the index file is opened read-only.
	 */
	@Override
	public IndexBuffer prepareBuffer() throws IOException {
		return null;
	}


	protected int m_fieldCount;
	
	/**
	 * create an opened indexer 
	 */
	public RSIndexer(RSDataInfo rsDataInfo) throws IOException{
		this(rsDataInfo.file.getPath(), rsDataInfo.fieldCount);
	}




	/**
	 * create an opened indexer 
	 */
	public RSIndexer(String filePath, int fieldCount) throws IOException {
		m_filepath = filePath;
		m_fieldCount = fieldCount;
		m_buffer = null;
		m_readOnly = true;

		File storedFile = new File(m_filepath);
		assert storedFile.exists();
		File storedFileDir = storedFile.getParentFile();
		
		File indexFile = new File(storedFileDir, storedFile.getName() + Constants.CACHEFILE_SUFFIX);
		assert indexFile.exists();
		// The ".index3" file must sit beside the data file. It holds a 20-byte header and then one
		// 8-byte record offset per line.
		m_raf = new RandomAccessFile(indexFile, "r");
		
		// The int at byte 4 is the line count, the same slot setLineCount writes.
		m_raf.seek(Constants.LINECOUNT_OFFSET);
		m_lineCount = m_raf.readInt();
		
	}

	/**
	 * create an opened indexer, reading the field count from the index file
	 * @param indexedFile
	 * @param indexFile
	 * @throws IOException
	 */
	public RSIndexer(File indexedFile, File indexFile) throws IOException{
		m_filepath = indexedFile.getPath();
		m_buffer = null;
		m_readOnly = true;
		m_raf =new RandomAccessFile(indexFile, "r");
		
		
		
		// The int at byte 8 holds the field count. The line count is read after it, from byte 4.
		m_raf.seek(Constants.RS_FIELDCOUNT_OFFSET);
		m_fieldCount = m_raf.readInt();		
		
		m_raf.seek(Constants.LINECOUNT_OFFSET);
		m_lineCount = m_raf.readInt(); 
	}

	@Override
	public FileStoredIndexer cloneIndexer() throws IOException {
		// The clone reopens the index through the path-based constructor. cloneData then swaps in
		// a private temp-file copy, so destroying one indexer leaves the other usable.
		RSIndexer clone = new RSIndexer(m_filepath, m_fieldCount);				
		super.cloneData(clone);
		return clone;
	}

	@Override
	public RecordIndex getHeadersIndex() {
		// The headers index sits at offset 0. Its length is the field count, so readers expect
		// that many columns.
		RecordIndex ri = new RecordIndex(0);
		ri.length = m_fieldCount; //fieldCount to  match the expected columns number
		return ri;
	}

	@Override
	public RecordIndex getRecordIndex(int lineNumber) throws DatabankDataSourceException {
		if (lineNumber < 1 || lineNumber > m_lineCount) {
			throw new DataSourceIndexException("line number " + lineNumber + " is out of bounds(1, " + m_lineCount + ")");
		}
		long offset;
		
		
		// Offsets start after the 20-byte header. For example, line 3 is read at 20 + 2 * 8 = 36.
		final long INDEX_START = Constants.RS_LINEINDEX_OFFSET;
		long lineOffset =  INDEX_START + (lineNumber-1) * 8;

		try {
			// After readLong the pointer is 8 bytes further on, so reading lines in order skips
			// the seek.
			if (m_raf.getFilePointer() != lineOffset) {
				m_raf.seek(lineOffset);
			}

			offset = m_raf.readLong();
			RecordIndex li = new RecordIndex(offset);
			li.length = m_fieldCount; //fieldCount to  match the expected columns number
			return li;
		} catch (IOException e) {
			throw new DataSourceIndexException("cannot get index for line " + lineNumber, e);
		}

	}

	/**
	 * No-op: every record has the fixed field count as its length.
	 */
	@Override
	public void setLastRecordLength(int length) throws DatabankDataSourceException {
	}

	@Override
	protected ShuffledInMemoryIndexer createInMemoryIndexer(ByteBuffer store) {
		return new RSShuffledInMemoryIndex(getLineCount(), getHeadersIndex(), store, m_fieldCount);
	}
	
	public int getFieldCount() {
		return m_fieldCount;
	}
	
	/**
	 * shuffle
	 * 
	 * @param seed
	 *            0 means no seed
	 * @param rangeMin
	 *            position starts from 1
	 * @param rangeMax
	 *            position ends to line count. max + 1 = Integer.MAX_VALUE
	 * @param unit
	 * @param units
	 * @param timeoutobject
	 * @return the shuffled indexer
	 * @throws InterruptedException
	 *             if interrupted by timeout
	 * @throws DatabankDataSourceException
	 */
	@Override
	public RSShuffledInMemoryIndex shuffle(long seed, int rangeMin, int rangeMax, TimeUnit unit, long units,
			TimeoutObject timeoutobject) throws DatabankDataSourceException, InterruptedException {
		// The base class builds the result through createInMemoryIndexer, which is overridden here
		// to return RSShuffledInMemoryIndex.
		Indexer indexer = super.shuffle(seed, rangeMin, rangeMax, unit, units, timeoutobject);
		
		assert indexer instanceof RSShuffledInMemoryIndex;
		
		return (RSShuffledInMemoryIndex) indexer;
	}
}
