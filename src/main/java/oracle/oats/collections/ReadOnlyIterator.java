/*
 * Wraps an iterator so callers can walk it but not change it: hasNext and next pass straight
 * through, and remove always throws UnsupportedOperationException.
 */
package oracle.oats.collections;

import java.util.Iterator;

/**
 * Iterates over another iterator and refuses {@link #remove()}.
 */
public class ReadOnlyIterator<E> implements Iterator<E> {

	private final Iterator<E> m_iterator;

	public ReadOnlyIterator(Iterator<E> iterator) {
		m_iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return m_iterator.hasNext();
	}

	@Override
	public E next() {
		return m_iterator.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("read only iterator");
	}
}
