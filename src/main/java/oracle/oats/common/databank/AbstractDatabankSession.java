package oracle.oats.common.databank;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import oracle.oats.common.databank.datasource.DataSourceFieldException;
import oracle.oats.common.databank.datasource.DataSourceIOException;
import oracle.oats.common.databank.datasource.DataSourceInterruptedException;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.DatabankDataSourceRecord;
import oracle.oats.common.databank.datasource.NoSuchRecordException;
import oracle.oats.common.databank.datasource.OperationUnsupportedException;

import org.apache.log4j.Logger;

/**
 * Base session that keeps a 1-based cursor over a data source. Every method that reads or moves
 * the cursor holds opLock.
 */
public abstract class AbstractDatabankSession implements DatabankSession, DatabankSessionMetadata {
    protected static final Logger logger = Logger.getLogger(AbstractDatabankSession.class);

    protected final DatabankContext context;
    protected final DatabankDataSource dataSource;
    protected final String databankId;
    protected final UsageMode usageMode;
    /**
     * Guards the cursor fields and the data source. It is reentrant, so public methods holding it
     * may call other locked methods.
     */
    protected final ReentrantLock opLock = new ReentrantLock();
    protected final DatabankDataSourceMetadata metadata;
    protected final String[] fieldNames;
    
    protected int         m_rangeMin = 1;
    protected int         m_rangeMax = Integer.MAX_VALUE;
    protected boolean     m_useRange = false;
    /**
     * -1 means the count is unknown. It stays -1 until size() succeeds in initialize or reading
     * hits the end.
     */
    protected int         m_recordCount = -1;           // cached record count, -1 if unknown
    protected int         m_currentPosition = 1;        // 1 based
    /**
     * Set here from the default maximum, and recomputed in initialize.
     */
    protected int         m_lastRecordBeforeRepeat = m_rangeMax;
    protected boolean     m_lastRecordReached = false;
    /**
     * Stays -1 until initialize sets it.
     */
    protected int         m_startRecord = -1;           // 1 based
    protected String      m_databankFilePath = null;
    protected DatabankRecord m_firstRecord = null;         // cached first record
    protected DatabankRecord m_lastRecord = null;         // cached last record
    protected DatabankRecord m_previousRecord = null;      // last record returned from getNextRecord()

    protected final TimeUnit readTimeoutUnit;
    protected final long readTimeoutUnits;

    protected AbstractDatabankSession(DatabankContext context, String databankId, String databankFilePath, UsageMode usageMode, DatabankDataSource dataSource, TimeUnit readTimeoutUnit, long readTimeoutUnits) throws DatabankException {
        this.context = context;
        this.databankId = databankId;
        this.usageMode = usageMode;
        this.dataSource = dataSource;
        this.readTimeoutUnit = readTimeoutUnit;
        this.readTimeoutUnits = readTimeoutUnits;
        this.m_databankFilePath = databankFilePath;
        // These asserts only run when assertions are enabled. Otherwise null or empty values pass
        // through.
        assert usageMode != null;
        assert databankId != null && databankId.length() != 0;
        try {
            this.metadata = dataSource.getMetadata();
            // Field names are read once here. getFieldNames returns this same array afterwards.
            this.fieldNames = new String[metadata.getFieldCount()];
            for (int i = 0; i < fieldNames.length; i++)
                fieldNames[i] = this.metadata.getFieldName(i);   
        } catch (DatabankDataSourceException e) {
            throw DatabankException.createDatabankFailedToInitializeException(context.getName(), databankId, e);
        }
        // This runs last, after metadata is read. An override runs before the subclass's own field
        // initializers.
        initialize(context, databankId, usageMode, dataSource);
    }
    
    /**
     * Closes the data source used by this session.
     * This function must be called when the process is done with this instance to avoid resource leaks.
     */
    public void close() throws DatabankException {
        // Closing under the lock keeps it from interleaving with a read in progress.
        opLock.lock();
        try {
            this.dataSource.close();
        } catch (DatabankDataSourceException e) {
            throw new DatabankException(DatabankException.ERR_UNKNOWN, e);
        } finally {
            opLock.unlock();
        }
    }

    /**
     * Databank ADVANCE field name.
     *
     * @return  the databank advance field name, or <code>null</code> if {@link #usageMode} does not have
     *          advance-mode enabled and/or a field name is not associated with the advance-mode option.
     */
    public String getAdvanceFieldName() { return usageMode.advanceBy; }

    /**
     * {@inheritDoc}
     */
    public DatabankContext getContext() { return context; }

    /**
     * Returns the position of the databank record that is currently handled.
     * Valid if data source cursor access is used.
     */
    public int getCurrentPosition() throws DatabankException {
        opLock.lock();
        try {
            return m_currentPosition;
        } finally {
            opLock.unlock();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public String getDatabankId() { return databankId; }


    public UsageMode.NextMode getDataSourceCursorMode() { return usageMode.nextMode; }

    public int getFieldCount() {
        opLock.lock();
        try {
            return metadata.getFieldCount();
        } finally {
            opLock.unlock();
        }
    }
    
    /**
     * This function returns the name of the field at the 0 based index specified
     *
     * @param index the position of the field to get the name for
     * @return the name of the field specified
     * @throws DatabankFieldOrdinalException if the field is not found
     */
    public String getFieldName(int index) {
        opLock.lock();
        try {
            return metadata.getFieldName(index);
        } catch (DataSourceFieldException e) {
            throw new DatabankFieldOrdinalException(e);
        } finally {
            opLock.unlock();
        }
    }

    /**
     * Returns this databank's field names.
     * The returned array is not copied.
     * 
     * @return The databank field names.
     */
    public String[] getFieldNames() { 
        return fieldNames; 
    }
    
    /**
     * Returns the databank record at the first position in the databank.
     *
     * Valid when:
     * <ul>
     * <li>data file is accessed in sequential mode &amp;&amp;</li>
     * <li>the data source supports indexed reads.</li>
     * </ul>
     *
     * @return                      the databank record at the first position in the databank.
     * @throws DatabankException    if data file is not accessed in sequential mode or is not indexed.
     */
    public DatabankRecord getFirstRecord() throws DatabankException {
        opLock.lock();
        try {
            if (this.getRecordSelectionMode() != UsageMode.SelectionMode.SEQUENTIAL)
                throw OperationUnsupportedException.createMethodOnlyWhenSequential(this.databankId, "getFirstRecord");
            if (!this.dataSource.getCapabilities().contains(DatabankDataSource.Capability.READ_AT))
                throw OperationUnsupportedException.createMethodOnlyWhenIndexed(this.databankId, "getFirstRecord");
            
            // Cached after the first successful read, so later calls never reach the data source.
            if (m_firstRecord == null) {
                DatabankDataSourceRecord record = this.dataSource.readFirst(this.readTimeoutUnit, this.readTimeoutUnits);
                if (record == null) 
                    throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD);
                m_firstRecord = new SimpleDatabankRecord(record);
            }
            
            if (logger.isDebugEnabled()) logger.debug(new StringBuilder("getFirstRecord: ").append(m_firstRecord).toString());
            return m_firstRecord;
        } catch (DatabankDataSourceException e) {
            // IO and interrupt failures get their own codes. Any other data source failure is
            // reported with code 0.
            if (e instanceof DataSourceIOException) 
                throw new DatabankException(DatabankException.ERR_FAILED_TO_FETCH, e);
            else if (e instanceof DataSourceInterruptedException)
                throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD, e);
            throw new DatabankException(DatabankException.ERR_UNKNOWN, "Error getting first databank record", e);
        } catch (OperationUnsupportedException e) {
            throw new DatabankException(DatabankException.ERR_OPERATION_NONSUPPORTED, e);
        } finally {
            opLock.unlock();
        }
    }
    
    /**
     * Returns the databank record at the last position in the databank.
     * Valid when:
     * <ul>
     * <li>data file is accessed in sequential mode &amp;&amp;</li>
     * <li>the data source supports indexed reads.</li>
     * </ul>
     *
     * @return                      the databank record at the last position in the databank.
     * @throws DatabankException    if data file is not accessed in sequential mode or is not indexed.
     */
    public DatabankRecord getLastRecord() throws DatabankException {
        opLock.lock();
        try {
            if (this.getRecordSelectionMode() != UsageMode.SelectionMode.SEQUENTIAL)
                throw OperationUnsupportedException.createMethodOnlyWhenSequential(this.databankId, "getLastRecord");
            if (!this.dataSource.getCapabilities().contains(DatabankDataSource.Capability.READ_AT))
                throw OperationUnsupportedException.createMethodOnlyWhenIndexed(this.databankId, "getLastRecord");

            if (m_lastRecord == null) {
                DatabankDataSourceRecord record = this.dataSource.readLast(this.readTimeoutUnit, this.readTimeoutUnits);
                if (record == null) 
                    throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD);
                m_lastRecord = new SimpleDatabankRecord(record);
            }
            
            if (logger.isDebugEnabled()) logger.debug(new StringBuilder("getLastRecord: ").append(m_lastRecord).toString());
            return m_lastRecord;
        } catch (DatabankDataSourceException e) {
            if (e instanceof DataSourceIOException) 
                throw new DatabankException(DatabankException.ERR_FAILED_TO_FETCH, e);
            else if (e instanceof DataSourceInterruptedException)
                throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD, e);
                throw new DatabankException(DatabankException.ERR_UNKNOWN, "error getting last databank record", e);
        } catch (OperationUnsupportedException e) {
            throw new DatabankException(DatabankException.ERR_OPERATION_NONSUPPORTED, e);
        } finally {
            opLock.unlock();
        }
    }

    /**
     * Retrieves the next databank record according to the usage mode.
     * @return the next databank record.
     * @throws DatabankException when an error occurs traversing the data source.
     */
    public DatabankRecord getNextRecord() throws DatabankException {
        opLock.lock();
        try {
            DatabankRecord record = null;
            // With READ_AT the indexed path always runs. Without it, that path runs only when the
            // sequential path returned null.
            if (!this.dataSource.getCapabilities().contains(DatabankDataSource.Capability.READ_AT)) {
                // The count is unknown until the end of the data has been seen once.
                if (m_recordCount == -1)
                   record = getNextRecord_NoRecordCount();
                else
                    record = getNextRecord_NotIndexed_RecordCount();
            }
            if (record == null)
                record = getNextRecord_Indexed();
            
            if (logger.isDebugEnabled()) logger.debug(new StringBuilder("getNextRecord: ").append(record).toString());
            return record;
        } finally {
            opLock.unlock();
        }
    }

    /**
     * Returns the time unit for the {@link #getReadTimeoutUnits()} value.
     * @return the time unit for the {@link #getReadTimeoutUnits()} value.
     */
    public TimeUnit getReadTimeoutUnit() { return this.readTimeoutUnit; }
    
    /**
     * Returns the timeout used by database operations of the underlying data source during get operations.
     * @return the timeout used by database operations of the underlying data source during get operations.
     * The units for this value are established by the {@link #getReadTimeoutUnit()} method. 
     */
    public long getReadTimeoutUnits() { return this.readTimeoutUnits; }

    /**
     * Getts the databank record at the specified record number. This call is valid when:
     * <ul>
     * <li>data file is accessed in sequential mode &amp;&amp;</li>
     * <li>the data source supports indexed reads.</li>
     * </ul>
     * <p>Record position is 1 based (the first record is at position 1).</p>
     *
     * @param recordNumber The 1 based record number.
     * @return The databank record.
     * @throws DatabankException when this method is not valid or an error occurs during extraction.
     */
    public DatabankRecord getRecord(int recordNumber) throws DatabankException {
        opLock.lock();
        try {
            DatabankRecord record = this.getRecordInternal(recordNumber, true);
            if (logger.isDebugEnabled()) logger.debug(new StringBuilder("getRecord: ").append(record).toString());
            return record;
        } finally {
            opLock.unlock();
        }
    }

    /**
     * Returns the number of records in the databank file.
     *
     * @return the (positive) number of records.
     * @throws DatabankException if the record count is not known.
     */
    public int getRecordCount() throws DatabankException {
        opLock.lock();
        try {
            if( m_recordCount == -1 )
                throw OperationUnsupportedException.createMethodOnlyWhenIndexed(this.databankId, "getDatabankRecordCount");
            return m_recordCount;
        } finally {
            opLock.unlock();
        }
    }
    
    public UsageMode.LoopingMode getRecordLoopingMode() { return usageMode.loopingMode; }

    /**
     * {@inheritDoc}
     */
    public String getDatabankFilePath() { return m_databankFilePath; }

    /**
     * Returns the record selection mode.
     *
     * @return  the record selection mode.
     */
    public UsageMode.SelectionMode getRecordSelectionMode() { return usageMode.selectionMode; }

    /**
     * {@inheritDoc}
     */
    public UsageMode.SourceType getSourceType() { return usageMode.sourceType; }

    /**
     * Returns the specified usage mode.
     * @return the specified usage mode.
     */
    public UsageMode getUsageMode() { return this.usageMode; }
    
    // ************************************ INTERNAL METHODS ************************************ //
    
    @Override
    public String toString() { return this.getContext().getProvider().getInstanceName() + "/" + this.getContext().getName() + "/" + this.getDatabankId(); }
    
    protected DatabankRecord getFirstRecord_NotIndexed() throws DatabankException {
        try {
            // One timeout is split between reset and the first read. For example, 5 s with a reset
            // of 2 s leaves 3 s for readNext.
            long timeout = this.readTimeoutUnit.toNanos(readTimeoutUnits);
            long startTime = System.nanoTime();
            // A reset that reports false is treated as a failure.
            if (!this.dataSource.reset(TimeUnit.NANOSECONDS, timeout))
                throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD);
            timeout = timeout - (System.nanoTime() - startTime);
            if (timeout <= 0l)
                throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD);

            DatabankDataSourceRecord record = this.dataSource.readNext(TimeUnit.NANOSECONDS, timeout);
            if (record == null) 
                throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD);

            m_previousRecord = new SimpleDatabankRecord(record);
            // The position becomes 2, so the next call reads sequentially instead of resetting
            // again.
            m_currentPosition++;
            return m_previousRecord;
        } catch (DatabankDataSourceException e) {
            if (e instanceof DataSourceIOException) 
                throw new DatabankException(DatabankException.ERR_FAILED_TO_FETCH, e);
            else if (e instanceof DataSourceInterruptedException)
                throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD, e);
            throw new DatabankException(DatabankException.ERR_UNKNOWN, "error getting first databank record", e);
        } catch (OperationUnsupportedException e) {
            throw new DatabankException(DatabankException.ERR_OPERATION_NONSUPPORTED, e);
        }
    }

    protected DatabankRecord getNextRecord_Indexed() throws DatabankException {
        // The upper bound is the range maximum when a range is used or the record count is still
        // unknown, otherwise the record count.
        int maxPos = m_useRange || m_recordCount == -1 ? m_rangeMax : m_recordCount;

        if( m_currentPosition > maxPos )
            return processLastRecordReached();
        else {
            // Under STOP_USER, once the last record before repeat has been served, no further
            // record is read.
            if( getRecordLoopingMode() == UsageMode.LoopingMode.STOP_USER && m_lastRecordReached )
                return processLastRecordReached();
        }

        // KEEP_FIRST_RECORD reads one record, returns it on every call after that, and advances
        // the position only once.
        if( getDataSourceCursorMode() == UsageMode.NextMode.KEEP_FIRST_RECORD ) {
            if(m_previousRecord == null ) {
                m_previousRecord = getRecordInternal(m_currentPosition,false); 
                m_currentPosition++;
            }
            return m_previousRecord;
        }

        try {
            m_previousRecord = getRecordInternal(m_currentPosition,false);
        } catch (DatabankException e) {
            // With the count unknown, the first read past the last record tells the count. The
            // range ends there, and so does a pass that started at the range minimum.
            if (m_recordCount != -1 || !(e.getCause() instanceof NoSuchRecordException))
                throw e;
            m_recordCount = m_currentPosition - 1;
            if (m_rangeMax > m_recordCount)
                m_rangeMax = m_recordCount;
            if (m_lastRecordBeforeRepeat > m_rangeMax) {
                m_lastRecordBeforeRepeat = m_rangeMax;
                m_lastRecordReached = true;
            }
            return processLastRecordReached();
        }
        
        int stopPos = maxPos;
        // Under STOP_USER the stop point is the record just before the start. With range 1..10 and
        // start 5 it reads 5..10, wraps to 1, and marks the end on reaching 4. The next call then
        // throws DatabankStopUserException.
        if( getRecordLoopingMode() == UsageMode.LoopingMode.STOP_USER ) {
            stopPos = m_lastRecordBeforeRepeat;
            if( m_currentPosition == stopPos )
                m_lastRecordReached = true;
        }
        m_currentPosition ++;

        return m_previousRecord;
    }

    /**
     * Gets the next record for the case where we are not indexed and we also
     * don't have the record count. The record count is set once the end of
     * the data source is reached.
     * 
     * @return file data.
     * @throws DatabankException datasource error.
     */
    protected DatabankRecord getNextRecord_NoRecordCount() throws DatabankException {
        try {
            // Position 1 means nothing has been read since the start or a wrap, so the data source
            // is reset first.
            if (m_currentPosition == 1)
                return getFirstRecord_NotIndexed();
            
            // After the first record, KEEP_FIRST_RECORD keeps returning it without reading again.
            if (getDataSourceCursorMode() == UsageMode.NextMode.KEEP_FIRST_RECORD) 
                return m_previousRecord;
            
            DatabankDataSourceRecord record = this.dataSource.readNext(readTimeoutUnit, readTimeoutUnits);
            if (record == null) 
                throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD);
            
            m_previousRecord = new SimpleDatabankRecord(record);
            m_currentPosition++;
            return m_previousRecord;
        } catch (NoSuchRecordException e) {
            // end of the data source reached: the position is one past the last record
            m_recordCount = m_currentPosition - 1;
            m_lastRecordReached = true;
            return processLastRecordReached();
        } catch (DatabankDataSourceException e) {
            if (e instanceof DataSourceIOException) 
                throw new DatabankException(DatabankException.ERR_FAILED_TO_FETCH, e);
            else if (e instanceof DataSourceInterruptedException)
                throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD, e);
            throw new DatabankException(DatabankException.ERR_UNKNOWN, "error getting next databank record", e);
        } catch (OperationUnsupportedException e) {
            throw new DatabankException(DatabankException.ERR_OPERATION_NONSUPPORTED, e);
        }
    }
    
    /**
     * Gets the next record where we are not indexed and we have a record count. 
     * 
     * @return file data
     * @throws DatabankException datasource error.
     */
    protected DatabankRecord getNextRecord_NotIndexed_RecordCount() throws DatabankException {
        // Once the position passes the known count, the looping mode decides the result instead
        // of another read.
        if (m_currentPosition > m_recordCount) {
            m_lastRecordReached = true;
            return processLastRecordReached();
        }
        
        return getNextRecord_NoRecordCount();
    }
    
    /**
     * This function starts from the first line again.
     */
    protected DatabankRecord getRecordAndResetPosition() throws DatabankException {
        // Without a range the cursor restarts at 1. For a non-indexed source this leads back to a
        // reset of the data source.
        if (!this.m_useRange) {
            m_currentPosition = 1;
            if (! dataSource.getCapabilities().contains(DatabankDataSource.Capability.READ_AT))
                return getNextRecord_NotIndexed_RecordCount();
            return getNextRecord_Indexed();
        }
        // With a range the cursor restarts at the range minimum, not at the start record.
        m_currentPosition = m_rangeMin;
        return getNextRecord_Indexed();
    }

    /**
     * Returns the record at the specified index (the record's current position).
     * @param recNumber the index into the data source. 
     * @param checkMode <code>true</code> to validate the data source access mode is equal to {@link UsageMode.SelectionMode#SEQUENTIAL}.
     * @return the data source record.
     * @throws DatabankException when the operation fails.
     */
    protected DatabankRecord getRecordInternal(int recNumber, boolean checkMode) throws DatabankException {
        // The cursor passes checkMode false, so indexed reads also work in non-sequential
        // selection modes.
        if (checkMode && this.getRecordSelectionMode() != UsageMode.SelectionMode.SEQUENTIAL)
            throw OperationUnsupportedException.createMethodOnlyWhenSequential(this.databankId, "getRecord");
        if (! this.dataSource.getCapabilities().contains(DatabankDataSource.Capability.READ_AT))
            throw OperationUnsupportedException.createMethodOnlyWhenIndexed(this.databankId, "getRecord");
        
        try {
            DatabankDataSourceRecord record = this.dataSource.read(recNumber, this.readTimeoutUnit, this.readTimeoutUnits);
            if (record == null) 
                throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD);
            return new SimpleDatabankRecord(record);
        } catch (DatabankDataSourceException e) {
            if (e instanceof DataSourceIOException) 
                throw new DatabankException(DatabankException.ERR_FAILED_TO_FETCH, e);
            else if (e instanceof DataSourceInterruptedException)
                throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD, e);
            throw new DatabankException(DatabankException.ERR_UNKNOWN, "error getting databank record", e);
        } catch (OperationUnsupportedException e) {
            throw new DatabankException(DatabankException.ERR_OPERATION_NONSUPPORTED, e);            
        }
    }
    
    /**
     * Used by constructor to initialize based on settings.
     * @throws DatabankException
     */
    protected void initialize(DatabankContext context, String databankId, UsageMode usageMode, DatabankDataSource dataSource) throws DatabankException {
        // Size is only asked for when the source says it will not block. A failure leaves the
        // count unknown.
        if (dataSource.getCapabilities().contains(DatabankDataSource.Capability.SIZE_NON_BLOCKING)) {
            try {
                this.m_recordCount = dataSource.size();
                this.m_lastRecordBeforeRepeat = this.m_recordCount;                
            } catch (DatabankDataSourceException e) {
                this.m_recordCount = -1;
            }
        }
        
        // Without READ_AT, any range or start record in usageMode is ignored, and reading always
        // starts at 1.
        if (! dataSource.getCapabilities().contains(DatabankDataSource.Capability.READ_AT)) {
            m_startRecord = 1;        
            m_useRange = false;
            m_rangeMin = 1;
            if (m_recordCount != -1)
                m_rangeMax = m_recordCount;
            else
                m_rangeMax = Integer.MAX_VALUE;
            m_lastRecordBeforeRepeat = m_rangeMax;
        } else {
            m_useRange = usageMode.m_useRange;
            if (!m_useRange) {
                this.m_rangeMin = 1;
                if (m_recordCount != -1)
                    m_rangeMax = m_recordCount;
                else
                    m_rangeMax = Integer.MAX_VALUE;
                this.m_lastRecordBeforeRepeat = m_rangeMax;
                this.m_startRecord = usageMode.startRecord;
                assert this.m_startRecord > 0;
            } else {
                this.m_rangeMin = usageMode.m_rangeMin;
                assert m_rangeMin > 0;
                this.m_rangeMax = usageMode.m_rangeMax;
                // A maximum of -1 or Integer.MAX_VALUE means up to the record count, left open
                // while the count is unknown.
                if (m_rangeMax == -1 || m_rangeMax == Integer.MAX_VALUE)
                    m_rangeMax = m_recordCount == -1 ? Integer.MAX_VALUE : m_recordCount;
                this.m_startRecord = usageMode.startRecord;
                // Clamps the range to the records actually present. For example, a range of 1..100
                // over 40 records becomes 1..40.
                if (m_recordCount != -1 && m_rangeMax > m_recordCount)
                    m_rangeMax = m_recordCount;
                assert m_rangeMax >= m_rangeMin;
                assert m_startRecord >= m_rangeMin;
                assert m_startRecord <= m_rangeMax;
                this.m_useRange = true;
            }
            // The record before the start is the last one before repeating. For example, start 1
            // in range 1..10 gives 0, which is below the minimum, so 10 is used.
            m_lastRecordBeforeRepeat = m_startRecord - 1;
            if (m_lastRecordBeforeRepeat < m_rangeMin)
                m_lastRecordBeforeRepeat = m_rangeMax;
        }
        // The cursor begins at the start record. For non-indexed sources that is 1, which triggers
        // a reset on the first read.
        m_currentPosition = m_startRecord;
    }
    
    protected DatabankRecord processLastRecordReached() throws DatabankException {
        // check what to do if last record reached...
        switch (getRecordLoopingMode()) {
            case LOOP_FOREVER:
                // LOOP_FOREVER wraps to the beginning and returns that record.
                return getRecordAndResetPosition();
            case SAME_RECORD: {
                // SAME_RECORD repeats the record last returned. It is null if none was read yet.
                return m_previousRecord;
            }
            case STOP_USER:
                // STOP_USER throws once the stop point has been served. Before that it wraps, for
                // example from the range end back to its start.
                if (m_lastRecordReached)
                     throw new DatabankStopUserException();
                return getRecordAndResetPosition();
        }
        // Reached only for a looping mode that no case above handles.
        throw new DatabankException("Unknown error");
    }

}
