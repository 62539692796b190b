/*
 * Holds a database password string together with an EncryptMethod tag saying how the string is
 * encoded.
 */
package oracle.oats.common.databank.datasource.database;

import java.io.Serializable;

public class DatabasePassword implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum EncryptMethod {
		PLAIN,
		OBFUSCATED,
		ENCRYPTED,
		BASE64
	}
	
	private String m_password;
	private EncryptMethod m_type; 
	
	public DatabasePassword ()
	{
		
	}
	
	/**
	 * The null check runs only when assertions are enabled; the no-argument constructor leaves
	 * both fields null.
	 */
	public DatabasePassword (String pswd, EncryptMethod type)
	{
		assert (pswd != null);		
		m_password = pswd;
		m_type = type;
	}

	/**
	 * Equal only when the tags match and both passwords are non-null and equal, so two objects
	 * without a password differ unless they are the same instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DatabasePassword)) {
			return false;
		}
		
		DatabasePassword another = (DatabasePassword)obj;
		
		// the following check is only true when both are set
		if (m_type == another.m_type
		    && m_password != null
		    && m_password.equals (another.m_password)) {
			return true;
		}
		return false;
	}

	public boolean isResolved () {
		if (m_type == EncryptMethod.PLAIN) {
			return true;
		}
		return false;
	}
	
	public boolean isEncrypted () {
		if (m_type == EncryptMethod.ENCRYPTED) {
			return true;
		}
		return false;
	}
	
	public String getPassword () { return m_password; }
	
	public void setPassword (String pswd) { m_password = pswd; }
	
	public EncryptMethod getEncryptionMethod () { return m_type; }
	
	public void setEncryptionMethod (EncryptMethod method) { m_type = method; } 
}
