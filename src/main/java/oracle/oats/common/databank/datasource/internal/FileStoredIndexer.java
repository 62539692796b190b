/*
 * Keeps a table of 8-byte record offsets in a RandomAccessFile after a header whose line count
 * sits at Constants.LINECOUNT_OFFSET. While an index is being built, offsets are appended either
 * through the IndexBuffer from prepareBuffer or directly to the file. setLineCount writes the
 * count into the header, and save copies the whole file to a cache path. shuffle loads the offset
 * table into memory, permutes a range of it with a seeded Random and passes the bytes to
 * createInMemoryIndexer, which subclasses override. cloneData gives a clone its own temporary copy
 * of the file.
 */
package oracle.oats.common.databank.datasource.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.Constants;
import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.datasource.DataSourceIndexException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.utilities.FileUtility;

/**
 * Indexer whose record offsets are stored in a file.
 */
public abstract class FileStoredIndexer implements Indexer, EditIndexer{
	
	/**
	 * Message of the exception shuffle throws for a one-line index.
	 */
	public  static final String SINGLE_RECORD = "one record. nothing to shuffle";
	/**
	 * Index file; lookups, appends and header writes all move its single file pointer.
	 */
	protected RandomAccessFile m_raf;
	protected String m_filepath;
	/**
	 * Number of stored offsets, raised by addRecordIndex or set by setLineCount.
	 */
	protected int m_lineCount = 0;
		
	/**
	 * When non-null, addRecordIndex appends through this buffer instead of writing to m_raf.
	 */
	protected IndexBuffer m_buffer = null;
	
	protected boolean m_readOnly = false;
	
	public abstract FileStoredIndexer cloneIndexer() throws IOException ;
	
	/**
	 * cloneData
	 * 		copies via transfer channel
	 * @param clone
	 * @throws IOException
	 */
	protected void cloneData(FileStoredIndexer clone) throws IOException{
		// The clone gets its own temp file, deleted at JVM exit and filled from this index's
		// channel, so the two indexers never share a file pointer.
		clone.m_lineCount = m_lineCount;
		File fileStore = File.createTempFile("indexStore", null);
		fileStore.deleteOnExit();			
		clone.m_raf = new RandomAccessFile(fileStore, "rw");
		FileChannel out = clone.m_raf.getChannel();
		FileChannel src = this.m_raf.getChannel();
		FileUtility.transferTo(src, out, 0, Long.MAX_VALUE );	
	}
		
	
	@Override
	public void setReadOnly(){
		m_readOnly = true;
	}
	
	
	public FileStoredIndexer(){

	}

			
	@Override
	public abstract RecordIndex getHeadersIndex();
	/**
	 * getIndexedFilepath.
	 * 
	 * @return the filepath of the indexed file
	 */
	public String getIndexedFilepath() {
		return m_filepath;
	}


	@Override
	public int getLineCount() {
		return m_lineCount;
	}

	

	@Override
	public abstract RecordIndex getRecordIndex(int lineNumber) throws DatabankDataSourceException;
	
	
	@Override
	public  Indexer shuffle(long seed, int rangeMin, int rangeMax,
			TimeUnit unit, long units, TimeoutObject timeoutobject) throws DatabankDataSourceException, InterruptedException{
		// An empty index cannot be shuffled, and a single line has nothing to shuffle.
		if (m_lineCount == 0) {
			// An empty index cannot be shuffled and a single line has nothing to shuffle, so both
			// are rejected before any reading.
			throw new DataSourceIndexException("no records to shuffle");
		}
		
		if (m_lineCount == 1) {
			throw new DataSourceIndexException(SINGLE_RECORD);
		}
		
		//max allowed records to shuffle
		if (m_lineCount > Constants.TOOMANY_RECORDS_SHUFFLE) {
			throw new DataSourceIndexException();
		}
		
		// A rangeMin below 1 drops both bounds and shuffles every line, even if a rangeMax was
		// given.
		if (rangeMin < 1) {
			rangeMin = 1;
			rangeMax = m_lineCount;
		}
		// A rangeMax of -1 or Integer.MAX_VALUE means "up to the last line".
		if (rangeMax == -1 || rangeMax == Integer.MAX_VALUE ) {
			rangeMax = m_lineCount;
		}
		if (rangeMax < rangeMin) {
			throw new DataSourceIndexException(
					"range max should be >= range min");
		}
		if (rangeMax > m_lineCount) {
			throw new DataSourceIndexException(
					"range max should be less than source size="
							+ m_lineCount);
		}
		
		// The deadline covers both loading the offsets and the shuffle loop.
		long timeout = unit.toMillis(units);
		long startTime = System.currentTimeMillis();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(
				m_lineCount * 8);

		WritableByteChannel out = Channels.newChannel(bos);
		byte[] buffer;
		try {
			FileChannel fc = m_raf.getChannel();
			// Only the offset table is loaded: m_lineCount*8 bytes from RS_LINEINDEX_OFFSET, so
			// the header is left out and buffer byte (n-1)*8 starts line n.
			fc.transferTo(Constants.RS_LINEINDEX_OFFSET, m_lineCount * 8, out);
			buffer = bos.toByteArray();

		} catch (IOException e) {
			throw new DataSourceIndexException(
					"shuffling error. Cannot read indexes in buffer", e);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
		// Without a seed the current time seeds the Random, so results vary between calls; a
		// nonzero seed makes the order repeatable.
		Random rnd = new Random(System.currentTimeMillis());

		if (seed != 0) {
			rnd = new Random(seed);
		}

		// in place shuffle.
		for (int i = rangeMax; i > rangeMin; i--) {
			// Both the elapsed time and a non-null value in timeoutobject are checked before each
			// swap, and either one abandons the buffer with InterruptedException.
			if (System.currentTimeMillis() - startTime > timeout) {
				throw new InterruptedException("timeout");
			}
			if (timeoutobject != null) {
				synchronized (timeoutobject) {
					if (timeoutobject.get() != null) {
						throw new InterruptedException("timeout. User interruption ");
					}
				}
			}
			// i runs from rangeMax down to rangeMin+1, and line i swaps with a j in rangeMin..i;
			// lines outside the range keep their place. Example: rangeMin=3, i=7, nextInt(7)=4
			// gives f=4/7 and j=(int)(4/7*5)+3=5.
			float f = (rnd.nextInt(i) / (float) (i));
			int j = (int) (f * (i - rangeMin + 1)) + rangeMin;
			swapLines(buffer, i, j);

		}

		// The shuffled bytes become the store of the subclass's in-memory indexer.
		return createInMemoryIndexer(ByteBuffer.wrap(buffer));

	}

	/**
	 * Swaps the 8-byte offsets of 1-based lines i and j in place; i=2 and j=5 exchange bytes 8-15
	 * with 32-39.
	 */
	private void swapLines(byte[] buffer, int i, int j) {
		if (i == j) {
			return;
		}
		int iPos = (i - 1) * 8;
		int jPos = (j - 1) * 8;

		byte[] iOffsetTmp = new byte[8];
		for (int k = 0; k < 8; k++) {
			iOffsetTmp[k] = buffer[iPos + k];
		}

		for (int k = 0; k < 8; k++) {
			buffer[iPos + k] = buffer[jPos + k];
		}

		for (int k = 0; k < 8; k++) {
			buffer[jPos + k] = iOffsetTmp[k];
		}
	}
	
	
	@Override
	public void destroy() {
		// Close errors are ignored; m_raf is then nulled and the buffer dropped.
		try {
			m_raf.close();
		} catch (IOException e) {
		}
		m_raf = null;
		destroyBuffer();
	}
	
	@Override
	public Object getAdaptable(Class<?> adapt) {
		// Returns this when adapt is this runtime class or a supertype or interface of it.
		if (adapt.isAssignableFrom(this.getClass())) {
			return this;
		}
		if (adapt == EditIndexer.class) {
			return this;
		}
		return null;
	}

	
	@Override
	public abstract void addHeadersIndex(RecordIndex ri) throws DatabankDataSourceException ;
	
	
	/*
	 * EditIndexer inteface
	 */
	@Override
	public void addRecordIndex(RecordIndex lineIndex) throws DatabankDataSourceException {
		// Appends at the current buffer or file position, so offsets must be added in line order.
		// m_lineCount grows only after the write succeeds.
		try {
			if (m_buffer != null) {
				m_buffer.addLong(lineIndex.offset);
			} else {
				m_raf.writeLong(lineIndex.offset);
			}
			m_lineCount++;
		} catch (IOException e) {
			throw new DataSourceIndexException("cannot add new line index", e);
		}
	}

	
	@Override
	public void setLineCount(int lineCount) throws DatabankDataSourceException {
		m_lineCount = lineCount;
		try {			
			// Afterwards the file pointer sits just past the count in the header, not at the end
			// of the table.
			m_raf.seek(Constants.LINECOUNT_OFFSET);
			m_raf.writeInt(m_lineCount);

		} catch (IOException e) {
			throw new DataSourceIndexException("cannot add line count", e);
		}
	}

	
	@Override
	public abstract void setLastRecordLength(int length) throws DatabankDataSourceException;
	
	
	
	@Override
	public void save(String cacheFilepath) throws DatabankDataSourceException {
		// Writes the current count into the header first so the copy carries it, then copies the
		// index file into cacheFilepath and stamps its modification time.
		setLineCount(m_lineCount);
		FileChannel out = null;
		try {
			File cachedFile = new File(cacheFilepath);
			cachedFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(cachedFile);
			out = fos.getChannel();
			FileUtility.transferTo(m_raf.getChannel(), out, 0, Long.MAX_VALUE );
			cachedFile.setLastModified(System.currentTimeMillis());
		} catch (Exception e) {
			// A DataSourceIndexException passes through unchanged; any other failure is wrapped.
			if (e instanceof DataSourceIndexException) {
				throw (DataSourceIndexException) e;
			}
			DataSourceIndexException ex = new DataSourceIndexException("cannot save index file", e);
			throw ex;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		
		
	}
	
	
	public IndexBuffer prepareBuffer() throws IOException {
		// The three leading ints and any subclass attributes start the header inside the buffer,
		// and m_raf's pointer is then reset to 0.
		m_buffer = new IndexBuffer(m_raf.getChannel());                

        // reserve the leading header integers
		m_buffer.addInt(255);
		m_buffer.addInt(0);		
		m_buffer.addInt(0);
		addAditionalAttributes(m_buffer);
		m_raf.seek(0);
        return m_buffer;        
        
	}
	
	/**
	 * Hook for subclasses to append header fields after the three leading ints; the base adds
	 * none.
	 */
	protected void addAditionalAttributes(IndexBuffer buffer) throws IOException {

	}

	public void destroyBuffer() {					
			m_buffer = null;
	}



	protected ShuffledInMemoryIndexer createInMemoryIndexer(ByteBuffer store) {
		// With this base version, shuffle returns null unless a subclass overrides it.
		return null;
	}
}
