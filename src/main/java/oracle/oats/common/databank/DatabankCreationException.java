/*
 * Exceptions for databank creation failures. Constructors without a reason string use error code
 * ERR_FAILED_TO_INITIALIZE_DATABANK. The String-only constructor and both settings factories go
 * through DatabankException(String), so they carry code ERR_UNKNOWN and use the given text as
 * their message.
 */
package oracle.oats.common.databank;

public class DatabankCreationException extends DatabankException {

	private static final long serialVersionUID = 1L;

	/**
	 * Resource bundle keys; the factory methods below format them with the caller's context as the
	 * single message argument.
	 */
	public static final String INVALID_DATABANK_SETTINGS = "INVALID_DATABANK_SETTINGS";
	public static final String INVALID_DATABANK_SELECTION_SETTINGS = "INVALID_DATABANK_SELECTION_SETTINGS";

	/**
	 * Gets an instance of DatabankCreationException for timeout operations
	 * @param t the cause (which is saved for later retrieval by the getCause()
	 * method)
	 * @return an instance of DatabankCreationException
	 */
	public static DatabankCreationException getDatabankCreationExceptionTIMEOUT(Throwable t) {
		// Uses the (String, Throwable) constructor, so the exception carries code
		// ERR_FAILED_TO_INITIALIZE_DATABANK and t as its cause.
		return new DatabankCreationException("timeout", t);
	}

	public DatabankCreationException() {
		super(DatabankException.ERR_FAILED_TO_INITIALIZE_DATABANK);
	}

	public DatabankCreationException(String reason) {
		super(reason);
	}

	public DatabankCreationException(Throwable t) {
		super(DatabankException.ERR_FAILED_TO_INITIALIZE_DATABANK, t);
	}

	public DatabankCreationException(String reason, Throwable t) {
		super(DatabankException.ERR_FAILED_TO_INITIALIZE_DATABANK, reason, t);
	}

	/**
	 * The localized text is built first and then passed as the reason, so the resulting code is
	 * ERR_UNKNOWN rather than an initialization code.
	 */
	public static DatabankCreationException createInvalidDatabankSettingsException(String context) {
		return new DatabankCreationException(DatabankException.getLocalizedMessage(INVALID_DATABANK_SETTINGS,
				new String[] { context }));
	}

	public static DatabankCreationException createInvalidDatabankSelectionSettingsException(String context) {
		return new DatabankCreationException(DatabankException.getLocalizedMessage(INVALID_DATABANK_SELECTION_SETTINGS,
				new String[] { context }));
	}
}
