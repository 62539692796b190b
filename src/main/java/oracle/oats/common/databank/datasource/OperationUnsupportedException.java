package oracle.oats.common.databank.datasource;

import java.util.Arrays;
import java.util.Set;

import oracle.oats.common.databank.DatabankException;

/**
 * An OperationUnsupportedException is thrown when an operation is invoked that is
 * not supported by the implementation of the data source.
 *
 */
public class OperationUnsupportedException extends DataSourceStateException {
    /**
     * Unchecked through DataSourceStateException, unlike its checked sibling
     * DatabankDataSourceException.
     */
    private static final long serialVersionUID = 1L;

    /*
     * List of exception codes. The error text is looked up by resource key.
     */
    public static final int ERR_UNKNOWN = 0;
    /**
     * Separate code space: 1 here means sequential only, while 1 in DatabankDataSourceException
     * means a failed connection.
     */
    public static final int ERR_METHOD_ONLY_WHEN_SEQUENTIAL = 1;
    public static final int ERR_METHOD_ONLY_WHEN_INDEXED = 2;

    /**
     * Null unless a capability constructor was used.
     */
    private final DatabankDataSource.Capability[] capabilities;
    
    private int m_exceptionCode;

    /** Constructs an {@code OperationUnsupportedException} with {@code null} as its error detail
     * message.
     */
    public OperationUnsupportedException() {
        this.capabilities = null;
    }

    /** Constructs an {@code OperationUnsupportedException} for the given
    * unsupported capability.
    *
    * @param capability The unsupported capability
    */
    public OperationUnsupportedException(final DatabankDataSource.Capability capability) {
        // A null capability throws NullPointerException here.
        super(capability.toString());
        this.capabilities = new DatabankDataSource.Capability[] { capability };
    }

    /** Constructs an {@code OperationUnsupportedException} for the given
     * unsupported capabilities.
     *
     * @param caps The unsupported capabilities
     */
     public OperationUnsupportedException(final Set<DatabankDataSource.Capability> caps) {
         // The message lists the set as an array, for example "[READ, WRITE]", in the set's
         // iteration order.
         super(Arrays.toString(caps.toArray(new DatabankDataSource.Capability[]{})));
         // Copied into an array at construction, so later changes to caps are not seen.
         this.capabilities = caps.toArray(new DatabankDataSource.Capability[]{});
     }

    /** Constructs an {@code OperationUnsupportedException} with the specified detail
    * message.
    *
    * @param message The detail message
    */
    public OperationUnsupportedException(final String message) {
        super(message);
        this.capabilities = null;
    }

    /** Constructs an {@code OperationUnsupportedException} with the specified detail
    * message and cause.
    *
    * @param message The detail message
    * @param cause The cause
    */
    public OperationUnsupportedException(final String message, final Throwable cause) {
        super(message, cause);
        this.capabilities = null;
    }

    /** Constructs an {@code OperationUnsupportedException} with the specified
    * cause.
    *
    * @param cause The cause
    */
    public OperationUnsupportedException(final Throwable cause) {
        super(cause);
        this.capabilities = null;
    }

    /**
     * Constructs an <code>OperationUnsupportedException</code> with the error code and localized message.
     *
     * @param code
     *            The exception code.
     * @param key
     *            The resource key.
     * @param args
     *            The resource arguments.
     */
    public OperationUnsupportedException(final int code, final String key, final Object... args) {
        // Goes through the String constructor, so capabilities stays null.
        this(DatabankException.getLocalizedMessage(key, args));
        m_exceptionCode = code;
    }
    
    /**
     * Alias and function name are the message arguments, in that order.
     */
    public static OperationUnsupportedException createMethodOnlyWhenSequential(final String alias, final String function) {
        return new OperationUnsupportedException(ERR_METHOD_ONLY_WHEN_SEQUENTIAL, "ERR_METHOD_ONLY_WHEN_SEQUENTIAL", alias, function);
    }

    public static OperationUnsupportedException createMethodOnlyWhenIndexed(final String alias, final String function) {
        return new OperationUnsupportedException(ERR_METHOD_ONLY_WHEN_INDEXED, "ERR_METHOD_ONLY_WHEN_INDEXED", alias, function);
    }

    /**
     * Returns the stored array itself, or null when no capabilities were given.
     */
    public DatabankDataSource.Capability[] getCapabilities() {
        return this.capabilities;
    }

    /**
     *
     * @return exception code
     */
    public int getExceptionCode() {
        // 0, ERR_UNKNOWN, unless the code constructor or a create method was used.
        return m_exceptionCode;
    }
}
