package oracle.oats.collections;

/**
 * Array helpers.
 */
public class Arrays2 {

	/**
	 * Formats length elements of array from offset on as "[a, b, c]".
	 */
	public static String toString(Object[] array, int offset, int length) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = offset; i < offset + length; i++) {
			if (i > offset)
				sb.append(", ");
			sb.append(array[i]);
		}
		return sb.append(']').toString();
	}
}
