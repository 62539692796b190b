/*
 * Builds, stores and reads back a file-based index of where each CSV record starts, and produces
 * shuffled in-memory copies of it. The public constructor creates a new index. It is filled
 * through addHeadersIndex and addRecordIndex, either directly on the file or through a prepared
 * buffer, and finished with setLastRecordLength and setIndexValid; load reopens a finished one.
 * Only the last record's length is stored, so getRecordIndex and getHeadersIndex derive every
 * other length from the gap between two adjacent offsets. shuffle copies the offsets into memory,
 * adds a length table and permutes a range of lines there, leaving the file as it was.
 */
package oracle.oats.common.databank.datasource.csv.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.Constants;
import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.datasource.DataSourceIndexException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.internal.FileStoredIndexer;
import oracle.oats.common.databank.datasource.internal.IndexBuffer;
import oracle.oats.common.databank.datasource.internal.RecordIndex;

import org.apache.log4j.Logger;

/**
 * CSV file Indexer <br/> 
 * Indexer file format:<br/>
 *  [type:int][lineCount:int][lastlineLength:int][filelength:long][lastModified:long][offset0:long]...[offsetN:long]
 * 
 */
public class CSVIndexer extends FileStoredIndexer  {

	/**
	 * Message used when the file has exactly one record
	 */
	public static final String SINGLE_RECORD = "one record. nothing to shuffle";
	
	/**
	 * Last record length. used internally
	 */
	private int m_lastRecordLength = 0;

	static Logger logger = Logger.getLogger(CSVIndexer.class);

	 /**
	  * Writes a fresh header: the unfinished type 255 (setIndexValid writes 1 at the end), zero
	  * line count and zero last length, then the indexed file's length and modification time from
	  * byte 12. With inPlace the store is a ".index3" file beside the CSV file and is kept;
	  * otherwise it is a temp file deleted on exit.
	  */
	 public CSVIndexer(String filepath, long filelength, long lastModified, boolean inPlace) throws IOException {
		File fileStore = null;
		if (!inPlace) {
			fileStore = File.createTempFile("indexStore", null);
			fileStore.deleteOnExit();
		} else {
			File storedFile = new File(filepath);
			File storedFileDir = storedFile.getParentFile();
			fileStore = new File(storedFileDir, storedFile.getName() + Constants.CACHEFILE_SUFFIX);
			fileStore.createNewFile();
		}
		m_filepath = filepath;
		m_raf = new RandomAccessFile(fileStore, "rw");
		m_raf.seek(0);
		m_raf.writeInt(255);
		m_raf.writeInt(0); // number of lines
		m_raf.writeInt(0); // headerLength
		storeIndexedAttributes(filelength, lastModified);
	 }
	 
	 /**
	  * Leaves the store unopened; load fills in the handle, counts and last length afterwards, and
	  * cloneIndexer relies on cloneData and its own copy of the last length.
	  */
	 private CSVIndexer(String filepath) {
		 m_filepath = filepath;
	 }

	 /**
	 * Store indexed file attributes
	 * @param filelength
	 * @param lastModified
	 * @throws IOException 
	 */
	private void storeIndexedAttributes(long filelength, long lastModified) throws IOException {
		// Every mutating method here returns early on a read-only indexer, so a loaded read-only
		// store is never written.
		if (m_readOnly) return;
		m_raf.seek(Constants.FILE_ATTR_OFFSET);
		m_raf.writeLong(filelength);
		m_raf.writeLong(lastModified);
	}

	@Override
	public void addHeadersIndex(RecordIndex headersIndex) throws DatabankDataSourceException {
		if (m_readOnly) return;
		try {
			// When a buffer was prepared, the headers offset is appended to it in write order;
			// otherwise it goes straight into its fixed slot, and the seek is skipped if the
			// pointer already sits there.
			if (m_buffer != null) {
				m_buffer.addLong(headersIndex.offset);
			} else {
				if (m_raf.getFilePointer() != Constants.FILE_HEADERS_OFFSET) {
					m_raf.seek(Constants.FILE_HEADERS_OFFSET);
				}
				m_raf.writeLong(headersIndex.offset);
			}
			// Kept as the last length so that an index with no records can still size the headers
			// in getHeadersIndex; each later record replaces it.
			m_lastRecordLength = headersIndex.length;
		} catch (IOException e) {
			throw new DataSourceIndexException("cannot add headers index", e);
		}
	}

	@Override
	public void addRecordIndex(RecordIndex lineIndex) throws DatabankDataSourceException {
		if (m_readOnly) return;
		// The superclass stores the offset; only the newest record's length is kept, since the
		// lengths of earlier records come from offset gaps.
		super.addRecordIndex(lineIndex);
		m_lastRecordLength = lineIndex.length;
	}
	
	@Override
	public FileStoredIndexer cloneIndexer() throws IOException {
		// Only the path goes through the constructor; cloneData copies the inherited state, and
		// the last length is copied here because the store cannot derive it.
		CSVIndexer clone = new CSVIndexer(m_filepath);
		super.cloneData(clone);
		clone.m_lastRecordLength = m_lastRecordLength;
		return clone;
	}

	@Override
	public RecordIndex getHeadersIndex() {
		try {
			m_raf.seek(Constants.FILE_HEADERS_OFFSET);
			// The headers length is the distance to the next slot, which holds the first record's
			// offset: headers at 0 and a first record at 42 give 42. With no records that slot was
			// never written, so the remembered last length is used. A read failure is logged and
			// gives null rather than an exception.
			long offset = m_raf.readLong();
			// file headerLength (3 * 4) + filelength + last modified + offsets *(8)
			int length = (int) ((m_lineCount == 0 ? m_lastRecordLength : ( m_raf.readLong() - offset)));
			RecordIndex li = new RecordIndex(offset);
			li.length = length;
			return li;
		} catch (IOException e) {
			logger.warn("cannot get headers index", e);
			return null;
		}
	}

	/**
	 * Get store filelength, that was indexed.  
	 * @return filelength, that was indexed or -1L if cannot retrieve filelength
	 */
	public long getIndexedFilelength() {
		try {
			// Reads the length that storeIndexedAttributes wrote first in the attribute area.
			m_raf.seek(Constants.FILE_ATTR_OFFSET);
			return m_raf.readLong();
		} catch (IOException e) {
			logger.warn("cannot get indexed file length", e);
			return -1L;
		}
	}

	/**
	 * Get store last modified, that was indexed.  
	 * @return last modified, that was indexed or -1L if cannot retrieve last modified information
	 */
	public long getIndexedLastModified() {
		try {
			// In the class format the modification time directly follows the length, so a call
			// right after getIndexedFilelength, as in addAditionalAttributes, finds the pointer
			// already in place and skips the seek.
			if (m_raf.getFilePointer() != Constants.FILE_LASTMODIFIED_OFFSET) {
				m_raf.seek(Constants.FILE_LASTMODIFIED_OFFSET);
			}
			return m_raf.readLong();
		} catch (IOException e) {
			logger.warn("cannot get indexed file last modofied", e);
			return -1L;
		}
	}

	@Override
	public RecordIndex getRecordIndex(int lineNumber) throws DatabankDataSourceException {
		// Line numbers are 1-based; 0, negatives and anything above the line count are rejected
		// before the file is touched.
		if (lineNumber < 1 || lineNumber > m_lineCount) {
			throw new DataSourceIndexException("line number " + lineNumber + " is out of bounds(1, " + m_lineCount  + ")");
		}
		long lineOffset = Constants.FILE_LINEINDEX_OFFSET + (lineNumber - 1) * 8; 
		try {
			
			if (m_raf.getFilePointer() != lineOffset) {
				m_raf.seek(lineOffset);
			}
			long offset = m_raf.readLong();
			// Every line but the last takes the next slot's offset minus its own as its length, so
			// offsets 100 and 130 give 30. The last line has no following slot and uses the stored
			// last length.
			int length = (int) ((m_lineCount == lineNumber ? m_lastRecordLength : ( m_raf.readLong() - offset)));
			RecordIndex li = new RecordIndex(offset);
			li.length = length;
			return li;
		} catch (IOException e) {
			throw new DataSourceIndexException("cannot get index for line " + lineNumber, e);
		}
	}
	
	@Override
	public CSVShuffledInMemoryIndexer shuffle(long seed, int rangeMin, int rangeMax, TimeUnit unit, long units, TimeoutObject timeoutobject) throws DatabankDataSourceException, InterruptedException {
		// Shuffling needs a writable indexer with between two and TOOMANY_RECORDS_SHUFFLE records;
		// a single record fails with the public SINGLE_RECORD message.
		if (m_readOnly) {
			throw new DataSourceIndexException("read only indexer");
		}
		// if file has no records...
		if (m_lineCount == 0) {
			throw new DataSourceIndexException("no records to shuffle");
		}

		// only 1 record, nothing to shuffle
		if (m_lineCount == 1) {
			throw new DataSourceIndexException(SINGLE_RECORD);
		}
		// more than 200 000 records are not shuffled in memory
		if (m_lineCount > Constants.TOOMANY_RECORDS_SHUFFLE) {
			throw new DataSourceIndexException();
		}
		// A minimum below 1 selects the whole file and discards the given maximum; a maximum of -1
		// or Integer.MAX_VALUE means up to the last line.
		if (rangeMin < 1) {
			rangeMin = 1;
			rangeMax = m_lineCount;
		}
		if (rangeMax == -1 || rangeMax == Integer.MAX_VALUE) {
			rangeMax = m_lineCount;
		}
		// After these defaults the range must satisfy rangeMin <= rangeMax <= line count.
		if (rangeMax < rangeMin) {
			throw new DataSourceIndexException("range max should be >= range min");
		}
		if (rangeMax > m_lineCount) {
			throw new DataSourceIndexException( "range max should be less than source size=" + m_lineCount);
		}
		long timeout = unit.toMillis(units);
		long startTime = System.currentTimeMillis();
		// The shuffle works on an in-memory copy, so the index file keeps its order.
		java.nio.ByteBuffer store = createMemoryStore();
		// A seed of 0 gives a time-based run; any other seed repeats the same order for the same
		// range and line count.
		Random rnd = new Random(System.currentTimeMillis());
		if (seed != 0) {
			rnd = new Random(seed);
		}
		// Walks i down from rangeMax to rangeMin + 1 and swaps line i with a line j in [rangeMin,
		// i], so lines outside the range keep their positions. The time limit and the user
		// interruption flag are checked on every step.
		for (int i = rangeMax; i > rangeMin ; i--)	{
			if (System.currentTimeMillis() - startTime > timeout) {
				throw new InterruptedException("timeout");
			}
			if (timeoutobject != null) {
				synchronized(timeoutobject) {
					if (timeoutobject.get() != null) {
						throw new InterruptedException("timeout. User interruption ");
					}
				}
			}
			// f lies in [0, 1), so j lies in [rangeMin, i]. With rangeMin 1, i 5 and nextInt 3, f
			// is 0.6 and j = (int)(0.6 * 5) + 1 = 4.
			float f = (float) rnd.nextInt(i) / i;
			int j = (int) ( f * (i - rangeMin + 1)) + rangeMin;
			swapLines(store, i, j);
		}
		// The headers index is read from the file, since shuffling never moves the headers.
		return new CSVShuffledInMemoryIndexer(m_lineCount, getHeadersIndex(), store);
	 }

	private void swapLines(ByteBuffer store, int i, int j) {
		if (i==j) return;
		if (m_readOnly) return;
		int iOffsetPos= (i - 1) * 8;
		int iLengthPos= m_lineCount * 8 + (i - 1) * 4;
		int jOffsetPos= (j - 1) * 8;
		int jLengthPos= m_lineCount * 8 + (j - 1) * 4;
		
		long iOffsetTmp = store.getLong(iOffsetPos);
		int iLengthTmp = store.getInt(iLengthPos);
		
		store.putLong(iOffsetPos, store.getLong(jOffsetPos)); 
		store.putInt(iLengthPos, store.getInt(jLengthPos));
		
		store.putLong(jOffsetPos, iOffsetTmp);
		store.putInt(jLengthPos, iLengthTmp);
	}
	
	private java.nio.ByteBuffer createMemoryStore() throws DatabankDataSourceException {
		// Copies all record offsets out of the file in one channel transfer, then widens the array
		// to lineCount * 12 bytes. The added bytes start as zeros and hold a 4-byte length for
		// each line.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(m_lineCount * 8);
		WritableByteChannel out = Channels.newChannel(bos);
		byte[] buffer;
		try {
			FileChannel fc = m_raf.getChannel();
			long transfered = fc.transferTo(Constants.FILE_LINEINDEX_OFFSET, m_lineCount * 8, out);
			// A short transfer means the file holds fewer record slots than the line count claims.
			if (transfered != m_lineCount * 8) {
				throw new DataSourceIndexException("shuffling error. Cannot read all indexes in buffer");
			}
			buffer = Arrays.copyOf(bos.toByteArray(), m_lineCount * 12);
		} catch (IOException e) {
			throw new DataSourceIndexException("shuffling error. Cannot read indexes in buffer", e);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
		java.nio.ByteBuffer store = java.nio.ByteBuffer.wrap(buffer);
		// Relative reads walk the offsets in order; each length is the next offset minus the
		// current one and is written to the length table at the same line position.
		long curOffset = store.getLong();
		long nextOffset = 0;
		int length = 0;
		int lengthPos = 0;
		
		int i = 1;
		for (; i < m_lineCount;) {
			
			nextOffset = store.getLong();
			length = (int) (nextOffset - curOffset);
			lengthPos = m_lineCount * 8 + (i - 1) * 4;
			store.putInt(lengthPos, length);
			
			i++;
			curOffset = nextOffset;
		}
		// The last line has no next offset, so it gets the stored last length in the final 4
		// bytes. Offsets 10, 25 and 40 with a last length of 7 give lengths 15, 15 and 7 at bytes
		// 24, 28 and 32.
		int lastLengthPos = m_lineCount * 12 - 4;
		store.putInt(lastLengthPos, m_lastRecordLength);
		return store;
	}
	
	/**
	 * Set last line length. 
	 * @param length
	 * @throws DatabankDataSourceException 
	 */
	@Override
	public void setLastRecordLength(int length) throws DatabankDataSourceException {
		if (m_readOnly) return;
		 // Kept in memory for getRecordIndex and shuffle, and written to the header so that load
		 // restores it.
		 m_lastRecordLength = length;
		try {
			m_raf.seek(Constants.FILE_LAST_RECORDLENGTH_OFFSET);
			m_raf.writeInt(m_lastRecordLength);
		} catch (IOException e) {
			throw new DataSourceIndexException ("cannot add last record length", e);
		}
	}

	/**
	 * Set valid indexer type to signal, that indexing operation completed correctly  
	 */
	public void setIndexValid() {
		if (m_readOnly) return;
		try {
			// Written last because load accepts only this type, so an index whose build stopped
			// earlier keeps the constructor's 255 and is refused.
			m_raf.seek(0);
			m_raf.writeInt(Constants.FILE_INDEXTYPE);
		} catch (Exception e) {
			// A failure here is only logged, and the caller is not told.
			logger.warn("index stays invalid because of error", e);
		}
	}
	
	@Override
	protected void addAditionalAttributes(IndexBuffer buffer) throws IOException {
		// Reads the indexed length and modification time back from the store and appends them in
		// header order.
		m_buffer.addLong(getIndexedFilelength());
		m_buffer.addLong(getIndexedLastModified());
	}
	
	// Static methods
	 
	/**
	 * CSV file Indexers factory.<br/> 
	 * Loads an existing indexer from the cached file specified by cacheFilepath <code>String</code>,
	 * or returns null if it cannot be loaded.
	 * <p/>
	 * Cached file format: <br/> 
	 * [type:int][lineCount:int][lastlineLength:int][dbFilelength:long][dbLastModified:long][dbOffset0:long]...[dbOffsetN:long]
	 *  
	 * @param cacheFilepath -  cached file filepath <code>String</code>
	 * @param indexedFilepath -  databank source filepath <code>String</code>
	 * @return indexer or null
	 * @throws DatabankDataSourceException 
	 */
	public static CSVIndexer load(String cacheFilepath, String indexedFilepath) throws DatabankDataSourceException {
		return load(cacheFilepath, indexedFilepath, null);
	}
	
	
	 public static CSVIndexer load(String cacheFilepath, String indexedFilepath, String access) throws DatabankDataSourceException {
		// A missing or empty access becomes "rw"; any other mode must contain r or w and is passed
		// to RandomAccessFile as given.
		if (access == null || access.length() ==0 ) {
			access = "rw";
		}
		boolean rIn = access.indexOf('r') != -1;
		boolean wIn = access.indexOf('w') != -1;
		// wrong access mode specified
		if (!rIn && !wIn ) {
			throw new DataSourceIndexException("cached file unknown access declared");
		}
		// Both the store and the CSV file must exist. Their sizes and dates are not compared here;
		// getIndexedFilelength and getIndexedLastModified expose the stored ones.
		File cachedFile = new File(cacheFilepath);
		if (!cachedFile.exists()) {
			throw new DataSourceIndexException("cached file " + cacheFilepath + " does not exist");
		}
		File indexedFile = new File(indexedFilepath);
		if (!indexedFile.exists()) {
			throw new DataSourceIndexException("databank file "+  indexedFilepath +" does not exist");
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(cachedFile, access);
			raf.seek(0);
			int type = raf.readInt();
			// A type other than FILE_INDEXTYPE marks an unfinished or foreign store.
			if (type != Constants.FILE_INDEXTYPE) {
				throw new DataSourceIndexException("wrong type of cached indexer");
			}
			CSVIndexer indexer = new CSVIndexer(indexedFilepath);
			// The open handle now belongs to the indexer and stays open.
			indexer.m_raf = raf;
			int lineCount = raf.readInt();
			indexer.m_lineCount = lineCount;
			int lastLineLength = raf.readInt();
			indexer.m_lastRecordLength = lastLineLength;
			return indexer;
		} catch(Exception e) {
			logger.warn("cannot create index file", e);
			if (raf != null) { 
				try {
					raf.close();
				} catch (IOException ex) {
				}
			}
			if ( e instanceof DataSourceIndexException) {
				throw (DataSourceIndexException) e;
			}
		}
		return null;
	}
}
