package oracle.oats.common.databank;

/**
 * This is a helper class that is used to implement a timeout.
 * @hidden For Internal Use Only
 */
public class TimeoutObject
{
	Object m_object = null;
	boolean m_jobFinished = false;
	/**
	 * m_jobFinished is read and written only while holding this lock, which is separate from the
	 * monitor that set() uses.
	 */
	Object m_jobFinishedLock = new Object();
	
	public Object get()
	{
		return m_object;
	}
	
	public synchronized void set()
	{
		m_object = new Object();		
	}
		
	public void setJobFinished()
	{
		synchronized ( m_jobFinishedLock )
		{
			m_jobFinished = true;
		}
	}
	
	public boolean isJobFinished()
	{
		boolean ret = false;
		synchronized ( m_jobFinishedLock )
		{
			ret = m_jobFinished;
		}
		return ret;	
	}
}
