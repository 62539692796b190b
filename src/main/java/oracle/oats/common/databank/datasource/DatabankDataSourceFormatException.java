package oracle.oats.common.databank.datasource;

/**
 * Exception that signals an invalid file format; for example, in CSV files
 * that do not have a header row.
 *
 */
public class DatabankDataSourceFormatException extends DatabankDataSourceException {
    private static final long serialVersionUID = 1L;

    /** The message to use when none is provided to the constructor. */
    public static final String INVALID_FORMAT = "Invalid csv file format.";

    /** Constructs an {@code FormatException} with {@link #INVALID_FORMAT} as its
     * error detail message.
     */
    public DatabankDataSourceFormatException() {
        super(INVALID_FORMAT);
    }

    /** Constructs an {@code FormatException} with {@link #INVALID_FORMAT} as its
     * error detail message and the line the error occurred at. A line number of 0
     * refers to the headers.
     *
     * @param lineNumber the number of the line
     */
    public DatabankDataSourceFormatException(final long lineNumber) {
        // Line 0 means the header row. Line 5 gives "Invalid csv file format. in record: 5".
        super((lineNumber == 0) ? (INVALID_FORMAT + " in headers") : (INVALID_FORMAT + " in record: " + lineNumber));
    }

    /** Constructs an {@code FormatException} with {@link #INVALID_FORMAT} as its
     * error detail message and the given cause. This is useful if there is an
     * incorrect record on an unknown line.
     *
     * @param cause the underlying exception
     */
    public DatabankDataSourceFormatException(final Throwable cause) {
        super(INVALID_FORMAT, cause);
    }

    /** Constructs an {@code FormatException} with {@link #INVALID_FORMAT} as its
     * error detail message, the line the error occurred at and the given cause.
     *
     * @param lineNumber the number of the line
     * @param cause the underlying exception
     */
    public DatabankDataSourceFormatException(final long lineNumber, final Throwable cause) {
        // Same message rule as the line-only constructor, with the given cause attached.
        super((lineNumber == 0) ? (INVALID_FORMAT + " in headers") : (INVALID_FORMAT + " in record: " + lineNumber), cause);
    }

    /** Returns a copy of the current exception instance, giving it the
     * provided lineNumber.
     *
     * @param lineNumber the number to use in the copied instance
     * @return the copied instance with {@code lineNumber}
     */
    public DatabankDataSourceFormatException setLineNumber(final long lineNumber) {
        // Returns a new instance and leaves this one unchanged. It keeps this instance's cause,
        // not this instance, and records its stack trace where setLineNumber is called. Callers
        // must throw the returned object.
        return new DatabankDataSourceFormatException(lineNumber, this.getCause());
    }
}
