package oracle.oats.common.databank.datasource;

/**
 * Indicates that reading or writing the file or database behind a data source failed.
 */
public class DataSourceIOException extends DatabankDataSourceException {

    private static final long serialVersionUID = 1L;

    public DataSourceIOException(final String message) {
        super(message);
    }

    public DataSourceIOException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public DataSourceIOException(final Throwable cause) {
        super(cause);
    }

}
