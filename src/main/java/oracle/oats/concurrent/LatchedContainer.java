package oracle.oats.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds a value or a failure that another thread sets once; readers wait until one is set.
 *
 * @param <O> the value
 * @param <E> the failure
 */
public class LatchedContainer<O, E extends Exception> {

	private final CountDownLatch m_latch = new CountDownLatch(1);
	private volatile O m_value;
	private volatile E m_exception;

	public void set(O value) {
		m_value = value;
		m_latch.countDown();
	}

	public void setException(E exception) {
		m_exception = exception;
		m_latch.countDown();
	}

	/**
	 * Waits until a value or a failure is set; Long.MAX_VALUE nanoseconds or more wait without a
	 * deadline.
	 *
	 * @throws E the failure that was set
	 * @throws TimeoutException when nothing was set in time
	 */
	protected O getInternal(TimeUnit unit, long units) throws E, InterruptedException, TimeoutException {
		long nanos = unit.toNanos(units);
		if (nanos == Long.MAX_VALUE)
			m_latch.await();
		else if (!m_latch.await(nanos, TimeUnit.NANOSECONDS))
			throw new TimeoutException("nothing was set within " + units + " " + unit);
		if (m_exception != null)
			throw m_exception;
		return m_value;
	}
}
