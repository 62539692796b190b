package oracle.oats.common.databank.datasource.database;

import java.io.Serializable;
import java.util.Objects;

/**
 * Connection and query settings. The driver class loader is transient, so it is null after
 * deserialization and must be set again.
 */
public class QueryInfo implements Serializable
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Database driver
	 */
	private String m_driver = null;
	
	/**
	 * Database URL
	 */
	private String m_url = null;
	/**
	 * Database username
	 */
	private String m_username = null;
	/**
	 * Database password
	 */
	private DatabasePassword m_password = null;
	/**
	 * SQL statement
	 */
	private String m_statement = null;
	/**
	 * Driver Classloader, should only be set per session
	 */
	private transient ClassLoader m_driverCL = null;

	/**
	 * Is the Query Info set?
	 * @return
	 */
	public boolean isSet ()
	{
		// Currently all driver/url/username/password and query statement must be set to 
		// regard the QueryInfo as valid
		// This assumes null-ness as invalid for empty data
		if ( m_driver != null &&
			 m_url != null && 
			 m_username != null && 
			 m_password != null && 
			 m_statement != null )
		{
			// Only null counts as unset, so empty strings pass.
			return true;
		}
		
		return false;
	}
	
	public String getDriver()
	{
		return m_driver;
	}
	public void setDriver(String m_driver)
	{
		this.m_driver = m_driver;
	}
	public String getUrl()
	{
		return m_url;
	}
	public void setUrl(String m_url)
	{
		this.m_url = m_url;
	}
	public String getUsername()
	{
		return m_username;
	}
	public void setUsername(String username)
	{
		m_username = username;
	}
	public DatabasePassword getPassword()
	{
		return m_password;
	}
	public void setPassword(DatabasePassword password)
	{
		m_password = password;
	}
	
	public void setPassword (String pswd, DatabasePassword.EncryptMethod method)
	{
		m_password = new DatabasePassword (pswd, method);
	}
	
	public String getStatement()
	{
		return m_statement;
	}
	public void setStatement(String statement)
	{
		m_statement = statement;
	}

	public ClassLoader getDriverClassLoader ()
	{
		return m_driverCL;
	}
	
	public void setDriverClassLoader (ClassLoader cl)
	{
		m_driverCL = cl;
	}
	
	/**
	 * Semi-deep clone. Driver classloader resides in session so cannot deep cloned here
	 */
	@Override
	public QueryInfo clone () {
		QueryInfo info = new QueryInfo ();
		
		info.setDriver (getDriver ());
		info.setUrl (getUrl ());
		info.setUsername (getUsername ());
		// A new DatabasePassword holding the same values is created; an unset password stays
		// unset.
		if (getPassword () != null)
			info.setPassword (getPassword ().getPassword (), getPassword ().getEncryptionMethod ());
		info.setStatement (getStatement ());
		
		// no need to deep clone, since it is session based
		// so, driver classloader is always the same object
		info.setDriverClassLoader (this.getDriverClassLoader ());
		
		return info;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		
		if (!(obj instanceof QueryInfo)) {
			return false;
		}
		
		QueryInfo another = (QueryInfo)obj;
		
		// Unset fields are equal only to unset fields. The driver class loader is not compared.
		if (Objects.equals (m_driver, another.m_driver)
			&& Objects.equals (m_password, another.m_password)
			&& Objects.equals (m_statement, another.m_statement)
			&& Objects.equals (m_url, another.m_url)
			&& Objects.equals (m_username, another.m_username)) {
			return true;
		}
		
		return false;
		
	}

	/**
	 * Hashes the fields that equals compares, less the password, whose class keeps the identity
	 * hash.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash (m_driver, m_statement, m_url, m_username);
	}
}
