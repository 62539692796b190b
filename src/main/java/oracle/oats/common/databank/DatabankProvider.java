/*
 * Disposable provider that iterates over String names and builds a DatabankContext for a given
 * script name.
 */
package oracle.oats.common.databank;

import oracle.oats.utilities.Disposable;

public interface DatabankProvider extends Iterable<String>, Disposable<DatabankException>{
	
	String getInstanceName();
	
	DatabankContext getDatabankContext(String scriptName) throws DatabankException;

}
