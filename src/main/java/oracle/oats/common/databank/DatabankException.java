package oracle.oats.common.databank;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.oats.exception.AbstractAgentException;

/**
 * Databank error carrying an int code that indexes both ERR_DESCRIPTIONS (message keys) and
 * ERR_CODES (code names). The two arrays must stay in the same order as the ERR_* constants.
 */
public class DatabankException extends AbstractAgentException {
	private static final String RESOURCE_FILE = "oracle.oats.common.databank.ApplicationResources";

	/**
	 * The Java Agent component ID for NLS use in other Agent components
	 */
	public static final String COMPONENT_ID = "oracle.oats.javaAgent"; //$NON-NLS-1$

	public static final long serialVersionUID = 1L;

	/** Predefined error codes **/
	/**
	 * Unknown error
	 */
	public static final int ERR_UNKNOWN = 0;
	/**
	 * Each code is an index into ERR_DESCRIPTIONS and ERR_CODES. A new code must be appended to
	 * both arrays at the same position.
	 */
	public static final int ERR_NO_RECORDS_IN_DATABANK_FILE = 1;
	public static final int ERR_END_OF_FILE = 2;
	public static final int ERR_ALL_UNIQUE_RECORDS_USED = 3;
	public static final int ERR_FAILED_TO_FETCH = 4;
	public static final int ERR_DATABANK_NOT_INITIALIZED = 5;
	public static final int ERR_NO_DATABANK_INFORMATION_NEEDED = 6;
	public static final int ERR_DATA_ENDED = 7;
	public static final int ERR_BUFFER_SIZE_TOO_HIGH = 8;
	public static final int ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD = 9;
	public static final int ERR_WAITED_TOO_LONG_FOR_DATABANK_INIT = 10;
	public static final int ERR_NO_DATABANK_FETCHER = 11;
	public static final int ERR_FAILED_TO_INITIALIZE_DATABANK = 12;
	public static final int ERR_NO_SCRIPT = 13;
	public static final int ERR_NO_VARIABLES_FOUND = 14;
	public static final int ERR_NO_DATABANK_EXISTS = 15;
	public static final int ERR_NO_DATABANKS_CONFIGURED = 16;
	public static final int ERR_DATABANK_ALIAS_NOT_FOUND = 17;
	public static final int ERR_TOOMANY_RECORDS = 18;
	public static final int ERR_OPERATION_NONSUPPORTED = 19;

	/**
	 * Text descriptions of actual errors. Use the error code as index into this array
	 */
	private static final String[] ERR_DESCRIPTIONS = {
	"ja.exception.DatabankException.descriptions.0", //$NON-NLS-1$
			"ja.exception.DatabankException.descriptions.1", //$NON-NLS-1$
			"ja.exception.DatabankException.descriptions.2", //$NON-NLS-1$
			"ja.exception.DatabankException.descriptions.3", //$NON-NLS-1$
			"ja.exception.DatabankException.descriptions.4", //$NON-NLS-1$
			"ja.exception.DatabankException.descriptions.5", //$NON-NLS-1$
			"ja.exception.DatabankException.descriptions.6", //$NON-NLS-1$
			"ja.exception.DatabankException.descriptions.7", //$NON-NLS-1$
			"ja.exception.DatabankException.descriptions.8", //$NON-NLS-1$
			"ja.exception.DatabankException.descriptions.9", //$NON-NLS-1$
			"ja.exception.DatabankException.descriptions.10", //$NON-NLS-1$
			"ja.exception.DatabankException.nofetcher", //$NON-NLS-1$
			"ja.exception.DatabankException.initializefail", //$NON-NLS-1$
			"ja.exception.DatabankException.scriptnotfound", //$NON-NLS-1$
			"ja.exception.DatabankException.variablenotfound", //$NON-NLS-1$
			"ja.exception.DatabankException.nodatabankexist", //$NON-NLS-1$
			"ERR_NO_DATABANKS_CONFIGURED", //$NON-NLS-1$
			"ERR_DATABANK_ALIAS_NOT_FOUND", //$NON-NLS-1$
			"TOO_MANY_RECORDS", //$NON-NLS-1$
			"DATABANK_OPERATION_NONSUPPORTED" };

	/**
	 * Text error codes identifying actual errors. Use the error code as index into this array
	 */
	private static final String[] ERR_CODES = new String[] {
	"ERR_UNKNOWN", // non-NLS
			"ERR_NO_RECORDS_IN_DATABANK_FILE", // non-NLS
			"ERR_END_OF_FILE", // non-NLS
			"ERR_ALL_UNIQUE_RECORDS_USED", // non-NLS
			"ERR_FAILED_TO_FETCH", // non-NLS
			"ERR_DATABANK_NOT_INITIALIZED", // non-NLS
			"ERR_NO_DATABANK_INFORMATION_NEEDED", // non-NLS
			"ERR_DATA_ENDED", // non-NLS
			"ERR_BUFFER_SIZE_TOO_HIGH", // non-NLS
			"ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD", // non-NLS
			"ERR_WAITED_TOO_LONG_FOR_DATABANK_INIT", // non-NLS
			"ERR_NO_DATABANK_FETCHER", // non-NLS
			"ERR_FAILED_TO_INITIALIZE_DATABANK", // non-NLS
			"ERR_NO_SCRIPT", // non-NLS
			"ERR_NO_VARIABLES_FOUND", // non-NLS
			"ERR_NO_DATABANK_EXISTS", // non-NLS
			"ERR_NO_DATABANKS_CONFIGURED", // non-NLS
			"ERR_DATABANK_ALIAS_NOT_FOUND", // non-NLS
			"ERR_TOOMANY_RECORDS", // non-NLS
			"ERR_OPERATION_NONSUPPORTED" // non-NLS
	};

	/**
	 * Kept within 0 to ERR_DESCRIPTIONS.length - 1, because setExceptionCode maps anything else to
	 * ERR_UNKNOWN.
	 */
	private int m_code = ERR_UNKNOWN;

	/**
	 * Generic constructor
	 * @param reason exception reason
	 */
	public DatabankException(String reason) {
		// With ERR_UNKNOWN the message is the reason exactly as given, not a localized text.
		super(createMessage(ERR_UNKNOWN, reason, null, null), null, COMPONENT_ID,
				createErrorCodeStringKey(ERR_UNKNOWN));
		m_code = ERR_UNKNOWN;
	}

	/**
	 * Generic constructor
	 * @param code exception error code
	 */
	public DatabankException(int code) {
		super(createMessage(code, null, null, null), null, COMPONENT_ID, createErrorCodeStringKey(code));
		setExceptionCode(code);
	}

	/**
	 * Generic constructor
	 * @param code exception error code
	 * @param args the exception arguments
	 */
	public DatabankException(int code, Object[] args) {
		super(createMessage(code, null, args, null), null, COMPONENT_ID, createErrorCodeStringKey(code));
		setExceptionCode(code);
	}

	/**
	 * Generic constructor
	 * @param code exception error code
	 * @param t root cause exception
	 */
	public DatabankException(int code, Throwable t) {
		super(createMessage(code, null, null, t), t, COMPONENT_ID, createErrorCodeStringKey(code));
		setExceptionCode(code);
	}

	/**
	 * Generic constructor
	 * @param code exception error code
	 * @param reason exception reason
	 * @param t root cause exception
	 */
	public DatabankException(int code, String reason, Throwable t) {
		super(createMessage(code, reason, null, t), t, COMPONENT_ID, createErrorCodeStringKey(code));
		setExceptionCode(code);
	}

	/**
	 * Generic constructor
	 * @param code exception error code
	 * @param args exception arguments
	 * @param t root cause exception
	 */
	public DatabankException(int code, Object[] args, Throwable t) {
		super(createMessage(code, null, args, t), t, COMPONENT_ID, createErrorCodeStringKey(code));
		setExceptionCode(code);
	}

	/**
	 * Sets the exception error code
	 * @param code exception error code
	 */
	public void setExceptionCode(int code) {
		// For example, code 25 or -1 is stored as ERR_UNKNOWN (0).
		m_code = (((code < ERR_DESCRIPTIONS.length) && (code >= 0)) ? code : ERR_UNKNOWN);
	}

	/**
	 * Gets exception error code
	 * @return exception error code
	 */
	public int getExceptionCode() {
		return m_code;
	}

	/**
	 * For code 0 or an out-of-range code, the cause's localized message wins over the reason, and
	 * a null reason is returned as null. For codes 1 to 19, both reason and cause are ignored, and
	 * the localized description is formatted with msgVector.
	 */
	public static String createMessage(int code, String reason, Object[] msgVector, Throwable source) {
		if ((code >= ERR_DESCRIPTIONS.length) || (code <= 0)) {
			if (source != null) {
				return source.getLocalizedMessage();
			}
			return reason;
		}
		// MessageFormat needs an array. With an empty one, any {n} placeholders stay in the text
		// as written.
		if (null == msgVector) {
			msgVector = new Object[0];
		}
		return getLocalizedMessage(ERR_DESCRIPTIONS[code], msgVector);
	}

	/**
	 * Codes at or past the table length fall back to the ERR_UNKNOWN key; for example, 20 gives
	 * "ERR_UNKNOWN".
	 */
	private static String createErrorCodeStringKey(int code) {
		return (code < ERR_DESCRIPTIONS.length ? ERR_CODES[code] : ERR_CODES[ERR_UNKNOWN]);
	}
	
	/**
	 * Creates an instance of DatabankException for non configured databanks
	 * @param scriptName the script name
	 * @return an instance of DatabankException
	 */
	public static DatabankException createNoDatabanksConfiguredException(String scriptName) {
		// The script name is passed as argument 0 to the message pattern.
		return new DatabankException(ERR_NO_DATABANKS_CONFIGURED, new Object[] { scriptName });
	}

	/**
	 * Creates an instance of DatabankException for invalid databank alias
	 * @param dbAlias the databank alias
	 * @return an instance of DatabankException
	 */
	public static DatabankException createDatabanksAliasNotFoundException(String dbAlias) {
		return new DatabankException(ERR_DATABANK_ALIAS_NOT_FOUND, new Object[] { dbAlias });
	}

	/**
	 * Creates an instance of DatabankException for general databank failure
	 * @param scriptName the script name
	 * @param dbAlias the databank alias
	 * @param t the cause (which is saved for later retrieval by the getCause()
	 * method)
	 * @return an instance of DatabankException
	 */
	public static DatabankException createDatabankFailedToInitializeException(String scriptName, String dbAlias,
			Throwable t) {
		// The single argument is quoted as script and alias joined by a dot, for example
		// 'myScript.db1'.
		return new DatabankException(ERR_FAILED_TO_INITIALIZE_DATABANK, new Object[] { "'" + scriptName + "." + dbAlias
				+ "'" }, t);
	}

	/**
	 * Gets localized message
	 * @param key dictionary key
	 * @param args the message arguments
	 * @return a localized message
	 */
	public static String getLocalizedMessage(String key, Object[] args) {
		// Uses the JVM default locale at the moment of the call.
		return getLocalizedMessage(key, Locale.getDefault(), args);
	}

	/**
	 * Gets localized message
	 * @param key dictionary key
	 * @param locale the locale
	 * @param args the message arguments
	 * @return a localized message
	 */
	public static String getLocalizedMessage(String key, Locale locale, Object[] args) {
		// getBundle throws MissingResourceException when no bundle is found, and getString does
		// the same for an unknown key; neither is caught here. MessageFormat treats single quotes
		// as escapes, so a literal apostrophe in a message must be doubled.
		ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_FILE, locale);
		String message = rb.getString(key);
		return MessageFormat.format(message, args);
	}

}
