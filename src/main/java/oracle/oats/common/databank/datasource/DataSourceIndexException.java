package oracle.oats.common.databank.datasource;

/**
 * A DataSourceIndexException is used internally when the number
 * of records in a data source exceeds {@link Integer#MAX_VALUE}. If thrown outside
 * of indexing, it should be handled the same as a
 * {@link DataSourceIOException}. 
 */
public class DataSourceIndexException extends DataSourceIOException {
    /** Serial version UID for serialization. */
    private static final long serialVersionUID = 1L;
    /** The message to use if none are specified in one of the constructors. */
    public static final String TOOMANY_RECORDS_EXCEPTION = "Too many records";

    /**
     * Calls {@link #DataSourceIndexException(String)} with
     * {@link #TOOMANY_RECORDS_EXCEPTION} as the message.
     */
    public DataSourceIndexException() {
        // Defaults the message to TOOMANY_RECORDS_EXCEPTION. As a DataSourceIOException, it
        // reaches handlers for I/O failures as well.
        this(TOOMANY_RECORDS_EXCEPTION);
    }

    /**
     * Constructs a {@link DataSourceIndexException} with the given message.
     *
     * @param s the message
     */
    public DataSourceIndexException(final String s) {
        super(s);
    }

    /**
     * Wraps the given Exception in a {@link DataSourceIndexException} with the given
     * message.
     *
     * @param s the message
     * @param t the Exception
     */
    public DataSourceIndexException(final String s, final Throwable t) {
        super(s, t);
    }

    /**
     * Wraps the given Throwable in a {@link DataSourceIndexException}.
     *
     * @param t the Throwable
     */
    public DataSourceIndexException(final Throwable t) {
        super(t);
    }

}
