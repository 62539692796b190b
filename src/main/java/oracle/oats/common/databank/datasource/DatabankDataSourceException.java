package oracle.oats.common.databank.datasource;

import oracle.oats.common.databank.DatabankException;

/**
 * An exception that provides information on a data source error.
 * 
 * 
 * @internal
 */
public class DatabankDataSourceException extends Exception {

    private static final long serialVersionUID = 1L;

    /*
     * List of exception codes. The error text is looked up by resource key.
     */
    public static final int ERR_UNKNOWN = 0;
    /**
     * Codes are independent of the resource key text. The key passed alongside selects the
     * localized message.
     */
    public static final int ERR_CANNOTCONNECTTODATABASE = 1;
    public static final int ERR_CANNOTEXECUTEQUERY = 2;
    public static final int ERR_CONNECTIONTIMEOUT = 3;
    public static final int ERR_QUERYTIMEOUT = 4;
    public static final int ERR_PROCESSINGTIMEOUT = 5;

    /**
     * Stays 0, ERR_UNKNOWN, for every constructor that takes no code.
     */
    private int m_exceptionCode;

    /**
     * Constructs an <code>DatabankDataSourceException</code> with no detail message.
     */
    public DatabankDataSourceException() {
    }

    /**
     * Constructs an <code>DatabankDataSourceException</code> with the specified detail message.
     *
     * @param message
     *            The detail message.
     */
    public DatabankDataSourceException(final String message) {
        super(message);
    }

    /**
     * Constructs an <code>DatabankDataSourceException</code> with the specified detail message and
     * cause.
     *
     * @param message
     *            The detail message.
     * @param cause
     *            The original exception.
     */
    public DatabankDataSourceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs an <code>DatabankDataSourceException</code> with the specified exception code and
     * cause.
     *
     * @param code
     *            The exception code.
     * @param key
     *            The resource key.
     * @param cause
     *            The original exception.
     * @param args
     *            The resource arguments.
     */
    public DatabankDataSourceException(final int code, final String key, final Throwable cause, final Object... args) {
        // The message is resolved once, at construction, from the key and args, so later changes
        // to the args have no effect.
        super(DatabankException.getLocalizedMessage(key, args), cause);
        m_exceptionCode = code;
    }

    /**
     * Constructs an <code>DatabankDataSourceException</code> with the specified exception code.
     *
     * @param code
     *            The exception code.
     * @param key
     *            The resource key.
     * @param args
     *            The resource arguments.
     */
    public DatabankDataSourceException(final int code, final String key, final Object... args) {
        super(DatabankException.getLocalizedMessage(key, args));
        m_exceptionCode = code;
    }

    /**
     * Constructs an <code>DatabankDataSourceException</code> with the specified cause.
     *
     * @param cause
     *            The original exception.
     */
    public DatabankDataSourceException(final Throwable cause) {
        super(cause);
    }

    /**
     * Creates an exception that represents a database connection error as defined by an argument
     * error key.
     *
     * @param alias
     *            The alias for the database.
     * @param cause
     *            The original exception.
     * @return The exception.
     */
    public static DatabankDataSourceException createCannotConnectDatabase(final String alias, final Throwable cause) {
        // The array is passed as the varargs array itself, so the alias is the sole message
        // argument.
        return new DatabankDataSourceException(ERR_CANNOTCONNECTTODATABASE, "ERR_CANNOTCONNECTTODATABASE", cause,
                new Object[] { alias });
    }

    /**
     * Creates an exception that represents a query execution error as defined by an argument
     * error key.
     *
     * @param alias
     *            The alias for the database.
     * @param query
     *            The query that could not be executed.
     * @param cause
     *            The original exception.
     * @return The database data source exception.
     */
    public static DatabankDataSourceException createCannotExecuteQuery(final String alias, final String query,
            final Throwable cause) {
        // The alias and the query text are the two message arguments.
        return new DatabankDataSourceException(ERR_CANNOTEXECUTEQUERY, "ERR_CANNOTEXECUTEQUERY", cause,
                new Object[] { alias, query });
    }

    /**
     * Creates an exception that represents a database connection timeout as defined by an argument
     * error key.
     *
     * @param alias
     *            The alias for the database.
     * @param connectionTime
     *            The time taken to connect to the database.
     * @return The database data source exception.
     */
    public static DatabankDataSourceException createConnectionTimeout(final String alias, final long connectionTime) {
        // The third argument is a String, not a Throwable, so the constructor without a cause is
        // chosen. connectionTime is boxed into the args array.
        return new DatabankDataSourceException(ERR_CONNECTIONTIMEOUT, "ERR_CONNECTIONTIMEOUT", alias, connectionTime);
    }

    /**
     * Creates an exception that represents a database query timeout as defined by an argument error
     * key.
     *
     * @param alias
     *            The alias for the database.
     * @param connectionTime
     *            The time taken to connect to the database.
     * @param queryTime
     *            The time taken to query the database.
     * @return The database data source exception.
     */
    public static DatabankDataSourceException createQueryTimeout(final String alias, final long connectionTime,
            final long queryTime) {
        // Both times are boxed as message arguments after the alias.
        return new DatabankDataSourceException(ERR_QUERYTIMEOUT, "ERR_QUERYTIMEOUT", alias, connectionTime, queryTime);
    }

    /**
     * Creates an exception that represents a database processing timeout as defined by an argument
     * error key.
     *
     * @param alias
     *            The alias for the database.
     * @param connectionTime
     *            The time taken to connect to the database.
     * @param queryTime
     *            The time taken to query the database.
     * @param processingTime
     *            The time take to process the data returned from the database.
     * @return The database data source exception.
     */
    public static DatabankDataSourceException createProcessingTimeout(final String alias, final long connectionTime,
            final long queryTime, final long processingTime) {
        return new DatabankDataSourceException(ERR_PROCESSINGTIMEOUT, "ERR_PROCESSINGTIMEOUT", alias, connectionTime,
                queryTime, processingTime);
    }

    /**
     *
     * @return exception code
     */
    public int getExceptionCode() {
        // 0 unless a constructor taking a code was used. These values overlap with
        // OperationUnsupportedException codes, so read them together with the exception type.
        return m_exceptionCode;
    }

}
