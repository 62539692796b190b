/*
 * Unchecked base exception for failures reading a record field; callers need not declare it, and
 * the ordinal and type subclasses extend it.
 */
package oracle.oats.common.databank;

public class DatabankFieldException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DatabankFieldException() {
	}

	public DatabankFieldException(String message) {
		super(message);
	}

	public DatabankFieldException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabankFieldException(Throwable cause) {
		super(cause);
	}

}
