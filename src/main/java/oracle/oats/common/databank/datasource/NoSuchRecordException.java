package oracle.oats.common.databank.datasource;

/**
 * Indicates that no appropriate record exists at the requested location from 
 * the data source.  Data source implementations throw this exception when a read 
 * operation is at a position that does not exist for the datasource.  
 * For example, if reading a datasource of 10 records to record 11, 
 * this exception would be thrown. 
 *
 * 
 */
public class NoSuchRecordException extends DatabankDataSourceException {
    private static final long serialVersionUID = 1L;
    
    /**
     * Tells a real position of 0 apart from no position at all.
     */
    private final boolean hasPosition;
    private final long position;

    /*
     * Constructs an {@code NoSuchRecordException} with no detail message.
     */
    public NoSuchRecordException() {
        super();
        this.hasPosition = false;
        // Placeholder only; hasPosition is false.
        this.position = 0;
    }

    /*
     * Constructs an {@code NoSuchRecordException} with a detail message and the position
     * that the error has occurred at.
     *
     * @param position the position that has thrown the exception
     */
    public NoSuchRecordException(long position) {
        // Position 11 gives the message "[position: 11]".
        super("[position: " + position + "]");
        this.hasPosition = true;
        this.position = position;
    }

    /*
     * Constructs an {@code NoSuchRecordException} with the specified detail
     * message.
     *
     * @param message The detail message
     */
    public NoSuchRecordException(final String message) {
        super(message);
        this.hasPosition = false;
        this.position = 0;
    }

    /*
     * Constructs an {@code NoSuchRecordException} with the specified detail
     * message and the position.
     *
     * @param message The detail message
     * @param position the position that has thrown the exception
     */
    public NoSuchRecordException(String message, long position) {
        // The message "past end" with position 11 gives "past end: [position: 11]".
        super(message + ": [position: " + position + "]");
        this.hasPosition = true;
        this.position = position;
    }

    /*
     * Constructs an {@code NoSuchRecordException} with the specified detail
     * message and cause.
     *
     * @param message The detail message
     * @param cause The cause
     */
    public NoSuchRecordException(final String message, final Throwable cause) {
        super(message, cause);
        this.hasPosition = false;
        this.position = 0;
    }

    /*
     * Constructs an {@code NoSuchRecordException} with the specified
     * cause.
     *
     * @param cause The cause
     */
    public NoSuchRecordException(final Throwable cause) {
        super(cause);
        this.hasPosition = false;
        this.position = 0;
    }
    
    /**
     * Returns the position of the exception.  If {@code hasPosition() == false},
     * the position should be assumed to be 0.
     * 
     * @return the position of the exception.
     * @see NoSuchRecordException#hasPosition()
     */
    public long getPosition() {
    	// Check hasPosition first, since 0 is returned both for position 0 and for no position.
    	return this.position;
    }
    
    /**
     * Returns whether or not the exception was thrown with a position value.
     * 
     * @return true if position is available, false otherwise.
     * @see NoSuchRecordException#getPosition()
     */
    public boolean hasPosition() {
    	return this.hasPosition;
    }
}
