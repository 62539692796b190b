package oracle.oats.common.databank;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public final class DatabankProviderFactory {

	private static final Logger logger = Logger.getLogger(DatabankProviderFactory.class);
	
	/**
	 * Keyed by configurator name. A concurrent map lets registration and lookup run on different
	 * threads without locking.
	 */
	private static final ConcurrentHashMap<String, DatabankProviderConfigurator> CONFIGURATORS;
	
	static {
		CONFIGURATORS = new ConcurrentHashMap<String, DatabankProviderConfigurator>();
	}

	/**
	 * Creates an instance of DatabankProviderFactory
	 */
	private DatabankProviderFactory(){};

	protected static void registerProviderConfigurator(DatabankProviderConfigurator providerConfigurator) {
		// putIfAbsent makes the duplicate check and the insert one atomic step. A second
		// configurator with the same name is rejected, and the first one stays registered.
		DatabankProviderConfigurator putIfAbsent = CONFIGURATORS.putIfAbsent(providerConfigurator.getName(),
				providerConfigurator);
		if (putIfAbsent != null) {
			throw new IllegalStateException("databank provider configurator '" + providerConfigurator.getName() + "' already exists");
		}	
		logger.info("Registered databank provider '" + providerConfigurator.getName() + "'");
	}

	protected static void unregisterProviderConfigurator(DatabankProviderConfigurator providerConfigurator) {
		// Two-argument remove deletes the entry only if it maps to an equal configurator, so a
		// different instance under the same name stays registered.
		if (!CONFIGURATORS.remove(providerConfigurator.getName(), providerConfigurator)) {
			throw new IllegalArgumentException("databank provider configurator '" + providerConfigurator.getName()
					+ "' is not registered with provided configurator");
		}
		logger.info("Unregistered databank provider '" + providerConfigurator.getName() + "'");
	}

	/**
	 * Gets an instance of DatabankProvider
	 * @param databankProviderName the registered databank provider name
	 * @param creationPatience the maximum time to wait for a data source
	 * creation
	 * @param timeUnit the timeout time unit
	 * @return an instance of DatabankProvider
	 * @throws DatabankException thrown if a databank fails to be provided
	 */
	public static DatabankProvider getProvider(String databankProviderName, TimeUnit timeUnit,
			long creationPatience, Object ... args) throws DatabankException {
		// An unknown name raises IllegalArgumentException, not DatabankException.
		DatabankProviderConfigurator configurator = CONFIGURATORS.get(databankProviderName);
		if(configurator != null){
			return configurator.getProvider(timeUnit, creationPatience, args);
		}else{
			throw new IllegalArgumentException("databank provider '" + databankProviderName + "' is not registered");
		}
	}

}
