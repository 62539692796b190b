/*
 * Unchecked exception with only the standard message and cause constructors and no extra state.
 */
package oracle.oats.common.databank;

public class DatabankNotIndexedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DatabankNotIndexedException() {
	}

	public DatabankNotIndexedException(String message) {
		super(message);
	}

	public DatabankNotIndexedException(Throwable cause) {
		super(cause);
	}

	public DatabankNotIndexedException(String message, Throwable cause) {
		super(message, cause);
	}

}
