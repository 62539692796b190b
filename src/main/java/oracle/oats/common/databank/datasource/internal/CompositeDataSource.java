/*
 * Read-only data source that serves records by combining an Indexer with a RecordRAReader. The
 * Indexer maps 1-based line numbers to RecordIndex offsets and supplies the record count. The
 * RecordRAReader decodes the record at an offset and holds the current cursor position. Every
 * positional read checks the position against the indexer's line count, looks up the offset, reads
 * it through the base reader and tags format errors with the line number. openImpl opens the base
 * reader and registers capabilities, while closeImpl closes the reader and destroys the indexer.
 */
package oracle.oats.common.databank.datasource.internal;

import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceFormatException;
import oracle.oats.common.databank.datasource.DatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.DatabankDataSourceRecord;
import oracle.oats.common.databank.datasource.NoSuchRecordException;
import oracle.oats.common.databank.datasource.OperationUnsupportedException;
import oracle.oats.common.databank.datasource.ReadOnlyDatabankDataSource;

import org.apache.log4j.Logger;

public abstract class CompositeDataSource extends ReadOnlyDatabankDataSource {
	private static final Logger logger = Logger
			.getLogger(CompositeDataSource.class);
	/**
	 * Owns the data file and the cursor; positionImpl, readNextImpl and resetImpl all act on its
	 * position.
	 */
	protected RecordRAReader m_baseSrc;
	
	/**
	 * Supplies the line count that bounds every read and the offset for each line; destroyed on
	 * close.
	 */
	protected Indexer m_indexer;
	
	public CompositeDataSource(RecordRAReader baseSrc, Indexer indexer ) throws DatabankDataSourceException {
		m_baseSrc = baseSrc;
		m_indexer = indexer;
		
	}
	@Override
	protected void closeImpl(TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {
		// The null checks let close run even if the constructor was given a null reader or
		// indexer.
		if (m_baseSrc != null) {
			m_baseSrc.close();
		}
		
		if (m_indexer != null) {
			m_indexer.destroy();
		}
	}
	
	
	@Override
	protected DatabankDataSourceMetadata getMetadataImpl()
			throws DatabankDataSourceException {
		return m_baseSrc.getMetadata();
	}

	@Override
	protected boolean openImpl(TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		m_baseSrc.open();
		
		setCapabilities();
		return true;
	}

	
	/**
	 * Advertises forward and random-access reads, sizing and reset; the readPrev methods throw
	 * OperationUnsupportedException.
	 */
	protected void setCapabilities(){
		capabilities.add(DatabankDataSource.Capability.READ);
		capabilities.add(DatabankDataSource.Capability.FORWARD_ONLY);
		capabilities.add(DatabankDataSource.Capability.SIZEABLE);
		capabilities.add(DatabankDataSource.Capability.SIZE_NON_BLOCKING);
		capabilities.add(DatabankDataSource.Capability.RESETTABLE);
		capabilities.add(DatabankDataSource.Capability.READ_AT);
	}
	

	@Override
	protected int positionImpl() throws DatabankDataSourceException,
			InterruptedException {
		return m_baseSrc.position();
	}

	@Override
	protected boolean positionImpl(int position, TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {
		// Valid positions run from 1 to the line count. With 10 lines, position 11 throws
		// NoSuchRecordException and leaves the cursor where it was.
		if (position < 1) {
			throw new NoSuchRecordException("position should be >= 1");
		}

		int lineCount = m_indexer.getLineCount();

		if (lineCount < position) {
			throw new NoSuchRecordException(
					"position should be <= line count.Line count is "
							+ lineCount + ". Position is " + position);
		}

		m_baseSrc.position(position);

		return true;
	}

	@Override
	protected DatabankDataSourceRecord readFirstImpl(TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {		
		return readImpl(1, unit, units);
	}

	@Override
	protected int readImpl(DatabankDataSourceRecord[] buffer, int offset,
			int len, int position, TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {
		// Copies consecutive records from position into buffer starting at offset and returns how
		// many were stored. It stops after len records, once the timeout has elapsed between
		// records, or at the end. A zero timeout reads nothing and returns 0. Example: position 9
		// of 10 with len 5 returns 2, and the cursor is not moved.
		long timeoutNanos = unit.toNanos(timeout);
		int retRecords = 0;

		long startTime = System.nanoTime();

		DatabankDataSourceRecord curRecord = null;
		int pos = position;
		while (retRecords < len
				&& System.nanoTime() - startTime < timeoutNanos) {
			try {
				curRecord =readImpl(pos, unit, timeout);
				buffer[offset + retRecords] = curRecord;
				retRecords++;
				pos++;
			} catch (NoSuchRecordException e) {
				// Running out before any record is read is an error for the caller; after at least
				// one record it just ends the batch.
				if (retRecords == 0) {
					throw e;
				}

				if (logger.isDebugEnabled()) {
					logger.debug("stopping bulk reading..",e);
				}
				break;
			}
		}
		return retRecords;
	}

	@Override
	protected DatabankDataSourceRecord readImpl(int position, TimeUnit unit,
			long timeout) throws DatabankDataSourceException,
			InterruptedException {
		// Random read that leaves the cursor alone: it checks bounds, then has the base reader
		// decode the indexer's offset for position.
		if (position < 1) {
			throw new NoSuchRecordException("position should be >= 1");
		}

		int lineCount = m_indexer.getLineCount();

		if (lineCount < position) {
			throw new NoSuchRecordException(
					"position should be <= line count.Line count is "
							+ lineCount + ". Position is " + position);
		}

		RecordIndex ri = m_indexer.getRecordIndex(position);
		try {
			return m_baseSrc.read(ri);
		}catch(DatabankDataSourceFormatException e) {
			// setLineNumber returns the exception, so it is rethrown tagged with the 1-based line
			// that failed to parse.
			throw e.setLineNumber(position);
		}
	}

	@Override
	protected DatabankDataSourceRecord readLastImpl(TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {
		// Reads the record at the last line number without moving the cursor.
		int lineCount = m_indexer.getLineCount();

		RecordIndex ri = m_indexer.getRecordIndex(lineCount);
		try {
			return m_baseSrc.read(ri);
		}catch(DatabankDataSourceFormatException e) {
			throw e.setLineNumber(lineCount);
		}		
	}

	@Override
	protected int readNextImpl(DatabankDataSourceRecord[] buffer, int offset,
			int len, TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {
		long timeoutNanos = unit.toNanos(timeout);
		int retRecords = 0;

		long startTime = System.nanoTime();

		DatabankDataSourceRecord curRecord = null;
		while (retRecords < len
				&& System.nanoTime() - startTime < timeoutNanos) {
			try {
				// Each record comes from the single-record readNextImpl, so the cursor advances
				// once per stored record.
				curRecord = readNextImpl(unit, timeout);
				buffer[offset + retRecords] = curRecord;
				retRecords++;
			}catch(NoSuchRecordException e) {
				if (retRecords == 0) {
					throw e;
					
				}

				if (logger.isDebugEnabled()) {
					logger.debug("stopping bulk reading..",e);
				}
				
				break;
			}
		}
		return retRecords;
	}

	@Override
	protected DatabankDataSourceRecord readNextImpl(TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {
		// The cursor is the 1-based number of the next record. It moves to pos+1 only after a
		// successful read, so a format error leaves it on the failing record.
		int pos = m_baseSrc.position();
		int lineCount = m_indexer.getLineCount();

		// Past the last line, for example a cursor of 11 with 10 lines, there is no next record.
		if (lineCount < pos) {
			throw new NoSuchRecordException("Number of records is "
					+ lineCount + ". Current position is " + pos
					+ ". No next records");
		}

		RecordIndex ri = m_indexer.getRecordIndex(pos++);
		DatabankDataSourceRecord record;
		
		try {
			record = m_baseSrc.read(ri);
		}catch(DatabankDataSourceFormatException e) {
			// pos has already moved past the failing record.
			throw e.setLineNumber(pos - 1);
		}
		m_baseSrc.position(pos);				
		return record;
	}

	@Override
	protected int readPrevImpl(DatabankDataSourceRecord[] buffer, int offset,
			int len, TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {
		throw new OperationUnsupportedException();
	}

	@Override
	protected DatabankDataSourceRecord readPrevImpl(TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {
		throw new OperationUnsupportedException();
	}
	

	
	@Override
	protected boolean resetImpl(TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {
		// The base reader owns the cursor, so reset is delegated to it.
		m_baseSrc.reset();
		return true;
	}

	
	@Override
	protected int sizeImpl() throws DatabankDataSourceException {		
		// Size is just the indexer's line count and never blocks, so the timed variant delegates
		// here.
		return m_indexer.getLineCount();
	}

	@Override
	protected int sizeImpl(TimeUnit unit, long timeout)
			throws DatabankDataSourceException, InterruptedException {		
		return sizeImpl();
	}
	
}
