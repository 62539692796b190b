/*
 * Wraps another databank data source and serves forward reads from a fixed-size array that is
 * refilled in bulk from it. Every other operation is passed straight to the wrapped source.
 * readNextImpl hands out buffered records first and calls the wrapped source's bulk read only when
 * the array is empty; resetImpl empties the array so reading restarts from the wrapped source. One
 * lock serializes the buffer state and nearly every forwarded call. openImpl adds the wrapped
 * source's capabilities, minus the write-related ones, to the read-side set chosen in the
 * constructor.
 */
package oracle.oats.common.databank.datasource;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import oracle.oats.collections.Arrays2;

import org.apache.log4j.Logger;

public class BufferedDatabankDataSource extends DatabankDataSource {
	private static final Logger logger = Logger.getLogger(BufferedDatabankDataSource.class);

	/**
	 * Capabilities of the wrapped source that openImpl never copies onto this wrapper, so writes
	 * are not advertised even though write calls are still forwarded.
	 */
	private static final EnumSet<Capability> HIDDEN_CHAIN_CAPABILITIES = EnumSet.of(Capability.APPEND, Capability.CONCURRENT_WRITE,
			Capability.INDEXED, Capability.WRITE, Capability.WRITE_AT);

	private final DatabankDataSource nextDataSource;
	/**
	 * Valid records lie from bufferOffset (the next one to hand out) up to bufferLength (one past
	 * the last one loaded); both return to zero on reset.
	 */
	private final DatabankDataSourceRecord[] internalBuffer;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Filled by the first timed sizeImpl call and never cleared, not even by resetImpl.
	 */
	private Integer cachedSize = null;
	private int bufferOffset = 0;

	private int bufferLength = 0;

	/**
	 * Set when the wrapped source was already past CREATED at open time, so closeImpl leaves it
	 * open for whoever opened it.
	 */
	private boolean openedExternally = false;

	public BufferedDatabankDataSource(final DatabankDataSource nextDataSource, final int bufferSize) throws DatabankDataSourceException {
		// A zero-length array would give the refill in readNextImpl no room to load records.
		if (bufferSize < 1)
			throw new IllegalArgumentException(new StringBuilder("bufferSize: ").append(bufferSize).toString());
		this.nextDataSource = nextDataSource;

		this.internalBuffer = new DatabankDataSourceRecord[bufferSize];
		// The inherited capabilities are replaced by read-side ones; the wrapped source's
		// remaining capabilities are merged in by openImpl.
		this.capabilities.clear();
		this.capabilities.add(Capability.READ);
		this.capabilities.add(DatabankDataSource.Capability.FORWARD_ONLY);
		this.capabilities.add(DatabankDataSource.Capability.CONCURRENT_READ);

		this.capabilities.add(DatabankDataSource.Capability.RESETTABLE);
	}

	@Override
	protected boolean appendImpl(final DatabankDataSourceRecord record, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.appendImpl(record, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected int appendImpl(final DatabankDataSourceRecord[] buffer, final int offset, final int len, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {

		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.appendImpl(buffer, offset, len, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected void closeImpl(final TimeUnit unit, final long units) throws DatabankDataSourceException, InterruptedException {
		// Closes the wrapped source only when this wrapper opened it.
		if (!this.openedExternally)
			this.nextDataSource.close();

	}

	/**
	 * Empty override, so the superclass's finalize logic never runs for this wrapper.
	 */
	@Override
	protected void finalize() throws Throwable {
		// not going to finialize this one
	}

	@Override
	protected int getBulkSizeImpl() {
		// Bulk size is the capacity of the internal buffer.
		return this.internalBuffer.length;
	}

	@Override
	protected DatabankDataSourceMetadata getMetadataImpl() throws DatabankDataSourceException {
		return this.nextDataSource.getMetadataImpl();
	}

	@Override
	protected boolean openImpl(final TimeUnit unit, final long units) throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			try {
				// A wrapped source still in CREATED is opened here, and its result is returned.
				// Otherwise it is marked as externally opened and this open reports true. The
				// finally merges capabilities in both cases, even if open throws.
				if (this.nextDataSource.state.get() == DatabankDataSource.State.CREATED) {
					return this.nextDataSource.open(unit, units);
				} else
					this.openedExternally = true;
			} finally {
				final EnumSet<Capability> tempSet = EnumSet.copyOf(this.nextDataSource.capabilities);
				tempSet.removeAll(HIDDEN_CHAIN_CAPABILITIES);
				this.capabilities.addAll(tempSet);
			}
			return true;
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	protected int positionImpl() throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			// Reports the wrapped source's position, which is ahead of what callers have consumed
			// by however many records still sit in the buffer.
			return this.nextDataSource.positionImpl();
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected boolean positionImpl(final int position, final TimeUnit unit, final long units) throws DatabankDataSourceException,
			InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.positionImpl(position, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected DatabankDataSourceRecord readFirstImpl(final TimeUnit unit, final long units) throws DatabankDataSourceException,
			InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.readFirstImpl(unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected int readImpl(final DatabankDataSourceRecord[] buffer, final int offset, final int len, final int position, final TimeUnit unit,
			final long units) throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			// Positioned reads go straight to the wrapped source and neither use nor change the
			// buffer.
			return this.nextDataSource.readImpl(buffer, offset, len, position, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected DatabankDataSourceRecord readImpl(final int position, final TimeUnit unit, final long units) throws DatabankDataSourceException,
			InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.readImpl(position, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected DatabankDataSourceRecord readLastImpl(final TimeUnit unit, final long units) throws DatabankDataSourceException,
			InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.readLastImpl(unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected int readNextImpl(final DatabankDataSourceRecord[] buffer, int offset, int len, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// A single nanosecond budget shared by every refill made during this call.
		long totalNanoUnits = unit.toNanos(units);
		int bufferOffset, bufferLength, recordsRead = 0;
		boolean timedOut = false;
		this.lock.lockInterruptibly();
		try {
			// The fields are copied into locals and written back in the finally, so the stored
			// buffer state matches what was actually delivered even when a refill throws.
			bufferOffset = this.bufferOffset;
			bufferLength = this.bufferLength;
			try {

				// The loop copies from the buffer, refills it when empty, and stops when the
				// request is met or time runs out. With capacity 10, an empty buffer and a request
				// for 25, it refills and copies 10, then 10, then refills and copies 5, leaving
				// offset 5 and length 10 for the next call.
				while (!timedOut && (len > 0)) {
					final int recordsAvailable = bufferLength - bufferOffset;
					if (recordsAvailable > 0) {
						final int transferCount = Math.min(len, recordsAvailable);

						System.arraycopy(this.internalBuffer, bufferOffset, buffer, offset, transferCount);

						len -= transferCount;
						offset += transferCount;
						bufferOffset += transferCount;
						recordsRead += transferCount;
					}

					else {
						final long startTime = System.nanoTime();
						try {
							// The buffer is marked empty before the refill, so if the call throws,
							// the finally stores an empty buffer rather than records already
							// handed out.
							bufferOffset = bufferLength = 0;
							bufferLength = this.nextDataSource.readNextImpl(this.internalBuffer, 0, this.internalBuffer.length,
									TimeUnit.NANOSECONDS, totalNanoUnits);

							// The wrapped source signals a timeout with a non-positive count whose
							// absolute value is the number loaded. A result of -3 stores length 3
							// and ends the loop, so those 3 records stay buffered for the next
							// call.
							if (bufferLength <= 0) {
								bufferLength = Math.abs(bufferLength);
								timedOut = true;
							}

							if (logger.isDebugEnabled()) {
								logger.debug(new StringBuilder("loaded records ")
										.append(bufferLength)
										.append(":")
										.append(Arrays2.toString(this.internalBuffer, 0, bufferLength)).toString());
							}
						} catch (final NoSuchRecordException e) {

							// Running out of records is an error only when this call has delivered
							// nothing. Otherwise the partial count is returned as a normal
							// positive result.
							if (recordsRead == 0)
								throw e;
							break;
						} finally {

							// Elapsed time is charged even when the refill throws. An exhausted
							// budget ends the loop after the current pass.
							totalNanoUnits -= (System.nanoTime() - startTime);
							if (totalNanoUnits <= 0)
								timedOut = true;
						}
					}
				}
			} finally {
				this.bufferOffset = bufferOffset;
				this.bufferLength = bufferLength;
			}
			// A negative count marks a timeout. A timeout with nothing read returns 0, which
			// cannot be told apart from an empty read by sign.
			return timedOut ? -recordsRead : recordsRead;
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected DatabankDataSourceRecord readNextImpl(final TimeUnit unit, final long units) throws DatabankDataSourceException,
			InterruptedException {

		// Reuses the bulk path with a one-element array; any count at or below zero yields null.
		final DatabankDataSourceRecord[] record = new DatabankDataSourceRecord[1];
		final int recordsReturned = readNextImpl(record, 0, 1, unit, units);
		return recordsReturned <= 0 ? null : record[0];
	}

	@Override
	protected int readPrevImpl(final DatabankDataSourceRecord[] buffer, final int offset, final int len, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.readPrevImpl(buffer, offset, len, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected DatabankDataSourceRecord readPrevImpl(final TimeUnit unit, final long units) throws DatabankDataSourceException,
			InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.readPrevImpl(unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected boolean resetImpl(final TimeUnit unit, final long units) throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			// Drops buffered records so that the next read fetches from the wrapped source after
			// its reset; cachedSize is left unchanged.
			this.bufferOffset = this.bufferLength = 0;
			return this.nextDataSource.resetImpl(unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected int sizeImpl() throws DatabankDataSourceException {
		// Uses lock rather than lockInterruptibly, and neither reads nor fills cachedSize.
		this.lock.lock();
		try {
			return this.nextDataSource.sizeImpl();
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected int sizeImpl(final TimeUnit unit, final long units) throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			// Only the first timed call asks the wrapped source; later calls return the cached
			// value even if forwarded appends have grown it.
			if (this.cachedSize == null)
				this.cachedSize = this.nextDataSource.sizeImpl(unit, units);
			return this.cachedSize;
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected boolean writeImpl(final DatabankDataSourceRecord record, final int position, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			// Writes are forwarded under the lock but do not touch the read buffer, so records
			// already buffered are not refreshed by them.
			return this.nextDataSource.writeImpl(record, position, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected int writeImpl(final DatabankDataSourceRecord[] buffer, final int offset, final int len, final int position, final TimeUnit unit,
			final long units) throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.writeImpl(buffer, offset, len, position, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected boolean writeNextImpl(final DatabankDataSourceRecord next, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.writeNextImpl(next, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected int writeNextImpl(final DatabankDataSourceRecord[] buffer, final int offset, final int len, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.writeNextImpl(buffer, offset, len, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected boolean writePrevImpl(final DatabankDataSourceRecord record, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.writePrevImpl(record, unit, units);
		} finally {
			this.lock.unlock();

		}
	}

	@Override
	protected int writePrevImpl(final DatabankDataSourceRecord[] buffer, final int offset, final int len, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		this.lock.lockInterruptibly();
		try {
			return this.nextDataSource.writePrevImpl(buffer, offset, len, unit, units);
		} finally {
			this.lock.unlock();

		}
	}
}
