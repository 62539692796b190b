package oracle.oats.common.databank;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.oats.collections.ReadOnlyIterator;

import org.apache.log4j.Logger;

/**
 * A skeletal implementation of the {@link DatabankContext} interface for the thread-safe container used to track open sessions for a
 * specific context in a provider instance. Subclasses should instantiate specific subclasses of {@link AbstractDatabankSession}
 * according to the particular needs of the databank that is the "session".
 */
public abstract class AbstractDatabankContext<T extends AbstractDatabankSession> implements DatabankContext {
    protected static final Logger logger = Logger.getLogger(AbstractDatabankContext.class);

    /**
     * Maps each session alias to its container. A lookup hands the container a timeout, so it can
     * wait for a session that is still being set up.
     */
    protected final ConcurrentHashMap<String, LatchedDatabankContainer<T>> contextSessions = new ConcurrentHashMap<String, LatchedDatabankContainer<T>>();
    protected final String contextName;
    protected final DatabankProvider provider;

    protected AbstractDatabankContext(String contextName, DatabankProvider provider) {
        this.contextName = contextName;
        this.provider = provider;
        if (logger.isDebugEnabled()) logger.debug(new StringBuilder("Creating databank context '").append(contextName).append("' for provider instance '").append(provider.getInstanceName()).append("'").toString());
    }
    
    /**
     * Returns the session associated with the specified alias.
     * @param alias The name of the databank session (alias is used naming of the session as in: databank-context:alias).
     * @return the session associated with the specified alias.
     * @throws DatabankException when the session associated with the specified alias could not be retrieved.
     */
    @SuppressWarnings("unchecked")
    public DatabankSession getSession(String alias) throws DatabankException {
        // An unknown alias fails at once and never waits.
        LatchedDatabankContainer<T> sessionContainer = contextSessions.get(alias);
        if (sessionContainer == null)
            throw DatabankException.createDatabanksAliasNotFoundException(alias);
        // Waits at most the default data source creation time for the session.
        return sessionContainer.get(Constants.DEFAULT_TIME_UNIT, Constants.DEFAULT_DATASOURCE_CREATION_TIME);
    }

    /**
     * Returns the session metadata associated with the specified alias.
     * @param alias the name of the databank session.
     * @return the session metadata associated with the specified alias.
     * @throws DatabankException when no session is associated with the specified alias or it could not be retrieved.
     */
    @SuppressWarnings("unchecked")
    public DatabankSessionMetadata getSessionMetadata(String alias) throws DatabankException {
        LatchedDatabankContainer<T> sessionContainer = contextSessions.get(alias);
        if (sessionContainer == null)
            throw DatabankException.createDatabanksAliasNotFoundException(alias);
        // The same container serves metadata, because every session type T also implements
        // DatabankSessionMetadata.
        return sessionContainer.get(Constants.DEFAULT_TIME_UNIT, Constants.DEFAULT_DATASOURCE_CREATION_TIME);
    }

    /**
     * Returns an iterator over the elements in this set of databank context session names.
     *
     * The iterator does not support the <code>remove()</code> method.
     *
     * @return an iterator over the elements in this set
     */
    public Iterator<String> iterator() { return new ReadOnlyIterator<String>(this.contextSessions.keySet().iterator()); }
    
    /**
     * Close this database context and all open database sessions.
     * @throws DatabankException 
     */
    protected void close() throws DatabankException {
        // TimeUnit.toNanos caps an overflowing value at Long.MAX_VALUE, so this close has no
        // practical deadline.
        close(Constants.DEFAULT_TIME_UNIT, Long.MAX_VALUE);
    }
    
    /**
     * Close this database context and all open database sessions.
     * @param timeoutUnit the unit of measure. Cannot be null.
     * @param timeoutUnits the number of units.
     * @throws DatabankException
     */
    protected void close(TimeUnit timeoutUnit, long timeoutUnits) throws DatabankException {
        // One budget in nanoseconds is shared by all sessions, not given to each one.
        long timeoutNanos = timeoutUnit.toNanos(timeoutUnits);
        Iterator<Map.Entry<String, LatchedDatabankContainer<T>>> it = this.contextSessions.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, LatchedDatabankContainer<T>> entry = it.next();
            // The budget is checked before each session. Once it is spent, this entry and the
            // remaining ones stay in the map.
            if (timeoutNanos <= 0l)
                throw new DatabankException(DatabankException.ERR_UNKNOWN, new TimeoutException());
            // The entry leaves the map before its session is awaited, so getSession and iterator
            // stop seeing the alias from here on.
            it.remove();
            long startTime = System.nanoTime();
            try {
                // Each wait is given what remains of the budget.
                entry.getValue().get(TimeUnit.NANOSECONDS, timeoutNanos).close();
            } catch (DatabankException de) {
                // A session that fails to close is logged, and the loop goes on to the next one.
                logger.error(new StringBuilder("Unable to close databank context ").append(entry.getKey()).toString(), de);
            }
            // Charges the elapsed time to the budget. For example, 10 s with a close that took 3 s
            // leaves 7 s for the rest.
            timeoutNanos = timeoutNanos - (System.nanoTime() - startTime);
        }
    }
    
    /**
     * {@inheritDoc}
     */    
    public String getName() { return contextName; }

    /**
     * {@inheritDoc}
     */
    public DatabankProvider getProvider() { return provider; }
}
