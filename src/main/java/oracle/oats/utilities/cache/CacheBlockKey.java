package oracle.oats.utilities.cache;

/**
 * Key of a block of records from lower to upper position, both inclusive.
 */
public final class CacheBlockKey {

	private final int m_lower;
	private final int m_upper;

	public CacheBlockKey(int lower, int upper) {
		m_lower = lower;
		m_upper = upper;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CacheBlockKey))
			return false;
		CacheBlockKey another = (CacheBlockKey) obj;
		return m_lower == another.m_lower && m_upper == another.m_upper;
	}

	@Override
	public int hashCode() {
		return 31 * m_lower + m_upper;
	}

	@Override
	public String toString() {
		return "block[" + m_lower + ".." + m_upper + "]";
	}
}
