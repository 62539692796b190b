package oracle.oats.utilities;

import org.apache.log4j.Logger;

/**
 * Logs deployment messages on the log4j logger of this class.
 */
public class DeploymentLogger {

	private final Logger m_logger = Logger.getLogger(DeploymentLogger.class);

	public DeploymentLogger() {
	}

	public boolean isInfoEnabled() {
		return m_logger.isInfoEnabled();
	}

	/**
	 * The flag is passed by callers; this logger takes the message alone.
	 */
	public void info(String message, boolean flag) {
		m_logger.info(message);
	}
}
