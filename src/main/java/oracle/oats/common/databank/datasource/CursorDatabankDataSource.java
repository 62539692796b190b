package oracle.oats.common.databank.datasource;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A read-only source that automatically tracks position as calls to {@link #readNext
 * readNext} are made.
 */
public class CursorDatabankDataSource extends ReadOnlyDatabankDataSource {
    /**
     * Specifies which behavior the {@link CursorDatabankDataSource} should use
     * when reading records near the end of the range. For example, consider a range of 1-10
     * (or all records for a sequential data source). If {@code NONE} is set,
     * reading the last record and then reading next record would cause a
     * {@link NoSuchRecordException} to be thrown. If {@code LOOP_OVER_RANGE} is set,
     * reading the last record and then reading next would cause the cursor to move
     * to the first record in the data source.
     */
    public enum CursorLoopingMode {
        /** Do not loop, throw an exception. */
        NONE,
        /** Loop from the end to the beginning. */
        LOOP_OVER_RANGE;
    }

    /**
     * Capabilities of the data source chain that are <em>not</em> exposed
     * by a CursorDatabankDataSource.
     */
    private static final EnumSet<DatabankDataSource.Capability> HIDDEN_CHAIN_CAPABILITIES
        = EnumSet.of(
            DatabankDataSource.Capability.APPEND,
            DatabankDataSource.Capability.INDEXED,
            DatabankDataSource.Capability.CONCURRENT_WRITE,
            DatabankDataSource.Capability.WRITE,
            DatabankDataSource.Capability.WRITE_AT);

    private final DatabankDataSource nextDataSource;
    private final ReentrantLock lock;
    /**
     * Next record to read, as an absolute 1-based position. It is guarded by lock when the cursor
     * was built with threadSafe set.
     */
    private int position;
    private final CursorLoopingMode loopingMode;
    private final int rangeMin;
    private final int rangeMax;
    /**
     * Set by openImpl when the next source was already past CREATED. closeImpl then leaves that
     * source open for whoever opened it.
     */
    private boolean openedExternally = false;

    /**
     * Instantiates a new thread-safe CursorDatabankDataSource that does not use a
     * range, starts at position 1 and does not loop. This is the same as specifying
     * the constructor {@code CursorDatabankDataSource(nextDataSource,
     * true, false, 1, Integer.MAX_VALUE, 1, CursorLoopingMode.NONE)}.
     *
     * @param nextDataSource the next data source in the chain
     * @throws DatabankDataSourceException if thrown by the next data source
     */
    public CursorDatabankDataSource(DatabankDataSource nextDataSource) throws DatabankDataSourceException {
        // With useRange false, the range arguments are not checked and are replaced by the full
        // range 1 to Integer.MAX_VALUE anyway.
        this(nextDataSource, true, false, 1, Integer.MAX_VALUE, 1, CursorLoopingMode.NONE);
    }

   /**
    * Instantiates a new CursorDatabankDataSource.
    *
    * @param nextDataSource the next DatabankDataSource in the chain.
    * @param threadSafe whether to create a thread-safe cursor or not
    * @param useRange whether to only use a subset range of records
    * @param rangeMin the minimum record to read from (if {@code useRange == true})
    * @param rangeMax the maximum record to read from (only used if {@code useRange == true})
    * @param initialPosition the position of the cursor
    * @param loopingMode the looping mode to use
    * @throws DatabankDataSourceException if thrown by the next data source
    */
    public CursorDatabankDataSource(DatabankDataSource nextDataSource, boolean threadSafe,
            boolean useRange, int rangeMin, int rangeMax, int initialPosition,
            CursorLoopingMode loopingMode) throws DatabankDataSourceException {

        // Range checks apply only when useRange is set. rangeMin must be at least 1 and no larger
        // than rangeMax, so a range of 3-3 passes and 4-3 is rejected here.
        if(useRange && (rangeMin < 1 || rangeMin > rangeMax)) {
            throw new IllegalArgumentException("rangeMin");
        }
        // rangeMax must also be at least 1.
        if(useRange && (rangeMax < 1 || rangeMax < rangeMin)) {
            throw new IllegalArgumentException("rangeMax");
        }

        this.nextDataSource = nextDataSource;
        if(useRange) {
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
        } else {
            // use the full range of positions
            this.rangeMin = 1;
            // Integer.MAX_VALUE leaves the upper bound open, so the clip and wrap checks in
            // readNextImpl cannot trigger for a cursor without a range.
            this.rangeMax = Integer.MAX_VALUE;
        }

        // Checked against the effective range. With range 5-10, both 4 and 11 are rejected;
        // without a range, any value from 1 up is accepted.
        if(initialPosition < this.rangeMin || initialPosition > this.rangeMax) {
            throw new IllegalArgumentException("initialPosition");
        }
        this.position = initialPosition;

        this.loopingMode = loopingMode;
        nextDataSource.getBulkSize();
        // A null lock means no locking at all. Every lock site tests for null, so a cursor built
        // without threadSafe must be used from one thread.
        if (threadSafe) {
            this.lock = new ReentrantLock();
        } else {
            this.lock = null;
        }

        // Starts from a fixed base set. openImpl later adds the next source's capabilities minus
        // HIDDEN_CHAIN_CAPABILITIES, which is where READ_AT, the switch for the positional path in
        // readNextImpl, comes from.
        capabilities.clear();
        capabilities.add(DatabankDataSource.Capability.READ);
        capabilities.add(DatabankDataSource.Capability.RESETTABLE);
        capabilities.add(DatabankDataSource.Capability.CONCURRENT_READ);
    }
    
    /**
     * Calls close on the next data source unless it was opened externally.
     * 
     * @param unit ignored
     * @param time ignored
     */
    @Override
    protected void closeImpl(final TimeUnit unit, final long time) throws DatabankDataSourceException, InterruptedException {
      // The next source is closed only if this cursor opened it.
      if (!this.openedExternally) {
          this.nextDataSource.close();
      }
    }

    /**
     * Gets the bulk size of the next data source. 
     */
    @Override
    protected int getBulkSizeImpl() {
        return this.nextDataSource.getBulkSizeImpl();
    }

    /**
     * Gets the metadata of the next data source.
     *
     * @throws DatabankDataSourceException if thrown by the next data source
     */
    @Override
    protected DatabankDataSourceMetadata getMetadataImpl() throws DatabankDataSourceException {
        return this.nextDataSource.getMetadataImpl();
    }

    /**
     * Opens the next data source.
     *
     */
    @Override
    protected boolean openImpl(final TimeUnit unit, final long time) throws DatabankDataSourceException, InterruptedException {
        try{
            // Only a source still in CREATED is opened here. Any other state counts as opened
            // elsewhere, and closeImpl will not close it.
            if (this.nextDataSource.state.get() == DatabankDataSource.State.CREATED) {
                // Returns the next source's own result. The finally block still merges
                // capabilities, also when open throws.
                return this.nextDataSource.open(unit,time);
            }else{
                this.openedExternally = true;
            }
        }finally{
            // Grab capabilities of next data source
            // as long as that object can change.
            // Combine with existing (defaults provided by the constructor)
            EnumSet<Capability> tempSet = EnumSet.copyOf(this.nextDataSource.capabilities);
            // Remove said capabilities, such as APPEND (as cursor does not append)
            tempSet.removeAll(HIDDEN_CHAIN_CAPABILITIES);
            // Add what remains, such  as READ_AT.
            this.capabilities.addAll(tempSet);
        }
        // Reached only when the next source was already open.
        return true;
    }

    /**
     * Gets the internal position of the cursor. See {@link #positionImpl(int, TimeUnit, long)}.
     */
    @Override
    protected int positionImpl() throws DatabankDataSourceException, InterruptedException {
        if (lock != null) {
            // Interruptible, so a thread waiting on a busy cursor can be cancelled with
            // InterruptedException.
            lock.lockInterruptibly();
        }
        try {
            return this.position;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Sets the internal position of the cursor. This does not call the next
     * data source.
     */
    @Override
    protected boolean positionImpl(final int position, final TimeUnit unit, final long time) throws DatabankDataSourceException, InterruptedException {
        if (lock != null) {
            lock.lockInterruptibly();
        }
        try {
            // The value is not checked against the range. A position above rangeMax makes the next
            // positional readNext throw NoSuchRecordException.
            this.position = position;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        return true;
    }

    /**
     * Calls readFirst on the next data source, without moving the cursor.
     *
     */
    @Override
    protected DatabankDataSourceRecord readFirstImpl(final TimeUnit unit, final long time) throws DatabankDataSourceException, InterruptedException {
        // Takes no lock and leaves the cursor where it is.
        return this.nextDataSource.readFirst(unit, time);
    }

    /**
     * Calls readImpl on the next data source. Does not move the cursor.
     */
    @Override
    protected int readImpl(final DatabankDataSourceRecord[] record,
    		final int offset, final int length, final int position,
    		final TimeUnit unit, final long time) throws DatabankDataSourceException, InterruptedException {
        if (lock != null) {
            lock.lockInterruptibly();
        }
        int recordsRead;
        try {
            // The lock is held across the whole delegated read, so cursor moves wait for it to
            // finish.
            recordsRead = this.nextDataSource.readImpl(record, offset, length, position, unit, time);
        } finally {
            if (lock != null) {
                lock.unlock();
        }
        }
        return recordsRead;
    }

    /**
     * Calls readImpl on the next data source. Does not move the cursor.
     */
    @Override
    protected DatabankDataSourceRecord readImpl(final int position, final TimeUnit unit, final long time) throws DatabankDataSourceException, InterruptedException {
        DatabankDataSourceRecord returnRecord;
        if (lock != null) {
            lock.lockInterruptibly();
        }
        try {
            returnRecord = this.nextDataSource.readImpl(position, unit, time);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        return returnRecord;
    }

    /**
     * Calls readLast on the next data source.
     */
    @Override
    protected DatabankDataSourceRecord readLastImpl(final TimeUnit unit, final long time) throws DatabankDataSourceException, InterruptedException {
        // Takes no lock and leaves the cursor where it is.
        return this.nextDataSource.readLast(unit, time);
    }

    /**
     * Reads the the next data source, moving the cursor forward. If this
     * data source has the {@link Capability READ_AT} capability, this delegates to
     * reading via the next data source, utilizing the current position of the
     * cursor. Otherwise, readNext is called on the next data source.<br>
     * <br>
     * The position of the cursor is incremented by the absolute value of the
     * number of records returned by the next data source's read/readNext), instead
     * of preset value of 1. This is so that if the next data source is a fixed
     * data source or a duplicate, the cursor aligns with the other data source as
     * opposed to falling behind by a fixed
     * {@link DatabankDataSource#getBulkSize bulksize}.
     */
    @Override
    protected int readNextImpl(final DatabankDataSourceRecord[] record,
            final int offset, final int length,
            final TimeUnit unit, final long time) throws DatabankDataSourceException, InterruptedException {
        // The time budget is kept in nanoseconds so elapsed time can be subtracted before a retry.
        long ts = unit.toNanos(time);
        final long start = System.nanoTime();
        if (lock != null) {
            lock.lockInterruptibly();
        }
        int recordsRead;
        try {
            // With READ_AT, records are read by this cursor's absolute position and the range is
            // honoured. Otherwise the next source's own sequential cursor decides which records
            // come back.
            if (this.capabilities.contains(DatabankDataSource.Capability.READ_AT)) {
                // In NONE mode the cursor rests at rangeMax + 1 after the last record, so the next
                // call fails here. This throw sits outside the inner try, so it never leads to a
                // wrap.
                if (this.position > this.rangeMax) {
                    throw new NoSuchRecordException();
                }
                int localLength = length;
                try {
                    // Clips the request to the end of the range. Position 8, length 5 and rangeMax
                    // 10 give localLength 3, reading records 8 to 10.
                    if (this.position + localLength > this.rangeMax) {
                        // give them exactly as many as are left
                        localLength = this.rangeMax - this.position + 1;
                    }
                    recordsRead = this.nextDataSource.read(record,
                            offset, localLength, this.position, TimeUnit.NANOSECONDS,
                            ts);
                    //recalculate the remaining nanoseconds
                    ts -= System.nanoTime() - start;
                    // increment position according to how much was read.
                    this.position += Math.abs(recordsRead);
                    // Past the end after a read, LOOP_OVER_RANGE wraps to rangeMin at once so the
                    // next call starts at the beginning. NONE leaves position at rangeMax + 1.
                    if(this.position > this.rangeMax) {
                        if(this.loopingMode == CursorLoopingMode.LOOP_OVER_RANGE) {
                            this.position = this.rangeMin;
                        } else if(recordsRead == 0) {
                            throw new NoSuchRecordException();
                        } // otherwise, we read records, and moved the cursor
                          // to the end of the range.
                    }
                } catch(NoSuchRecordException e) {
                    // The next source ran out, for example because the range reaches beyond its
                    // last record. The cursor wraps to rangeMin and retries with the clipped
                    // length and the remaining time. The recursive call takes the reentrant lock
                    // again on the same thread. A read that failed at rangeMin finds no record in
                    // the range, so it is passed on.
                    if (this.loopingMode == CursorLoopingMode.LOOP_OVER_RANGE && this.position != this.rangeMin) {
                        this.position = this.rangeMin;
                        // try again
                        return readNextImpl(record, offset, localLength, TimeUnit.NANOSECONDS, ts);
                    } else {
                        throw e;
                    }
                }
            } else {
                try {
                    recordsRead = this.nextDataSource.readNext(record, offset, length,
                            TimeUnit.NANOSECONDS, ts);
                    ts -= System.nanoTime() - start;
                    // Counts records consumed from the next source, so positionImpl reports how
                    // far it has read.
                    this.position += Math.abs(recordsRead);
                } catch(NoSuchRecordException e) {
                    // At 1 nothing was read since the start, so an empty source is passed on.
                    if (this.loopingMode == CursorLoopingMode.LOOP_OVER_RANGE && this.position != 1) {
                        // This path ignores the range, so the counter restarts at 1 rather than at
                        // rangeMin, and the next source is rewound to its start.
                        this.position = 1;
                        this.nextDataSource.reset(TimeUnit.NANOSECONDS, ts);
                        // try again
                        return readNextImpl(record, offset, length, TimeUnit.NANOSECONDS, ts);
                    } else {
                        throw e;
                    }
                }
            }
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        return recordsRead;
    }

    /**
     * Implements {@code readNext} using {@link #readNextImpl(DatabankDataSourceRecord[], int, int, TimeUnit, long)
     * readNext} for implementation.
     */
    @Override
    protected DatabankDataSourceRecord readNextImpl(
            final TimeUnit unit, final long time)
            throws DatabankDataSourceException, InterruptedException {
        if (lock != null) {
            // The array variant locks again. ReentrantLock lets the same thread take it twice, and
            // each level releases its own hold.
            lock.lockInterruptibly();
        }
        try {
            final DatabankDataSourceRecord[] record = new DatabankDataSourceRecord[1];
            final int recordsReturned = readNextImpl(record, 0, 1, unit, time);
            // A count of zero or less yields null instead of a record.
            if (recordsReturned <= 0) {
                return null;
            } else {
                return record[0];
            }
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Calls {@code read(record, offset, length, position - length, unit, time)} on the
     * next data source, moving the cursor back by the number of records read.
     */
    @Override
    protected int readPrevImpl(final DatabankDataSourceRecord[] record,
            final int offset, final int length, final TimeUnit unit,
            final long time) throws DatabankDataSourceException, InterruptedException {
        if (lock != null) {
            lock.lockInterruptibly();
        }
        try {
            // Reads the block ending just before the cursor: position 10 with length 3 reads from
            // 7, and the cursor lands on 7 when all three come back. Near the start the block is
            // cut at 1, so position 3 with length 5 reads 1 and 2. The start is not checked
            // against the range.
            int localLength = Math.min(length, this.position - 1);
            int recordsRead = this.nextDataSource.read(record, offset, localLength ,
                    this.position - localLength, unit, time);
            this.position -= Math.abs(recordsRead);
            return recordsRead;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Calls {@code read(position - 1, unit, time)} on the next data source to read the
     * previous record, decrementing the position of the cursor if a record was returned.
     */
    @Override
    protected DatabankDataSourceRecord readPrevImpl(final TimeUnit unit,
            final long time) throws DatabankDataSourceException,
            InterruptedException {
        if (lock != null) {
            lock.lockInterruptibly();
        }
        try {
            DatabankDataSourceRecord result;
            // Position 5 reads record 4. The cursor moves to 4 only when a record is returned.
            result = this.nextDataSource.read(this.position - 1, unit, time);
            if (result != null) {
                this.position--;
            }
            return result;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Resets the current position of this cursor to the
     * first position of the range.
     */
    @Override
    protected boolean resetImpl(final TimeUnit unit, final long time) throws DatabankDataSourceException, InterruptedException {
        if (lock != null) {
            lock.lockInterruptibly();
        }
        try {
            // Without a range this sets the cursor to 1. A next source read forward, without
            // READ_AT, is rewound as well.
            this.position = this.rangeMin;
            if (!this.capabilities.contains(DatabankDataSource.Capability.READ_AT)) {
                this.nextDataSource.reset(unit, time);
            }
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        return true;
    }

    /**
     * Calls sizeImpl on the next data source.
     */
    @Override
    protected int sizeImpl() throws DatabankDataSourceException {
        // Size of the whole next source, not of the range.
        return this.nextDataSource.sizeImpl();
    }

    /**
     * Calls sizeImpl on the next data source.
     */
    @Override
    protected int sizeImpl(final TimeUnit unit, final long time)
            throws DatabankDataSourceException, InterruptedException {
        return this.nextDataSource.sizeImpl(unit, time);
    }

}
