/*
 * Latched container whose get reports every failure as DatabankException.
 */
package oracle.oats.common.databank;

import java.util.concurrent.TimeUnit;

import oracle.oats.concurrent.LatchedContainer;

public class LatchedDatabankContainer<O> extends LatchedContainer<O, DatabankException>{
	
	public O get(TimeUnit timeUnit, long creationPatience) throws DatabankException {
		try {
			return getInternal(timeUnit, creationPatience);
		} catch (DatabankException e) {
			// A DatabankException from getInternal is rethrown unchanged. Any other exception,
			// including unchecked ones, is wrapped with code ERR_WAITED_TOO_LONG_FOR_DATABANK_INIT
			// and kept as the cause.
			throw e;
		} catch (Exception e) {
			throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_INIT, e);
		}
	}
	
}
