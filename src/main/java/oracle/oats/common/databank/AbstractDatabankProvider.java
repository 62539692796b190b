package oracle.oats.common.databank;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.oats.collections.ReadOnlyIterator;

import org.apache.log4j.Logger;

/**
 * A skeletal implementation of the {@link DatabankProvider} interface for the thread-safe container used to track open contexts for a
 * specific provider instance. Subclasses should instantiate specific subclasses of {@link AbstractDatabankContext} according to the specific
 * needs of the underlying datasource being used as the provider and a session contained by the context.
 */
public abstract class AbstractDatabankProvider <T extends AbstractDatabankContext<? extends DatabankSession>> implements DatabankProvider {
    protected static final Logger logger = Logger.getLogger(AbstractDatabankProvider.class);
    
    /**
     * Maps each context name to its container. Lookups wait on the container with a timeout.
     */
    protected final ConcurrentHashMap<String, LatchedDatabankContainer<T>> contexts = new ConcurrentHashMap<String, LatchedDatabankContainer<T>>();
    protected final String instanceName;

    protected AbstractDatabankProvider(String instanceName) {
        this.instanceName = instanceName;
        if (logger.isDebugEnabled()) logger.debug(new StringBuilder("Creating databank provider instance '").append(instanceName).append("'").toString());
    }
    
   /**
    * Returns an iterator over the elements in this set of databank context names.
    *
    * The iterator does not support the <code>remove()</code> method.
    *
    * @return an iterator over the elements in this set
    */
    public Iterator<String> iterator() { return new ReadOnlyIterator<String>(this.contexts.keySet().iterator()); }
    
    /**
     * Returns the name of this provider instance.
     * @return the name of this provider instance.
     */
    public String getInstanceName() { return instanceName; }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public DatabankContext getDatabankContext(String name) throws DatabankException {
        LatchedDatabankContainer<T> contextContainer = this.contexts.get(name);
        // A name with no container fails at once and never waits.
        if (contextContainer == null) 
            throw DatabankException.createNoDatabanksConfiguredException(name);
        // Waits at most the default data source creation time for the context.
        return contextContainer.get(Constants.DEFAULT_TIME_UNIT, Constants.DEFAULT_DATASOURCE_CREATION_TIME);
    }
    
    /**
     * Close the provider instance and all open database sessions. 
     */
    public void close() throws DatabankException {
        // TimeUnit.toNanos caps Long.MAX_VALUE milliseconds at Long.MAX_VALUE nanoseconds, so
        // there is no practical deadline.
        close(TimeUnit.MILLISECONDS, Long.MAX_VALUE);
    }
    
    /**
     * Close this provider instance and all open database sessions using the specified timeout value. 
     * @param timeoutUnit the unit of measure. Cannot be null.
     * @param timeoutUnitCount the number of units.
     * @throws DatabankException
     */
    protected void close(TimeUnit timeoutUnit, long timeoutUnitCount) throws DatabankException {
        // One nanosecond budget is shared by all contexts.
        long timeoutNanos = timeoutUnit.toNanos(timeoutUnitCount);
        Iterator<Map.Entry<String, LatchedDatabankContainer<T>>> it = this.contexts.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, LatchedDatabankContainer<T>> entry = it.next();
            // Once the budget is spent, this throws and this context and the remaining ones stay
            // in the map.
            if (timeoutNanos <= 0l)
                throw new DatabankException(DatabankException.ERR_UNKNOWN, new TimeoutException());
            // The entry is removed before it is awaited, so lookups and iteration no longer see
            // it.
            it.remove();
            long startTime = System.nanoTime();
            try {
                entry.getValue().get(TimeUnit.NANOSECONDS, timeoutNanos).close();
            } catch (DatabankException de) {
                logger.error(new StringBuilder("Unable to close databank context ").append(entry.getKey()).toString(), de);
            }
            // For example, a 5 s budget with a context close of 2 s leaves 3 s for the rest.
            timeoutNanos = timeoutNanos - (System.nanoTime() - startTime);
        }
    }
}
