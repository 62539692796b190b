/*
 * Supplies the lifecycle and capability checks shared by databank data sources: subclasses do the
 * actual I/O through protected hook methods, and the final public methods decide whether a call
 * may reach them. Most public operations read the current State from an atomic reference once,
 * require READY (or, for metadata, CREATED or READY), and check that the capability set filled by
 * the subclass contains what the operation needs. They then delegate with the caller's timeout
 * unchanged. An InterruptedException escaping a hook closes the source and is reported as
 * ClosedInterruptedException. The state only moves forward: open takes CREATED to READY or, on
 * failure, to CLOSED, and close takes READY to CLOSED, running closeImpl under the state lock on
 * both closing paths.
 */
package oracle.oats.common.databank.datasource;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import oracle.oats.utilities.Disposable;

/**
 * A datasource abstraction.
 */
public abstract class DatabankDataSource implements Disposable<DatabankDataSourceException>
{
  /**
   * The capabilities of the datasource.
   */
  public static enum Capability
  {
    /**
     * Supports sequential reads (readNext, readPrev).
     */
    READ,

    /**
     * Only forward movement; readPrev and writePrev are unsupported.
     */
    FORWARD_ONLY,

    /**
     * Supports position.
     */
    INDEXED,

    /**
     * Supports reset.
     */
    RESETTABLE,

    /**
     * Supports append
     */
    APPEND,

    /**
     * Supports write, writeNext and writePrev.
     */
    WRITE,

    /**
     * Supports read by index, readFirst and readLast.
     */
    READ_AT,

    /**
     * Supports positional write by index.
     */
    WRITE_AT,

    /**
     * Multiple concurrent reads may be invoked.
     */
    CONCURRENT_READ,

    /**
     * Multiple concurrent writes may be invoked (from different threads).
     */
    CONCURRENT_WRITE,
    
    /**
     * Supports calculation of size.
     */
    SIZEABLE,
    
    /**
     * The datasource can calculate size without blocking; required together with SIZEABLE for
     * size().
     * 
     * Not used if SIZEABLE not asserted.
     */
    SIZE_NON_BLOCKING;
  }
  
  /**
   * Transitions run one way only: CREATED to READY when openImpl succeeds, CREATED to CLOSED when
   * open fails or is interrupted, and READY to CLOSED on close or on an interrupted operation.
   * Nothing in this class leaves CLOSED, so a closed source cannot be reopened.
   */
  public static enum State
  {
    /**
     * Created but not yet opened.
     */
    CREATED,

    /**
     * Open invoked and had success return.
     */
    READY,

    /**
     * Reached on close, or when open fails.
     */
    CLOSED
  }
  
  /**
   * Holds both capabilities that the untimed size() demands, and size() checks them together with
   * containsAll. It is wrapped as unmodifiable, so no subclass can alter the requirement through
   * this shared static set.
   */
  protected static final Set<Capability> SIZEABLE_NON_BLOCKING = Collections.unmodifiableSet(EnumSet.of(Capability.SIZEABLE,Capability.SIZE_NON_BLOCKING));
  
  
  /**
   * Static metadata for datasources that cannot provide it.
   */
  public static final DatabankDataSourceMetadata NO_METADATA = new DatabankDataSourceMetadata()
  {
    private static final long serialVersionUID = 1L;
    
    @Override
    public int getFieldCount()
    {
      // With no fields, every ordinal is out of range for the two lookups below.
      return 0;
    }
    
    @Override
    public String getFieldName(final int field)
      throws DataSourceFieldException
    {
      // With a count of 0 no index is valid, so any field number, including 0, is rejected.
      throw new DataSourceFieldOrdinalException();
    }
    
    @Override
    public DatasourceFieldType getFieldType(final int field)
      throws DataSourceFieldException
    {
      throw new DataSourceFieldOrdinalException();
    }
  };

  /**
   * Time unit used together with INFINITY_TIME_UNITS.
   */
  protected static final TimeUnit INFINITY_TIME_UNIT = TimeUnit.MILLISECONDS;

  /**
   * Timeout value meaning no limit.
   */
  protected static final long INFINITY_TIME_UNITS = Long.MAX_VALUE;

  /**
   * The state.
   */
  protected final AtomicReference<State> state = new AtomicReference<State>( State.CREATED );

  /**
   * The capabilities of the data source. This should be filled in by the child class in its
   * constructor.
   */
  protected final EnumSet<Capability> capabilities = EnumSet.noneOf( Capability.class );

  /**
   * The read-only capabilities.
   */
  private final Set<Capability> readOnlyCapabilities = Collections.unmodifiableSet( capabilities );

  /**
   * Guards open and close.
   */
  private final ReentrantLock stateLock = new ReentrantLock();

  /**
   * Does no setup itself. A subclass constructor runs after this class's field initializers, so
   * capabilities already exists as an empty set when the subclass adds to it, and the source
   * starts in CREATED.
   */
  public DatabankDataSource()
    throws DatabankDataSourceException
  {
    super();
  }

  /*
   * Public methods. An interrupt during an implementation call closes the data source.
   */

  /**
   * Requires READY state.
   * <p>
   * Requires APPEND capability.
   */
  public final boolean append( final DatabankDataSourceRecord record,
                               final TimeUnit timeoutUnits,
                               final long timeoutValue )
    throws DatabankDataSourceException
  {
    // Pattern shared by the gated operations: take one snapshot of the state, reject anything but
    // READY, check the capability, then delegate. No lock is taken here, so a close on another
    // thread can still take effect while the hook runs.
    try
    {
      // Reading the state once into a local means the switch and the exception report the same
      // value, even if another thread changes the state in between.
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          // The capability is checked only after the state, so a source in the wrong state reports
          // DataSourceStateException even when it also lacks APPEND.
          if ( !capabilities.contains( Capability.APPEND ) )
          {
            throw new OperationUnsupportedException();
          }
          return appendImpl( record, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      // close(true) moves READY to CLOSED and runs closeImpl, dropping a second interrupt from it,
      // so the caller receives ClosedInterruptedException rather than a state error. If another
      // thread has already closed the source, nothing more is done.
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires APPEND capability.
   */
  public final int append( final DatabankDataSourceRecord[] records,
                           final int offset,
                           final int len,
                           final TimeUnit timeoutUnits,
                           final long timeoutValue )
    throws DatabankDataSourceException
  {
    // Gated the same way as the single-record append; offset and len are passed to appendImpl as
    // given.
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.APPEND ) )
          {
            throw new OperationUnsupportedException();
          }
          return appendImpl( records, offset, len, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires SIZEABLE and SIZE_NON_BLOCKING capabilities.
   */
  public final int size()
    throws DatabankDataSourceException
  {
    // The untimed size needs no interrupt handling, because sizeImpl() declares no
    // InterruptedException.
    final State st = this.state.get();
    switch ( st )
    {
    case READY:
      // Both flags must be present. A source with SIZEABLE alone is refused here and has to use
      // the timed size overload, while SIZE_NON_BLOCKING without SIZEABLE is refused by both
      // overloads.
      if ( !capabilities.containsAll( SIZEABLE_NON_BLOCKING ) )
      {
        throw new OperationUnsupportedException();
      }
      
      return sizeImpl();
    default:
      throw new DataSourceStateException( st );
    }
  }

  /**
   * Closes a READY data source; closing an already closed one does nothing. Closing before open
   * throws.
   */
  public final void close()
    throws DatabankDataSourceException
  {
    // Public close does not ignore interrupts: if closeImpl is interrupted, the state is already
    // CLOSED and a DataSourceStateException is raised.
    close( false );
  }

  /**
   * Can be invoked in any state.
   * <p>
   * Requires no capability.
   */
  public final int getBulkSize()
  {
    // The result depends only on getBulkSizeImpl, which defaults to 1.
    switch ( this.state.get() )
    {
      default:
        return getBulkSizeImpl();
    }
  }

  /**
   * Can be invoked in any state. Returns a read-only view.
   * <p>
   * Requires no capability.
   */
  public final Set<Capability> getCapabilities()
  {
    // Returns the same unmodifiable view each time. Because it wraps the live set, later changes a
    // subclass makes to capabilities show through it.
    switch ( this.state.get() )
    {
      default:
        return readOnlyCapabilities;
    }
  }

  /**
   * Requires either CREATED or READY state.
   * 
   * @return The metadata.
   */
  public final DatabankDataSourceMetadata getMetadata()
    throws DatabankDataSourceException
  {
    final State st = this.state.get();
    switch ( st )
    {
      case CREATED:
      case READY:
        // CREATED is accepted too, so a caller can inspect metadata before open; a CLOSED source
        // is rejected.
        return getMetadataImpl();
      default:
        throw new DataSourceStateException( st );
    }
  }

  /**
   * Requires CREATED.
   */
  public final boolean open( final TimeUnit timeoutUnits,
                             final long timeoutValue )
    throws DatabankDataSourceException
  {
    // The lock is held across the whole open, including openImpl and any recovery close. Because
    // it is reentrant, close taking it again on this thread does not deadlock. A second concurrent
    // open waits here until the first has finished, then finds a state other than CREATED and is
    // rejected.
    this.stateLock.lock();

    try
    { // wrap impl to force this class to control state
      final State st = this.state.get();
      switch ( st )
      {
        case CREATED:
          // openImpl runs while the state is still CREATED, so the other public operations keep
          // rejecting calls until it has returned true and the state changes below.
          if ( openImpl( timeoutUnits, timeoutValue ) )
          {
            // The change to READY happens only after openImpl succeeds, so no caller can see READY
            // for a half-opened source.
            if ( !this.state.compareAndSet( State.CREATED, State.READY ) )
            {
              // While stateLock is held nothing else moves a CREATED source, since close refuses
              // one outside the open path. A failed exchange therefore means a broken invariant,
              // and it is raised as an unchecked Error.
              throw new Error( "concurrent open that cannot happen" );
            }
            return true;
          }
          else
          {
            // let close recover the state
            close( false, true );
          }
          // After the recovery close just above, the state is CLOSED and control falls through to
          // return false.
          break;
        default:
          // Opening a READY or CLOSED source is rejected; there is no reopen.
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      // The source is still CREATED, so the recovery close runs closeImpl for what openImpl had
      // done.
      close( true, true );
      throw new ClosedInterruptedException();
    }
    catch ( DatabankDataSourceException e )
    {
      // A failure from openImpl also runs the recovery close, so closeImpl can release what
      // openImpl set up, and then the original exception is rethrown unchanged.
      close( false, true );
      throw e;
    }
    finally
    {
      // Released on every path, and only after any recovery close has finished, so a waiting open
      // sees the final state.
      this.stateLock.unlock();
    }

    // Reached only when openImpl returned false; the source is CLOSED by now.
    return false;
  }

  /**
   * Requires READY state.
   * <p>
   * Requires INDEXED capability.
   */
  public final int position()
    throws DatabankDataSourceException
  {
    // Reading the position needs INDEXED; an interrupt closes the source, as in every other gated
    // operation.
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.INDEXED ) )
          {
            throw new OperationUnsupportedException();
          }
          return positionImpl();
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires INDEXED capability.
   */
  public final boolean position( final int position,
                                 final TimeUnit timeoutUnits,
                                 final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.INDEXED ) )
          {
            throw new OperationUnsupportedException();
          }
          // Moving to a position is gated by the same INDEXED flag as reading it.
          return positionImpl( position, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires READ_AT capability.
   */
  public final int read( final DatabankDataSourceRecord[] records,
                         final int offset,
                         final int len,
                         final int position,
                         final TimeUnit timeoutUnits,
                         final long timeoutValue )
    throws DatabankDataSourceException
  {
    // Argument checks come before the state check, so a bad range is reported as
    // IllegalArgumentException whatever the state. A null records array fails on records.length
    // with a NullPointerException.
    if ( offset < 0 )
    {
      throw new IllegalArgumentException( "invalid offset" );
    }
    if ( len < 0 )
    {
      throw new IllegalArgumentException( "invalid len" );
    }
    // The range covers offset up to, but not including, offset + len. With records.length 10 and
    // offset 8, len 2 gives 10 and passes, while len 3 gives 11 and is rejected. len 0 is
    // accepted.
    if ( offset + len > records.length )
    {
      throw new IllegalArgumentException( "offset and len greater than buffer length" );
    }
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.READ_AT ) )
          {
            throw new OperationUnsupportedException();
          }
          // position is not checked here; its range is left to readImpl.
          return readImpl( records, offset, len, position, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires READ_AT capability.
   */
  public final DatabankDataSourceRecord read( final int position,
                                              final TimeUnit timeoutUnits,
                                              final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.READ_AT ) )
          {
            throw new OperationUnsupportedException();
          }
          // Single-record positional read, gated by READ_AT rather than READ.
          return readImpl( position, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires READ capability.
   */
  public final int readNext( final DatabankDataSourceRecord[] records,
                             final int offset,
                             final int len,
                             final TimeUnit timeoutUnits,
                             final long timeoutValue )
    throws DatabankDataSourceException
  {
    // Uses the same range rules as the positional array read: offset and len must be non-negative
    // and offset + len at most records.length.
    if ( offset < 0 )
    {
      throw new IllegalArgumentException( "invalid offset" );
    }
    if ( len < 0 )
    {
      throw new IllegalArgumentException( "invalid len" );
    }
    if ( offset + len > records.length )
    {
      throw new IllegalArgumentException( "offset and len greater than buffer length" );
    }
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.READ ) )
          {
            throw new OperationUnsupportedException();
          }
          // Sequential reads need READ only; READ_AT is not required.
          return readNextImpl( records, offset, len, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires READ_AT capability.
   */
  public final DatabankDataSourceRecord readFirst( final TimeUnit timeoutUnits,
                                                   final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.READ_AT ) )
          {
            throw new OperationUnsupportedException();
          }
          // readFirst and readLast share the READ_AT gate with positional reads, not the READ
          // gate.
          return readFirstImpl( timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires READ_AT capability.
   */
  public final DatabankDataSourceRecord readLast( final TimeUnit timeoutUnits,
                                                  final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.READ_AT ) )
          {
            throw new OperationUnsupportedException();
          }
          return readLastImpl( timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires READ capability.
   */
  public final DatabankDataSourceRecord readNext( final TimeUnit timeoutUnits,
                                                  final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.READ ) )
          {
            throw new OperationUnsupportedException();
          }
          // Single-record form of readNext, behind the same READ gate.
          return readNextImpl( timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }
  
  /**
   * Requires READY state.
   * <p>
   * Requires READ capability and no FORWARD_ONLY capability.
   */
  public final int readPrev( final DatabankDataSourceRecord[] records,
                             final int offset,
                             final int len,
                             final TimeUnit timeoutUnits,
                             final long timeoutValue )
    throws DatabankDataSourceException
  {
    // The range is checked, as in readNext, before any capability is looked at.
    if ( offset < 0 )
    {
      throw new IllegalArgumentException( "invalid offset" );
    }
    if ( len < 0 )
    {
      throw new IllegalArgumentException( "invalid len" );
    }
    if ( offset + len > records.length )
    {
      throw new IllegalArgumentException( "offset and len greater than buffer length" );
    }
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.READ ) )
          {
            throw new OperationUnsupportedException();
          }
          // A FORWARD_ONLY source is refused even when it has READ. Both checks raise the same
          // exception, so the caller cannot tell which flag failed.
          if (capabilities.contains( Capability.FORWARD_ONLY ))
          {
            throw new OperationUnsupportedException();
          }
          return readPrevImpl( records, offset, len, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY.
   * <p>
   * Requires READ capability and no FORWARD_ONLY capability.
   */
  public final DatabankDataSourceRecord readPrev( final TimeUnit timeoutUnits, final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.READ ) )
          {
            throw new OperationUnsupportedException();
          }
          // Same two-flag rule as the array form of readPrev.
          if (capabilities.contains( Capability.FORWARD_ONLY ))
          {
            throw new OperationUnsupportedException();
          }
          return readPrevImpl( timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }
  
  /**
   * Requires READY state.
   * <p>
   * Requires RESETTABLE capability.
   */
  public final boolean reset( final TimeUnit timeoutUnits, final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.RESETTABLE ) )
          {
            throw new OperationUnsupportedException();
          }
          // resetImpl runs only when RESETTABLE is present, and its boolean result is returned
          // unchanged.
          return resetImpl( timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }
  
  /**
   * Requires READY state.
   * <p>
   * Requires SIZEABLE capability.
   */
  public final int size( final TimeUnit timeoutUnits,
                         final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.SIZEABLE ) )
          {
            throw new OperationUnsupportedException();
          }
          // Unlike size(), only SIZEABLE is required here. This call takes a timeout and can be
          // interrupted, which closes the source.
          return sizeImpl( timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }

    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }
  
  /**
   * Requires READY state.
   * <p>
   * Requires WRITE capability.
   */
  public final boolean write( final DatabankDataSourceRecord record,
                              final int position,
                              final TimeUnit timeoutUnits,
                              final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.WRITE ) )
          {
            throw new OperationUnsupportedException();
          }
          // The positional single write is gated by WRITE, not WRITE_AT.
          return writeImpl( record, position, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires WRITE capability.
   */
  public final int write( final DatabankDataSourceRecord[] records,
                          final int offset,
                          final int len,
                          final int position,
                          final TimeUnit timeoutUnits,
                          final long timeoutValue )
    throws DatabankDataSourceException
  {
    // Range checks match the read methods; position is passed on to writeImpl unchecked.
    if ( offset < 0 )
    {
      throw new IllegalArgumentException( "invalid offset" );
    }
    if ( len < 0 )
    {
      throw new IllegalArgumentException( "invalid len" );
    }
    if ( offset + len > records.length )
    {
      throw new IllegalArgumentException( "offset and len greater than buffer length" );
    }
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.WRITE ) )
          {
            throw new OperationUnsupportedException();
          }
          return writeImpl( records, offset, len, position, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires WRITE capability.
   */
  public final boolean writeNext( final DatabankDataSourceRecord record,
                                  final TimeUnit timeoutUnits,
                                  final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.WRITE ) )
          {
            throw new OperationUnsupportedException();
          }
          // writeNext shares the WRITE gate with the positional writes.
          return writeNextImpl( record, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires WRITE capability.
   */
  public final int writeNext( final DatabankDataSourceRecord[] records,
                              final int offset,
                              final int len,
                              final TimeUnit timeoutUnits,
                              final long timeoutValue )
    throws DatabankDataSourceException
  {
    // Same offset and len rules as the other array operations, checked before state and
    // capability.
    if ( offset < 0 )
    {
      throw new IllegalArgumentException( "invalid offset" );
    }
    if ( len < 0 )
    {
      throw new IllegalArgumentException( "invalid len" );
    }
    if ( offset + len > records.length )
    {
      throw new IllegalArgumentException( "offset and len greater than buffer length" );
    }
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.WRITE ) )
          {
            throw new OperationUnsupportedException();
          }
          return writeNextImpl( records, offset, len, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires WRITE capability and no FORWARD_ONLY capability.
   */
  public final boolean writePrev( final DatabankDataSourceRecord record,
                                  final TimeUnit timeoutUnits,
                                  final long timeoutValue )
    throws DatabankDataSourceException
  {
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          // Combined form of the two readPrev checks: lacking WRITE or having FORWARD_ONLY both
          // refuse the call.
          if ( !capabilities.contains( Capability.WRITE )
               || capabilities.contains( Capability.FORWARD_ONLY ) )
          {
            throw new OperationUnsupportedException();
          }
          return writePrevImpl( record, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Requires READY state.
   * <p>
   * Requires WRITE capability and no FORWARD_ONLY capability.
   */
  public final int writePrev( final DatabankDataSourceRecord[] records,
                              final int offset,
                              final int len,
                              final TimeUnit timeoutUnits,
                              final long timeoutValue )
    throws DatabankDataSourceException
  {
    // The range is checked before state and capabilities, as in the other array methods.
    if ( offset < 0 )
    {
      throw new IllegalArgumentException( "invalid offset" );
    }
    if ( len < 0 )
    {
      throw new IllegalArgumentException( "invalid len" );
    }
    if ( offset + len > records.length )
    {
      throw new IllegalArgumentException( "offset and len greater than buffer length" );
    }
    try
    {
      final State st = this.state.get();
      switch ( st )
      {
        case READY:
          if ( !capabilities.contains( Capability.WRITE )
               || capabilities.contains( Capability.FORWARD_ONLY ) )
          {
            throw new OperationUnsupportedException();
          }
          return writePrevImpl( records, offset, len, timeoutUnits, timeoutValue );
        default:
          throw new DataSourceStateException( st );
      }
    }
    catch ( InterruptedException e )
    {
      close( true );
      throw new ClosedInterruptedException();
    }
  }

  /**
   * Internal close method is like public close but it can ignore interrupt exception.
   * 
   * @param ignoreInterrupt
   *          Ignore interrupt if its thrown from graceful close.
   */
  private final void close( final boolean ignoreInterrupt )
    throws DatabankDataSourceException
  {
    // Runs the normal close path, which acts only on a READY source.
    close( ignoreInterrupt, false );
  }

  /**
   * Method to allow opening fail.
   * 
   * @param ignoreInterrupt
   *          Ignore interrupt if its thrown from graceful close.
   * @param whileOpening
   *          Indicate that opening is happening so close is needed to recover.
   */
  private final void close( final boolean ignoreInterrupt, final boolean whileOpening )
    throws DatabankDataSourceException
  {
    // During open the source is still CREATED, which the normal path would refuse, so it is forced
    // straight to CLOSED. This also stops any later public call from reaching the hooks.
    if ( whileOpening )
    {
      this.state.set( State.CLOSED );
    }

    // The compare-and-set lets only one of several concurrent closers move READY to CLOSED and run
    // closeImpl. A losing closer finds CLOSED and returns at once, possibly before closeImpl has
    // finished on the winning thread.
    if ( !whileOpening && !this.state.compareAndSet( State.READY, State.CLOSED ) )
    {
      final State st = this.state.get();
      // Only CREATED is an error here; for an already CLOSED source, a repeated close is a no-op.
      if ( st == State.CREATED )
      {
        throw new DataSourceStateException( st ); // disposing before open is not supported.
      }
    }
    else
    { // also used when opening fails
      // When this is called from open, the current thread already holds stateLock, and the
      // reentrant lock only raises its hold count.
      this.stateLock.lock();

      try
      {
        // No time limit applies: Long.MAX_VALUE milliseconds is passed, so closeImpl may wait as
        // long as it needs.
        closeImpl( INFINITY_TIME_UNIT, INFINITY_TIME_UNITS );
      }
      catch ( InterruptedException e )
      {
        // The state is already CLOSED either way. The flag only chooses between reporting the
        // interrupt as a DataSourceStateException and dropping it; the interrupt paths drop it so
        // they can throw ClosedInterruptedException instead.
        if ( !ignoreInterrupt )
        {
          throw new DataSourceStateException( "interrupted while closing", e );
        }
      }
      finally
      {
        this.stateLock.unlock();
      }
    }
  }

  /*
   * Protected implementation methods.
   */

  protected abstract boolean appendImpl( DatabankDataSourceRecord record,
                                         TimeUnit timeoutUnits,
                                         long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Called only by the array append, after the READY and APPEND checks have passed.
   */
  protected abstract int appendImpl( DatabankDataSourceRecord[] records,
                                     int offset,
                                     int len,
                                     TimeUnit timeoutUnits,
                                     long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Called with stateLock held and an unlimited timeout. It runs either for a source just moved
   * from READY to CLOSED, or to recover a failed or interrupted open, in which case openImpl may
   * have done only part of its work. The state is already CLOSED when it runs.
   */
  protected abstract void closeImpl( TimeUnit timeoutUnits,
                                     long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;
  
  /**
   * The bulk size the data source prefers.
   * 
   * @return 1 by default.
   */
  protected int getBulkSizeImpl()
  {
    // Subclasses that handle several records per call can override this; the value is returned in
    // any state.
    return 1;
  }


  /**
   * Called in CREATED or READY state.
   * 
   * @return The metadata of the data source.
   */
  protected abstract DatabankDataSourceMetadata getMetadataImpl()
    throws DatabankDataSourceException;

  /**
   * Runs with stateLock held and the state still CREATED. Returning false or throwing leads to
   * closeImpl and CLOSED, and an InterruptedException is turned into ClosedInterruptedException
   * for the caller.
   */
  protected abstract boolean openImpl( TimeUnit timeoutUnits,
                                       long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Called by position() once READY and INDEXED are confirmed; an InterruptedException thrown here
   * closes the source.
   */
  protected abstract int positionImpl()
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Timed move used by position(int, ...), behind the same gate as the no-argument form.
   */
  protected abstract boolean positionImpl( int position,
                                           TimeUnit timeoutUnits,
                                           long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Reached from readFirst only after READY and READ_AT are confirmed.
   */
  protected abstract DatabankDataSourceRecord readFirstImpl( TimeUnit timeoutUnits,
                                                             long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Reached from readLast only after READY and READ_AT are confirmed.
   */
  protected abstract DatabankDataSourceRecord readLastImpl( TimeUnit timeoutUnits,
                                                            long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Receives an offset and len already checked against records.length; position arrives unchecked.
   */
  protected abstract int readImpl( DatabankDataSourceRecord[] records,
                                   int offset,
                                   int len,
                                   int position,
                                   TimeUnit timeoutUnits,
                                   long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Single-record positional read behind the READ_AT gate; position arrives unchecked.
   */
  protected abstract DatabankDataSourceRecord readImpl( int position,
                                                        TimeUnit timeoutUnits,
                                                        long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Offset and len are already validated, and this is called only when READ is present.
   */
  protected abstract int readNextImpl( DatabankDataSourceRecord[] records,
                                       int offset,
                                       int len,
                                       TimeUnit timeoutUnits,
                                       long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Single-record sequential read, called only when READ is present.
   */
  protected abstract DatabankDataSourceRecord readNextImpl( TimeUnit timeoutUnits,
                                                            long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;
  
  /**
   * Called only when READ is present and FORWARD_ONLY is absent, so a forward-only subclass never
   * receives this call through the public methods.
   */
  protected abstract int readPrevImpl( DatabankDataSourceRecord[] records,
                                       int offset,
                                       int len,
                                       TimeUnit timeoutUnits,
                                       long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Behind the same READ and not-FORWARD_ONLY gate as the array form.
   */
  protected abstract DatabankDataSourceRecord readPrevImpl( TimeUnit timeoutUnits,
                                                            long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;
  
  /**
   * Reached only when RESETTABLE is set.
   */
  protected abstract boolean resetImpl( TimeUnit timeoutUnits,
                                        long timeoutValue)
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Called only when both SIZEABLE and SIZE_NON_BLOCKING are set. It takes no timeout and cannot
   * report an interrupt.
   */
  protected abstract int sizeImpl()
    throws DatabankDataSourceException;
  
  /**
   * Timed size, reached with SIZEABLE alone.
   */
  protected abstract int sizeImpl( TimeUnit timeoutUnits,
                                   long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Positional single write behind the WRITE gate; position arrives unchecked.
   */
  protected abstract boolean writeImpl( DatabankDataSourceRecord record,
                                        int position,
                                        TimeUnit timeoutUnits,
                                        long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Offset and len are already validated against records.length; position is not.
   */
  protected abstract int writeImpl( DatabankDataSourceRecord[] records,
                                    int offset,
                                    int len,
                                    int position,
                                    TimeUnit timeoutUnits,
                                    long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Reached only when WRITE is set.
   */
  protected abstract boolean writeNextImpl( DatabankDataSourceRecord record,
                                            TimeUnit timeoutUnits,
                                            long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Offset and len are already validated, and this is called only when WRITE is set.
   */
  protected abstract int writeNextImpl( DatabankDataSourceRecord[] records,
                                        int offset,
                                        int len,
                                        TimeUnit timeoutUnits,
                                        long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;
  
  /**
   * Called only when WRITE is set and FORWARD_ONLY is not.
   */
  protected abstract boolean writePrevImpl( DatabankDataSourceRecord record,
                                            TimeUnit timeoutUnits,
                                            long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;

  /**
   * Array form behind the same gate; offset and len are already validated.
   */
  protected abstract int writePrevImpl( DatabankDataSourceRecord[] records,
                                        int offset,
                                        int len,
                                        TimeUnit timeoutUnits,
                                        long timeoutValue )
    throws DatabankDataSourceException, InterruptedException;  
}
