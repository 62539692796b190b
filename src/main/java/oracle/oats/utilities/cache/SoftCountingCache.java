package oracle.oats.utilities.cache;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A concurrent cache whose values are held softly, so the garbage collector may drop them under
 * memory pressure. Each value carries points: {@link #withdrawPoints()} takes one point from every
 * entry and drops the entries that have none left, and a hit gives an entry its points back.
 */
public class SoftCountingCache<K, V> {

	private static final class Entry<V> extends SoftReference<V> {
		private final AtomicInteger points;

		Entry(V value, int points) {
			super(value);
			this.points = new AtomicInteger(points);
		}
	}

	private final ConcurrentHashMap<K, Entry<V>> m_map;

	/**
	 * Counts every use of the cache.
	 */
	private final AtomicLong m_activity = new AtomicLong();

	public SoftCountingCache(int initialCapacity, float loadFactor, int concurrencyLevel) {
		m_map = new ConcurrentHashMap<K, Entry<V>>(initialCapacity, loadFactor, concurrencyLevel);
	}

	/**
	 * Stores value unless a live value is cached for key.
	 *
	 * @return value itself when it was stored, else the value already cached
	 */
	public V putIfAbsent(K key, V value, int points) {
		m_activity.incrementAndGet();
		Entry<V> entry = new Entry<V>(value, points);
		while (true) {
			Entry<V> old = m_map.putIfAbsent(key, entry);
			if (old == null)
				return value;
			V oldValue = old.get();
			if (oldValue != null) {
				old.points.set(points);
				return oldValue;
			}
			// the old value was collected: take its place
			if (m_map.replace(key, old, entry))
				return value;
		}
	}

	public void remove(K key) {
		m_activity.incrementAndGet();
		m_map.remove(key);
	}

	/**
	 * @return a stamp that changes whenever the cache is used
	 */
	public long getLastActivity() {
		return m_activity.get();
	}

	public void withdrawPoints() {
		for (Map.Entry<K, Entry<V>> mapEntry : m_map.entrySet()) {
			Entry<V> entry = mapEntry.getValue();
			if (entry.get() == null || entry.points.decrementAndGet() <= 0)
				m_map.remove(mapEntry.getKey(), entry);
		}
	}
}
