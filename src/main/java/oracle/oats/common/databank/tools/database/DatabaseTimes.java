package oracle.oats.common.databank.tools.database;

import java.util.concurrent.TimeUnit;

/**
 * Simple time tracker for the Databank data source creation lifecycle.
 *
 */
public class DatabaseTimes {

	private long m_timeout;				// in milliseconds
	private long m_startTime;			// since object construction
	private long m_connectionTime;		// since object construction
	private long m_queryStartTime;		// since object construction or query start
	private long m_queryTime;			// since query start
	private long m_processingStartTime;	// since object construction or processing start
	private long m_processingTime;		// since processing start
	
	/**
	 * Create a time tracker.
	 * @param timeUnit
	 * @param timeout
	 */
	public DatabaseTimes(final TimeUnit timeUnit, final long timeout) {
		// For example, SECONDS with 30 gives 30000.
		m_timeout = timeUnit.toMillis(timeout);
		m_startTime = System.currentTimeMillis();
		// The start times default to construction time, so a completion setter called without its
		// start setter measures from construction.
		m_queryStartTime = m_startTime;
		m_processingStartTime = m_startTime;
	}
	
	/**
	 * @return true if the data source creation timeout is reached.
	 */
	public boolean isTimeout() {
		long now = System.currentTimeMillis();
		// Strictly greater, so an elapsed time equal to the timeout does not count as a timeout.
		if ((now - m_startTime) > m_timeout) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return The time available from the current time before reaching timeout,
	 * in milliseconds.
	 */
	public long getRemainingTime() {
		long now = System.currentTimeMillis();
		// Goes negative once the timeout has passed. For example, a 1000 ms timeout with 1500 ms
		// elapsed gives -500.
		return m_timeout - (now - m_startTime);
	}
	
	/**
	 * @return the m_connectionTime
	 */
	public long getConnectionTime() {
		return m_connectionTime;
	}

	/**
	 * Set connection completion time.
	 */
	public void setConnectionTime() {
		this.m_connectionTime = System.currentTimeMillis() - m_startTime;
	}

	/**
	 * Set query start time.
	 */
	public void setQueryStartTime() {
		this.m_queryStartTime = System.currentTimeMillis();
	}

	/**
	 * @return the m_queryTime
	 */
	public long getQueryTime() {
		return m_queryTime;
	}

	/**
	 * Set query completion time.
	 */
	public void setQueryTime() {
		this.m_queryTime = System.currentTimeMillis() - m_queryStartTime;
	}

	/**
	 * Set processing start time.
	 */
	public void setProcessingStartTime() {
		this.m_processingStartTime = System.currentTimeMillis();
	}

	/**
	 * @return the m_processingTime
	 */
	public long getProcessingTime() {
		return m_processingTime;
	}

	/**
	 * Set processing completion time.
	 */
	public void setProcessingTime() {
		this.m_processingTime = System.currentTimeMillis() - m_processingStartTime;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Zero means the phase was not recorded, so it is left out. A phase that finished in under
		// 1 ms is also omitted.
		if (m_connectionTime != 0) {
			sb.append("Connection time: ").append(m_connectionTime).append(" ms. ");
		}
		if (m_queryTime != 0) {
			sb.append("Query time: ").append(m_queryTime).append(" ms. ");
		}
		if (m_processingTime != 0) {
			sb.append("Processing time: ").append(m_processingTime).append(" ms. ");
		}
		return sb.toString();
	}
}
