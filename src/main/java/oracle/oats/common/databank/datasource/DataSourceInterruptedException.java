package oracle.oats.common.databank.datasource;

/**
 * Indicates that a file based data source was interrupted while waiting
 * for a resource.
 */
public class DataSourceInterruptedException extends DatabankDataSourceException {

    /**
     * Not a subclass of InterruptedException. Code catching only InterruptedException will miss
     * this; it travels as a checked data source error. The TIMEOUT constants are meant as its
     * messages.
     */
    private static final long serialVersionUID = 1L;

    /** Used in the case where the index of records is being loaded. */
    public static final String TIMEOUT_INDEX_LOADING = "timeout while loading index from file";
    /** Used in the case where the file is being indexed. */
    public static final String TIMEOUT_INDEXING = "timeout while indexing file";
    /** Used in the case where the index is being randomized (shuffled). */
    public static final String TIMEOUT_SHUFFLING = "timeout while shuffling index";

    /**
     * Constructs an {@code DataSourceInterruptedException} with {@code null}
     * as its error detail message.
     */
    public DataSourceInterruptedException() {
        super();
    }

    /**
     * Constructs an {@code DataSourceInterruptedException} with the specified detail
     * message.
     *
     * @param message
     *            The detail message
     */
    public DataSourceInterruptedException(final String message) {
        super(message);
    }

    /**
     * Constructs an {@code DataSourceInterruptedException} with the specified detail
     * message and cause.
     *
     * @param message
     *            The detail message
     * @param cause
     *            The cause
     */
    public DataSourceInterruptedException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
