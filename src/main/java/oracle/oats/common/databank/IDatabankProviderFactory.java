/*
 * Factory that creates providers from a usage mode and data source definition, and retrieves them
 * by name and virtual user id within a time limit.
 */
package oracle.oats.common.databank;

import java.util.concurrent.TimeUnit;

public interface IDatabankProviderFactory {
	
	
	IDatabankProvider getProvider(String name, int vuserId, TimeUnit timeUnit,
			long timeToWait) throws DatabankCreationException;

	void createProvider(String name, UsageMode usageMode, DataSourceDefinition connDef, int vuserId,
			TimeUnit timeUnit, long creationPatience) throws DatabankCreationException;
	
}
