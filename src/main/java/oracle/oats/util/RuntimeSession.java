package oracle.oats.util;

import java.io.Serializable;

/**
 * A running session, known by its id.
 */
public class RuntimeSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_id;

	public RuntimeSession(String id) {
		m_id = id;
	}

	public String getId() {
		return m_id;
	}
}
