/*
 * Base for named provider builders. Subclasses call registerProvider to publish themselves in
 * DatabankProviderFactory under getName(). A second registration under the same name throws
 * IllegalStateException.
 */
package oracle.oats.common.databank;

import java.util.concurrent.TimeUnit;

public abstract class DatabankProviderConfigurator {

	protected DatabankProviderConfigurator() {}

	public abstract String getName();

	public abstract DatabankProvider getProvider(TimeUnit timeUnit,
			long creationPatience, Object ... args) throws DatabankException;

	protected final void registerProvider() {
		DatabankProviderFactory.registerProviderConfigurator(this);
	}

	protected final void unregisterProvider() {
		DatabankProviderFactory.unregisterProviderConfigurator(this);
	}
}
