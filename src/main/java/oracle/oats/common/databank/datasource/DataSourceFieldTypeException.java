package oracle.oats.common.databank.datasource;

/**
 * A DataSourceFieldTypeException is thrown when a field is set or get when there
 * is a mismatched type exception.
 *
 */
public class DataSourceFieldTypeException extends DataSourceFieldException {
    private static final long serialVersionUID = 1L;
    /**
     * Final, so every constructor assigns it. It is null except when built from a field type.
     */
    private final DatabankDataSourceMetadata.DatasourceFieldType fieldType;

    /** Constructs an {@code FieldTypeException} with {@code null} as its error detail
     * message.
     */
    public DataSourceFieldTypeException() {
        this.fieldType = null;
    }

    /**
     * Constructs an {@code FieldTypeException} with the given field type, using
     * the type as its error detail message.
     *
     * @param type the field type
     */
    public DataSourceFieldTypeException(final DatabankDataSourceMetadata.DatasourceFieldType type) {
        // The type's name becomes the message. A null type throws NullPointerException before the
        // field is set.
        super(type.toString());
        this.fieldType = type;
    }

    /** Constructs an {@code FieldTypeException} with the specified detail
    * message.
    *
    * @param message The detail message
    */
    public DataSourceFieldTypeException(final String message) {
        super(message);
        this.fieldType = null;
    }

    /** Constructs an {@code FieldTypeException} with the specified detail
    * message and cause.
    *
    * @param message The detail message
    * @param cause The cause
    */
    public DataSourceFieldTypeException(final String message, final Throwable cause) {
        super(message, cause);
        this.fieldType = null;
    }

    /** Constructs an {@code FieldTypeException} with the specified
    * cause.
    *
    * @param cause The cause
    */
    public DataSourceFieldTypeException(final Throwable cause) {
        super(cause);
        this.fieldType = null;
    }

    /**
     * Null unless the field type constructor was used.
     */
    public DatabankDataSourceMetadata.DatasourceFieldType getFieldType() {
        return this.fieldType;
    }

}
