/*
 * Describes a database data source: it registers the DATABASE source type with
 * DataSourceDefinition and carries the QueryInfo and an optional RuntimeSession.
 */
package oracle.oats.common.databank.datasource.database;

import java.io.Serializable;

import oracle.oats.common.databank.DataSourceDefinition;
import oracle.oats.common.databank.UsageMode;
import oracle.oats.util.RuntimeSession;

public class DatabaseSrcDefinition extends DataSourceDefinition implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * This is the Query Info
	 */
	QueryInfo m_queryInfo = new QueryInfo ();
	
	/**
	 * Runtime Session for this data source
	 */
	RuntimeSession m_runtimeSession = null;
	
	/**
	 * The given QueryInfo replaces the default one as is; the null check runs only when assertions
	 * are enabled.
	 */
	public DatabaseSrcDefinition (QueryInfo qInfo)
	{
		super (UsageMode.SourceType.DATABASE);
		
		assert (qInfo != null);
		
		m_queryInfo = qInfo;
	}
	
	
	/**
	 * The session stays null until it is set here.
	 */
	public void setRuntimeSession (RuntimeSession runtimeSession)
	{
		m_runtimeSession = runtimeSession;
	}
	
	public RuntimeSession getRuntimeSession ()
	{
		return m_runtimeSession;
	}
	
	
	public QueryInfo getQueryInfo ()
	{
		return m_queryInfo;
	}
}
