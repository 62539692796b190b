package oracle.oats.common.databank.datasource;

/**
 * Thrown when a closed state was interrupted.
 * 
 */
public class ClosedInterruptedException extends DataSourceStateException {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Construct a new exception with {@code null} as its detail message.
	 */
	public ClosedInterruptedException() {
		// Adds no state of its own. Every constructor passes its arguments to
		// DataSourceStateException unchanged, so callers tell this case apart by type alone.
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message. The cause
	 * is not initialized, and may subsequently be initialized by a call to
	 * getCause().
	 * 
	 * @param message
	 *            The detail message. The detail message is saved for later
	 *            retrieval by the getMessage() method.
	 */
	public ClosedInterruptedException(String message) {
		// The message is the only detail carried; no cause is set here.
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the
	 *            getMessage() method).
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            getCause() method). (A null value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.)
	 */
	public ClosedInterruptedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new exception with the specified cause and a detail message
	 * of (cause==null ? null : cause.toString()) (which typically contains the
	 * class and detail message of cause).
	 * 
	 * @param cause
	 *            the cause.
	 */
	public ClosedInterruptedException(Throwable cause) {
		super(cause);
	}
}
