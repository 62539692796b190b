package oracle.oats.common.databank.datasource;

/**
 * Exception that signals an invalid field set or get operation on a data source
 * record; typically as a result of the data source type not matching the requested
 * field type.
 *
 */
public class DataSourceFieldException extends DatabankDataSourceException {
    /**
     * Fixed serial version, so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** Constructs an {@code FieldException} with {@code null} as its error detail
     * message.
     */
    public DataSourceFieldException() {
    }

    /** Constructs an {@code FieldException} with the specified detail
    * message.
    *
    * @param message The detail message
    */
    public DataSourceFieldException(final String message) {
        // Extends DatabankDataSourceException, so a field error is checked and caught by handlers
        // of general data source errors.
        super(message);
    }

    /** Constructs an {@code FieldException} with the specified detail
    * message and cause.
    *
    * @param message The detail message
    * @param cause The cause
    */
    public DataSourceFieldException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /** Constructs an {@code FieldException} with the specified
    * cause.
    *
    * @param cause The cause
    */
    public DataSourceFieldException(final Throwable cause) {
        super(cause);
    }
}
