package oracle.oats.common.databank.datasource;

/**
 * A {@link DataSourceStateException} that should be thrown only when
 * a write operation is attempted during the {@link DatabankDataSource.State#READING READING} state.
 *
 */
public class DataSourceWritingException extends DataSourceStateException {
    /**
     * Unchecked through DataSourceStateException, which extends IllegalStateException, so methods
     * need no throws clause for it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default Constructor.
     */
    public DataSourceWritingException() {
    }

    /**
     * Instantiates message.
     *
     * @param message the detail message
     */
    public DataSourceWritingException(final String message) {
        super(message);
    }

    public DataSourceWritingException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public DataSourceWritingException(final Throwable cause) {
        super(cause);
    }
}
