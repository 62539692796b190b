package oracle.oats.common.databank.datasource;

/**
 * A {@link DataSourceStateException} that should be thrown only when
 * a read operation is attempted during the {@link DatabankDataSource.State#WRITING WRITING} state.
 *
 */
public class DataSourceReadingException extends DataSourceStateException {
    /**
     * Unchecked through DataSourceStateException, which extends IllegalStateException, so methods
     * need no throws clause for it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default Constructor.
     */
    public DataSourceReadingException() {
    }

    /**
     * Instantiates message.
     *
     * @param message the detail message
     */
    public DataSourceReadingException(final String message) {
        super(message);
    }

    public DataSourceReadingException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public DataSourceReadingException(final Throwable cause) {
        super(cause);
    }
}
