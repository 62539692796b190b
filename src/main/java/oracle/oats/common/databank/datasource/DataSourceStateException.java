package oracle.oats.common.databank.datasource;

/**
 * A DataSourceStateException is thrown when an Operation that is not valid for the
 * the current data source state is invoked.
 *
 */
public class DataSourceStateException extends IllegalStateException {
    private static final long serialVersionUID = 1L;
    /**
     * Final. It is null except when built from a state, so getState may return null.
     */
    private final DatabankDataSource.State state;

    /** Constructs an {@code StateException} with {@code null} as its error detail
     * message.
     */
    public DataSourceStateException() {
        this.state = null;
    }

    /**
     * Constructs an {@code StateException} with the given state, using the state
     * as its error detail message.
     *
     * @param state the state of the data source
     */
    public DataSourceStateException(final DatabankDataSource.State state) {
        // The state's name becomes the message. A null state throws NullPointerException here.
        super(state.toString());
        this.state = state;
    }

    /** Constructs an {@code StateException} with the specified detail
    * message.
    *
    * @param message The detail message
    */
    public DataSourceStateException(final String message) {
        super(message);
        this.state = null;
    }

    /** Constructs an {@code StateException} with the specified detail
    * message and cause.
    *
    * @param message The detail message
    * @param cause The cause
    */
    public DataSourceStateException(final String message, final Throwable cause) {
        super(message, cause);
        this.state = null;
    }

    /** Constructs an {@code StateException} with the specified
    * cause.
    *
    * @param cause The cause
    */
    public DataSourceStateException(final Throwable cause) {
        super(cause);
        this.state = null;
    }

    /**
     * Null unless the state constructor was used.
     */
    public DatabankDataSource.State getState() {
        return this.state;
    }

}
