/*
 * Field exception that can record the offending ordinal. getOrdinal returns 0 unless the int
 * constructor was used.
 */
package oracle.oats.common.databank;

public class DatabankFieldOrdinalException extends DatabankFieldException {

	private static final long serialVersionUID = 1L;
	
	private int ordinal;

	public DatabankFieldOrdinalException() {
	}

	/**
	 * Builds the message from the ordinal, then stores the ordinal for getOrdinal.
	 */
	public DatabankFieldOrdinalException(int ordinal) {
		this("invalid ordinal " + ordinal);
		this.ordinal = ordinal;
	}

	public DatabankFieldOrdinalException(String message) {
		super(message);
	}

	public DatabankFieldOrdinalException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabankFieldOrdinalException(Throwable cause) {
		super(cause);
	}

	public int getOrdinal() {
		return ordinal;
	}

}
