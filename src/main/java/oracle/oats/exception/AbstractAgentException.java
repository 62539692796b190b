package oracle.oats.exception;

/**
 * A checked agent error with the component that raised it and its error key.
 */
public abstract class AbstractAgentException extends Exception {

	private static final long serialVersionUID = 1L;

	protected final String m_componentId;
	protected final String m_errorKey;

	protected AbstractAgentException(String message, Throwable cause, String componentId, String errorKey) {
		super(message, cause);
		m_componentId = componentId;
		m_errorKey = errorKey;
	}
}
