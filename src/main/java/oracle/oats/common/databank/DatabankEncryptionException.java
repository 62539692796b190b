package oracle.oats.common.databank;

/**
 * Always carries code ERR_UNKNOWN, so callers can tell it apart only by type, not by
 * getExceptionCode.
 */
public class DatabankEncryptionException extends DatabankException {

	private static final long serialVersionUID = 1313469705580395126L;

	private static final String DATABANK_FAILED_TO_DECRYPT_EXCEPTION = "DATABANK_FAILED_TO_DECRYPT_EXCEPTION";
	private static final String DATABANK_ENCRYPTION_NOT_INITIALIZED_EXCEPTION = "DATABANK_ENCRYPTION_NOT_INITIALIZED_EXCEPTION";

	/**
	 * Creates an instance of DatabankEncryptionException
	 * @param reason the reason
	 */
	public DatabankEncryptionException(String reason) {
		super(reason);
	}

	/**
	 * Creates an instance of DatabankEncryptionException for not initialized
	 * encryption
	 * @return an instance of DatabankEncryptionException
	 */
	public static DatabankEncryptionException createDatabankEncryptionNotInitializedException() {
		// Both factories format a resource key with no arguments. The key must exist in the
		// bundle, or the lookup throws MissingResourceException.
		return new DatabankEncryptionException(DatabankException.getLocalizedMessage(
				DATABANK_ENCRYPTION_NOT_INITIALIZED_EXCEPTION, new String[] {}));
	}

	/**
	 * Creates an instance of DatabankEncryptionException for decryption failure
	 * @return an instance of DatabankEncryptionException
	 */
	public static DatabankEncryptionException createDatabankEncryptionFailedException() {
		return new DatabankEncryptionException(DatabankException.getLocalizedMessage(
				DATABANK_FAILED_TO_DECRYPT_EXCEPTION, new String[] {}));
	}

}
