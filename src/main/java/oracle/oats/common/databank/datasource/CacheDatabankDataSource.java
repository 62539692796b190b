package oracle.oats.common.databank.datasource;

import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import oracle.oats.collections.Arrays2;
import oracle.oats.utilities.cache.CacheBlockKey;
import oracle.oats.utilities.cache.SoftCountingCache;

import org.apache.log4j.Logger;

/**
 * Adds a caching layer on top of the chained {@link DatabankDataSource}.
 * 
 * <p>
 * Concurrent Access: this data source is CONCURRENT READ capable. The
 * CONCURRENT WRITE capability of the chained {@link DatabankDataSource} is not
 * advertised.
 * 
 */
public class CacheDatabankDataSource extends DatabankDataSource {

	// ///////////////////////////
	// Public Static Constants //
	// ///////////////////////////

	/**
	 * Default number of records in a cache block.
	 */
	public static final int DEFAULT_BLOCK_SIZE = 20;

	/**
	 * A weight assigned to each cached block to be used by {@link Cache}.
	 */
	public static final int DEFAULT_CACHE_POINTS = 30;

	// /////////////////
	// Inner Classes //
	// /////////////////

	/**
	 * Inner {@link CacheEntry} data.
	 */
	class CachedData {
		/**
		 * Offset into the cached data.
		 */
		private int off;
		/**
		 * Number of cached records to return.
		 */
		private int len;
		/**
		 * Error occurred while loading data.
		 */
		private Exception e;
		/**
		 * Cached data.
		 */
		private DatabankDataSourceRecord[] cachedRecords;
	}

	/**
	 * Cache entry is a {@link CountDownLatch} to support concurrent loading by
	 * more than one {@link Thread}. One {@link Thread} loads data while another
	 * waits for notification to consume the newly loaded data.
	 */
	class CacheEntry extends CountDownLatch {

		/**
		 * Serial Version UID.
		 */
		static final long serialVersionUID = 1L;

		/**
		 * The data.
		 */
		private final CachedData data;

		/**
		 * Create a new {@link CacheEntry}.
		 * 
		 * @param data
		 *            The cached records.
		 */
		CacheEntry(CachedData data) {
			// The count of one means the first countDown releases every thread waiting in
			// getRecord at once. Later calls have no effect.
			super(1);
			this.data = data;
		}

		/**
		 * Waits for the completion of the loading of this entry and then
		 * returns the cached data.
		 * 
		 * @param unit
		 *            Wait timeout units.
		 * @param units
		 *            Time to wait for the load of {@code this}.
		 * @return The cached data or {@code null} if the wait timed out.
		 * @throws DatabankDataSourceException
		 *             An error has occurred while loading the data.
		 * @throws InterruptedException
		 *             The loading or the wait was interrupted.
		 */
		public CachedData getRecord(TimeUnit unit, long units)
				throws DatabankDataSourceException, InterruptedException {

			// await returns false only when the time runs out before the loader counts down. So
			// null means a timeout, never an empty block.
			if (!await(units, unit)) {
				return null;
			} else if (data.e != null) {
				// The failure stored by the loading thread is rethrown in every thread that reads
				// this entry, the loader included. An InterruptedException is kept as it is, so a
				// waiter may see an interrupt that happened on the loading thread. Any other type
				// is wrapped.
				if (data.e instanceof DatabankDataSourceException) {
					throw (DatabankDataSourceException) data.e;
				} else if (data.e instanceof InterruptedException) {
					throw (InterruptedException) data.e;
				} else {
					throw new DatabankDataSourceException(data.e);
				}
			} else {
				// The same CachedData is shared by all readers of the block; read copies out of
				// cachedRecords and leaves the array as it is.
				return data;
			}
		}

		/**
		 * Notifies the waiting threads that the data of this entry was loaded.
		 * 
		 * @throws InterruptedException
		 *             {@code this} thread was interrupted while performing
		 *             {@link #notifyDataLoaded()}.<br>
		 * @throws DatabankDataSourceException
		 *             An error has occurred while performing
		 *             {@link #notifyDataLoaded()}.<br>
		 */
		public void notifyDataLoaded() throws DatabankDataSourceException,
				InterruptedException {
			// Has the same effect as the countDown in read. A call after the count has reached
			// zero does nothing.
			countDown();
		}
	}

	/**
	 * {@link SoftCountingCache} of {@link CacheBlockKey} and
	 * {@link CacheEntry} elements which loads blocks of records from the
	 * chained data source.
	 */
	class Cache extends SoftCountingCache<CacheBlockKey, CacheEntry> {

		/**
		 * Number of records in each cache block.
		 */
		private final int blockSize;

		/**
		 * Create a new {@link Cache}.<br>
		 * See {@link SoftCountingCache}.
		 * 
		 * @param blockSize
		 *            Number of records in each cache block.
		 * @param initialCapacity
		 * @param loadFactor
		 * @param concurrencyLevel
		 */
		Cache(int blockSize, int initialCapacity, float loadFactor,
				int concurrencyLevel) {
			// blockSize must be at least 1, since read divides the position by it.
			super(initialCapacity, loadFactor, concurrencyLevel);
			this.blockSize = blockSize;
		}

		/**
		 * Reads len records, starting at the 1-based position, into buffer from offset. It loads
		 * whole aligned blocks of blockSize records through the chained source, and one timeout
		 * covers all blocks. It returns the count copied, or that count negated when time ran out
		 * after some blocks. A loaded block that came back empty, or whose load used up the time,
		 * ends the read with the records copied before it. Example with blockSize 20, position 45
		 * and len 30: the first block is 41..60 and gives records 45..60 (16 of them); the next
		 * block, 61..80, gives 14, for a total of 30.
		 */
		public int read(DatabankDataSourceRecord[] buffer, int offset, int len,
				int position, TimeUnit unit, long units)
				throws DatabankDataSourceException, InterruptedException {
			// Time to remaining to load record.
			long timeoutNanos = unit.toNanos(units);

			// Start position of the block in the cache which contains records
			// for the read request. Initialize to first block.
			int lowerBlockBoundary = (position - 1) / blockSize * blockSize + 1;

			// End position of the block in the cache which contains records for
			// the read request. Initialize to first block.
			int upperBlockBoundary = lowerBlockBoundary + blockSize - 1;

			// Number of records read.
			int totalRecordsRead = 0;

			// Number of records loaded into the block or copied from it.
			int recordsToRead;

			// Check if more than 1 block is needed.
			do {
				// Cache entry key of the block.
				CacheBlockKey key = new CacheBlockKey(lowerBlockBoundary,
						upperBlockBoundary);
				// An new cached data.
				CachedData data = new CachedData();
				// An new cache entry.
				CacheEntry entry = new CacheEntry(data);
				// Store the entry in cache iff non block exists for the inner
				// boundaries.
				CacheEntry oldEntry = putIfAbsent(key, entry, DEFAULT_CACHE_POINTS);

				// Loading record is needed.
				if (oldEntry == entry) {
					// putIfAbsent hands back this same instance only to the thread whose entry was
					// stored. That thread alone loads the block, while other readers of the key
					// wait on its latch.
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("cache miss for position ").append(position)
								.append(" on ").append(key).toString());
					}

					// Initialize cached record buffer to the entire block.
					data.cachedRecords = new DatabankDataSourceRecord[blockSize];
					// The finally below counts down on every path, including the early return and
					// failures. Otherwise waiters on this block would block until their own
					// timeout.
					try {
						// Read the entire block from the chained data source.
						// Start position to read.
						int startPosition = lowerBlockBoundary;
						// Update remaining timeout to wait.
						long nanos = System.nanoTime();

						// Get the number of actual records read.
						recordsToRead = CacheDatabankDataSource.this.nextDataSource
								.readImpl(entry.data.cachedRecords, 0,
										blockSize, startPosition,
										TimeUnit.NANOSECONDS, timeoutNanos);
						// Update remaining timeout to wait.
						timeoutNanos -= System.nanoTime() - nanos;

						// How many records we got.
						entry.data.len = Math.abs(recordsToRead);

						// Counts go through Math.abs because a count may come back negative, as
						// this class itself returns for a read cut short by timeout.
						if (logger.isDebugEnabled()) {
							logger.debug(new StringBuilder("loaded cache records ").append(Math.abs(recordsToRead))
									.append(":")
									.append(Arrays2.toString(entry.data.cachedRecords, 0,
									Math.abs(recordsToRead))).toString());
						}

						// Do not count empty blocks or blocks load timeout.
						// Removed from the internal hash map cache.
						if (recordsToRead <= 0 || timeoutNanos <= 0) {
							// An empty or overtime block is dropped from the cache, so the next
							// read loads it again instead of reusing it. Threads already waiting
							// still get this entry's data once the finally counts down.
							remove(key);
							// The finally runs before this return, so waiters are released first.
							// The records copied from earlier blocks are returned, negated when
							// the time ran out.
							return timeoutNanos <= 0 ? -totalRecordsRead : totalRecordsRead;
						}
					} catch (DatabankDataSourceException e) {
						// Store exception.
						entry.data.cachedRecords = null;
						// The failure is kept in the entry instead of thrown, so the loader and
						// all waiters get it from getRecord below. The entry stays cached, and
						// later reads of this block get the same failure while it remains there.
						entry.data.e = e;
					} catch (InterruptedException e) {
						// Store exception.
						entry.data.cachedRecords = null;
						// An interrupt during the load is stored the same way and reaches every
						// waiter as an InterruptedException.
						entry.data.e = e;
					} finally {
						// Notify all listeners that block loaded.
						entry.countDown();
					}
				}
				// Block already loaded.
				else {
					// On a hit, another thread may still be loading the block; getRecord below
					// waits for it within the remaining time.
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("cache hit for position ").append(position)
								.append(" on ").append(key).toString());
					}
					// Use the loaded block.
					entry = oldEntry;
				}

				// Try to read the cached data from the block.
				try {
					// Update remaining timeout to wait.
					long nanos = System.nanoTime();
					// Wait for the block to be loaded.
					data = entry.getRecord(TimeUnit.NANOSECONDS,
							timeoutNanos);
					// Update remaining timeout to wait.
					timeoutNanos -= System.nanoTime() - nanos;

					// The wait for the block timed out or no time is left.
					if (data == null || timeoutNanos <= 0) {
						// Return the records read so far marked as timeout.
						return -totalRecordsRead;
					}

					// Number of records to read.
					int remaining = len - totalRecordsRead;
					// Offset in the block if data has to be loaded from an
					// inner block due to start position
					// greater than block start position. If position is
					// before cache block position then start
					// at 0.
					int blockOffset = (lowerBlockBoundary <= position ? position
							- lowerBlockBoundary
							: 0);
					// A position past the last record of a partly filled
					// block has no records.
					if (blockOffset >= data.len) {
						throw new NoSuchRecordException(position);
					}
					// Number of records to return.
					recordsToRead = Math.min(remaining, data.len
							- blockOffset);
					// Copy the cached records into the buffer.
					System.arraycopy(data.cachedRecords, blockOffset,
							buffer, offset + totalRecordsRead + data.off,
							recordsToRead);

					// Update total number of read records.
					totalRecordsRead += recordsToRead;
				} catch (NoSuchRecordException e) {
					// Succeeded with whatever data read until boundaries are
					// satisfied.
					if (totalRecordsRead > 0) {
						// A missing record after at least one was copied counts as the end of the
						// data, and the partial count is returned as success.
						return totalRecordsRead;
					} else {
						// Nothing was copied, so the caller gets the NoSuchRecordException.
						throw e;
					}
				}
				// Read request is satisfied or there are not more records.
				if (lowerBlockBoundary > position + len // Scrolled bottom pos
						|| totalRecordsRead == len) {
					// Stop once len records are copied or the next block would start past the
					// requested range.
					break;
				}

				// Scroll to the next block and continue.
				lowerBlockBoundary += blockSize;
				// Both boundaries move by a whole block, so keys stay aligned with those built by
				// other reads of the same positions.
				upperBlockBoundary += blockSize;
			} while (true);

			// Reached only through the break, so the count is never negative here.
			return totalRecordsRead;
		}
	};

	// ////////////////////////////
	// Private Static Constants //
	// ////////////////////////////

	/**
	 * The logger.
	 */
	private static final Logger logger = Logger
			.getLogger(CacheDatabankDataSource.class);

	/**
	 * Which chain capabilities we do not advertise.
	 */
	private static final EnumSet<Capability> HIDDEN_CHAIN_CAPABILITIES = EnumSet
			.of(Capability.APPEND,
					Capability.CONCURRENT_WRITE,
					Capability.RESETTABLE,
					Capability.INDEXED,
					Capability.READ_AT,
					Capability.WRITE,
					Capability.WRITE_AT,
					Capability.SIZE_NON_BLOCKING);

	// //////////////////
	// Private Fields //
	// //////////////////

	/**
	 * The chained data source.
	 */
	private final DatabankDataSource nextDataSource;

	/**
	 * The service to age cache blocks.
	 */
	private final ScheduledExecutorService executorService;

	/**
	 * The size of the cache block to override the one returned by
	 * {@link #getBulkSize()} of the {@link #nextDataSource}.
	 */
	private final int overrideBlockSize;

	/**
	 * The initial capacity of the cache.
	 */
	private final int initialCapacity;

	/**
	 * The concurrency level to init the cache.
	 */
	private final int concurrencyLevel;

	/**
	 * The aging period in milliseconds.
	 */
	private final int cacheAgingPeriodMillis;

	/**
	 * Whether the {@link #nextDataSource} was opened externally, in which case
	 * it is not closed by this data source.
	 */
	private boolean openedExternally = false;

	/**
	 * Cached size of the chained data source.
	 */
	private final AtomicReference<Integer> cachedSize = new AtomicReference<>();

	/**
	 * Cached first record of the chained data source.
	 */
	private final AtomicReference<DatabankDataSourceRecord> cachedFirstRecord = new AtomicReference<>();

	/**
	 * Cached last record of the chained data source.
	 */
	private final AtomicReference<DatabankDataSourceRecord> cachedLastRecord = new AtomicReference<>();

	/**
	 * The cache to use.
	 */
	private Cache cache;

	/**
	 * The aging task scheduled by open, cancelled by close.
	 */
	private ScheduledFuture<?> agingTask;

	/**
	 * Create a new {@link CacheDatabankDataSource} and adds a caching layer on
	 * top of another {@link DatabankDataSource}.
	 * 
	 * @param next
	 *            Next data source.
	 * @param executorService
	 *            The service to age cache blocks.
	 * @param initialCapacity
	 *            The initial capacity of the cache.
	 * @param concurrencyLevel
	 *            The concurrency level to init the cache.
	 * @param cacheAgingPeriodMillis
	 *            The aging period in milliseconds.
	 * @see SoftCountingCache
	 * @throws DatabankDataSourceException
	 */
	public CacheDatabankDataSource(DatabankDataSource next,
			ScheduledExecutorService executorService, int initialCapacity,
			int concurrencyLevel, int cacheAgingPeriodMillis)
			throws DatabankDataSourceException {
		// An override below 1, as here, makes the cache use the chained source's bulk size.
		this(next, executorService, initialCapacity, concurrencyLevel,
				cacheAgingPeriodMillis, -1);
	}

	/**
	 * Create a new {@link CacheDatabankDataSource} and adds a caching layer on
	 * top of another {@link DatabankDataSource}.
	 * 
	 * @param next
	 *            Next data source.
	 * @param executorService
	 *            The service to age cache blocks.
	 * @param initialCapacity
	 *            The initial capacity of the cache.
	 * @param concurrencyLevel
	 *            The concurrency level to init the cache.
	 * @param cacheAgingPeriodMillis
	 *            The aging period in milliseconds.
	 * @param overrideBlockSize
	 *            Override the block size defaulting to the one returned by
	 *            {@link #getBulkSize()} by the {@link #nextDataSource}.
	 * @see SoftCountingCache
	 * @throws DatabankDataSourceException
	 */
	public CacheDatabankDataSource(DatabankDataSource next,
			ScheduledExecutorService executorService, int initialCapacity,
			int concurrencyLevel, int cacheAgingPeriodMillis,
			int overrideBlockSize) throws DatabankDataSourceException {
		// Throws an exception when next is bad.
		next.getBulkSize();

		// next.getBulkSize() above is called only so that a bad chained source fails here, before
		// any field is set.
		this.nextDataSource = next;
		this.executorService = executorService;
		this.initialCapacity = initialCapacity;
		this.concurrencyLevel = concurrencyLevel;
		this.cacheAgingPeriodMillis = cacheAgingPeriodMillis;
		this.overrideBlockSize = overrideBlockSize;

		// Prepare the capabilities.
		this.capabilities.clear();
		// These stay advertised even though INDEXED and READ_AT are in the hidden set, because
		// open only adds to them.
		this.capabilities.add(Capability.INDEXED);
		this.capabilities.add(Capability.READ_AT);
		this.capabilities.add(Capability.CONCURRENT_READ);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#appendImpl(oracle
	 * .oats.common.databank.datasource.DatabankDataSourceRecord,
	 * java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected boolean appendImpl(DatabankDataSourceRecord record,
			TimeUnit unit, long units) throws DatabankDataSourceException,
			InterruptedException {
		// Writes and appends go straight to the chained source and never touch cached blocks, the
		// cached size or the cached first and last records.
		return nextDataSource.appendImpl(record, unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#appendImpl(oracle
	 * .oats.common.databank.datasource.DatabankDataSourceRecord[], int, int,
	 * java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected int appendImpl(DatabankDataSourceRecord[] buffer, int offset,
			int len, TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		return nextDataSource.appendImpl(buffer, offset, len, unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#closeImpl(java
	 * .util.concurrent.TimeUnit, long)
	 */
	@Override
	protected void closeImpl(TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		if (agingTask != null) {
			agingTask.cancel(false);
		}
		// A chained source that was already open when this one opened is left open.
		if (!openedExternally) {
			nextDataSource.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#getBulkSizeImpl()
	 */
	@Override
	protected int getBulkSizeImpl() {
		// This is also the cache block size, unless an override of at least 1 was given.
		return nextDataSource.getBulkSizeImpl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#getMetadataImpl()
	 */
	@Override
	protected DatabankDataSourceMetadata getMetadataImpl()
			throws DatabankDataSourceException {
		return nextDataSource.getMetadataImpl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#openImpl(java
	 * .util.concurrent.TimeUnit, long)
	 */
	@Override
	protected boolean openImpl(TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		// The finally runs whether the chained open returns or throws, so capabilities, the
		// READ_AT check and the cache are set up on every path. An exception thrown there replaces
		// one from open.
		try {
			// Internal handling of open only if not already opened.
			if (nextDataSource.state.get() == DatabankDataSource.State.CREATED) {
				// The chained result is returned only after the finally block has run.
				return nextDataSource.open(unit, units);
			} else {
				// Mark opened external.
				openedExternally = true;
			}
		} finally {
			// Prepare the capabilities.
			EnumSet<Capability> tempSet = EnumSet
					.copyOf(nextDataSource.capabilities);
			// Only capabilities outside HIDDEN_CHAIN_CAPABILITIES are passed on.
			tempSet.removeAll(HIDDEN_CHAIN_CAPABILITIES);
			this.capabilities.addAll(tempSet);
			if (!nextDataSource.capabilities.contains(Capability.READ_AT)) {
				// Every cache miss loads through the chained readImpl at an explicit position, so
				// the chain must support READ_AT. The capabilities above are already merged when
				// this throws.
				throw new DatabankDataSourceException(new StringBuilder(
						"chained data source does not support ").append(
						Capability.READ_AT).toString());
			}

			// Create a cache.
			this.cache = new Cache(overrideBlockSize < 1 ? nextDataSource
					.getBulkSize() : overrideBlockSize, initialCapacity, 1f,
					concurrencyLevel);

			// One aging task is scheduled per open, first after cacheAgingPeriodMillis and then
			// every cacheAgingPeriodMillis, until close.
			agingTask = executorService.scheduleWithFixedDelay(new Runnable() {
				/**
				 * The last access time to the cache as
				 * {@link SoftCountingCache#getLastActivity()}.
				 */
				private long lastActivity = 0;

				// Points are withdrawn only if the cache was used since the previous run, so
				// blocks keep their points while the cache is idle. The first run withdraws unless
				// getLastActivity still returns 0.
				@Override
				public void run() {
					long newLastActivity = cache.getLastActivity();
					if (lastActivity != newLastActivity) {
						cache.withdrawPoints();
						lastActivity = newLastActivity;
					}
				}
			}, cacheAgingPeriodMillis, cacheAgingPeriodMillis,
					TimeUnit.MILLISECONDS);
		}
		// Reached when the chained source was already open.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#positionImpl()
	 */
	@Override
	protected int positionImpl() throws DatabankDataSourceException,
			InterruptedException {
		// Cursor operations go to the chained source; the block cache serves only positioned
		// reads.
		return nextDataSource.positionImpl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#positionImpl
	 * (int, java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected boolean positionImpl(int position, TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		return nextDataSource.positionImpl(position, unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#readImpl(oracle
	 * .oats.common.databank.datasource.DatabankDataSourceRecord[], int, int,
	 * int, java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected int readImpl(DatabankDataSourceRecord[] buffer, int offset,
			int len, int position, TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		// Positioned reads always go through the block cache.
		return cache.read(buffer, offset, len, position, unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#readImpl(int,
	 * java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected DatabankDataSourceRecord readImpl(int position, TimeUnit unit,
			long units) throws DatabankDataSourceException, InterruptedException {
		// A result of 0 or less, from an empty block or a timeout, gives null.
		DatabankDataSourceRecord[] record = new DatabankDataSourceRecord[1];
		int recordsReturned = readImpl(record, 0, 1, position, unit, units);
		return recordsReturned <= 0 ? null : record[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#readNextImpl(
	 * oracle.oats.common.databank.datasource.DatabankDataSourceRecord[], int,
	 * int, java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected int readNextImpl(DatabankDataSourceRecord[] buffer, int offset,
			int len, TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		// Cursor reads are not cached.
		return nextDataSource.readNextImpl(buffer, offset, len, unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#readNextImpl
	 * (java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected DatabankDataSourceRecord readNextImpl(TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		return nextDataSource.readNextImpl(unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#readPrevImpl(
	 * oracle.oats.common.databank.datasource.DatabankDataSourceRecord[], int,
	 * int, java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected int readPrevImpl(DatabankDataSourceRecord[] buffer, int offset,
			int len, TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		return nextDataSource.readPrevImpl(buffer, offset, len, unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#readPrevImpl
	 * (java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected DatabankDataSourceRecord readPrevImpl(TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		return nextDataSource.readPrevImpl(unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#resetImpl(java
	 * .util.concurrent.TimeUnit, long)
	 */
	@Override
	protected boolean resetImpl(TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		return nextDataSource.resetImpl(unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#sizeImpl()
	 */
	@Override
	protected int sizeImpl() throws DatabankDataSourceException {
		// Unlike the timed variant, this size is asked of the chained source on every call.
		return nextDataSource.sizeImpl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#sizeImpl(java
	 * .util.concurrent.TimeUnit, long)
	 */
	@Override
	protected int sizeImpl(TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		// The first size obtained is kept and never cleared. Later appends or writes through this
		// source do not change the reported size.
		Integer ret = cachedSize.get();
		if (ret == null) {
			ret = nextDataSource.sizeImpl(unit, units);
			// When two threads race, both ask the chained source. compareAndSet keeps the first
			// stored value, while each thread returns its own.
			cachedSize.compareAndSet(null, ret);
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#writeImpl(oracle
	 * .oats.common.databank.datasource.DatabankDataSourceRecord, int,
	 * java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected boolean writeImpl(DatabankDataSourceRecord record, int position,
			TimeUnit unit, long units) throws DatabankDataSourceException,
			InterruptedException {
		return nextDataSource.writeImpl(record, position, unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#writeImpl(oracle
	 * .oats.common.databank.datasource.DatabankDataSourceRecord[], int, int,
	 * int, java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected int writeImpl(DatabankDataSourceRecord[] buffer, int offset,
			int len, int position, TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		return nextDataSource.writeImpl(buffer, offset, len, position, unit,
				units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#writeNextImpl
	 * (oracle.oats.common.databank.datasource.DatabankDataSourceRecord,
	 * java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected boolean writeNextImpl(DatabankDataSourceRecord next,
			TimeUnit unit, long units) throws DatabankDataSourceException,
			InterruptedException {
		return nextDataSource.writeNextImpl(next, unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#writeNextImpl
	 * (oracle.oats.common.databank.datasource.DatabankDataSourceRecord[], int,
	 * int, java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected int writeNextImpl(DatabankDataSourceRecord[] buffer, int offset,
			int len, TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		return nextDataSource.writeNextImpl(buffer, offset, len, unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#writePrevImpl
	 * (oracle.oats.common.databank.datasource.DatabankDataSourceRecord,
	 * java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected boolean writePrevImpl(DatabankDataSourceRecord record,
			TimeUnit unit, long units) throws DatabankDataSourceException,
			InterruptedException {
		return nextDataSource.writePrevImpl(record, unit, units);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#writePrevImpl
	 * (oracle.oats.common.databank.datasource.DatabankDataSourceRecord[], int,
	 * int, java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected int writePrevImpl(DatabankDataSourceRecord[] buffer, int offset,
			int len, TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		return nextDataSource.writePrevImpl(buffer, offset, len, unit, units);
	}

	@Override
	protected DatabankDataSourceRecord readFirstImpl(final TimeUnit unit,
			final long units) throws DatabankDataSourceException,
			InterruptedException {
		// A null first record is not cached, so the chained source is asked again next time. The
		// first non-null record is kept for the life of this object.
		DatabankDataSourceRecord ret = cachedFirstRecord.get();
		if (ret == null) {
			ret = nextDataSource.readFirstImpl(unit, units);
			cachedFirstRecord.compareAndSet(null, ret);
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.oats.common.databank.datasource.DatabankDataSource#readLastImpl(
	 * java.util.concurrent.TimeUnit, long)
	 */
	@Override
	protected DatabankDataSourceRecord readLastImpl(final TimeUnit unit,
			final long units) throws DatabankDataSourceException,
			InterruptedException {
		// Same rule as readFirstImpl: a null result is asked for again, and the first non-null one
		// is kept.
		DatabankDataSourceRecord ret = cachedLastRecord.get();
		if (ret == null) {
			ret = nextDataSource.readLastImpl(unit, units);
			cachedLastRecord.compareAndSet(null, ret);
		}
		return ret;
	}
}
