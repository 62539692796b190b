package oracle.oats.utilities;

/**
 * A resource that is released by {@link #close()}.
 *
 * @param <E> the exception a failed close throws
 */
public interface Disposable<E extends Exception> {

	void close() throws E;

}
