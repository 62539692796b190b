/*
 * Named context that iterates over String names and gives access to databank session metadata and
 * sessions by databank name, both of which can throw DatabankException.
 */
package oracle.oats.common.databank;

public interface DatabankContext extends Iterable<String> {

	String getName();
	
	DatabankProvider getProvider();
	
	DatabankSessionMetadata getSessionMetadata(String databankName) throws DatabankException;
	
	DatabankSession getSession(String databankName) throws DatabankException;

}
