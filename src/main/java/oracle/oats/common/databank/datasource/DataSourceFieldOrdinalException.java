package oracle.oats.common.databank.datasource;

/**
 * Used when a field ordinal is outside the bounds of the metadata for a
 * data source.  This occurs on <i>any</i> index-based methods that call
 * methods on <tt>DatabankDataSourceRecord</tt> that use ordinals.
 *
 *
 */
public class DataSourceFieldOrdinalException extends DataSourceFieldException {
    private static final long serialVersionUID = 1L;
    /**
     * Not final. It stays 0 unless the ordinal constructor was used.
     */
    private int ordinal;

    /** Constructs an {@code FieldOrdinalException} with {@code null} as its error detail
     * message.
     */
    public DataSourceFieldOrdinalException() {
    }

    /** Constructs an {@code FieldOrdinalException} with a
    * specified ordinal.
    *
    * @param ordinal The index that threw the exception
    */
    public DataSourceFieldOrdinalException(final int ordinal) {
        // The message must be built first because this(...) has to be the first statement; the
        // ordinal is stored afterwards.
        this("invalid ordinal " + ordinal);
        this.ordinal = ordinal;
    }

    /** Constructs an {@code FieldOrdinalException} with the specified detail
    * message.
    *
    * @param message The detail message
    */
    public DataSourceFieldOrdinalException(final String message) {
        super(message);
    }

    /** Constructs an {@code FieldOrdinalException} with the specified detail
    * message and cause.
    *
    * @param message The detail message
    * @param cause The cause
    */
    public DataSourceFieldOrdinalException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /** Constructs an {@code FieldOrdinalException} with the specified
    * cause.
    *
    * @param cause The cause
    */
    public DataSourceFieldOrdinalException(final Throwable cause) {
        super(cause);
    }

    /**
     * Returns 0 when no ordinal was given, which cannot be told apart from an exception raised for
     * ordinal 0.
     */
    public int getOrdinal() {
        return this.ordinal;
    }
}
