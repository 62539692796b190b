/*
 * Describes a CSV file source by its path and an optional recommended charset, typed as a file
 * source.
 */
package oracle.oats.common.databank.datasource.csv;

import java.io.Serializable;

import oracle.oats.common.databank.DataSourceDefinition;
import oracle.oats.common.databank.UsageMode;

public class CSVSourceDefinition extends DataSourceDefinition 
implements Serializable {
	private static final long serialVersionUID = 1L;

	String m_path;
	String m_charset = null;

	public CSVSourceDefinition(String path, String recommendedCharset) {
		super(UsageMode.SourceType.FILE);
		// Throws NullPointerException at once for a null path, before any field is set.
		path.toString();
		this.m_path = path;
		this.m_charset = recommendedCharset;
	}
	
	public CSVSourceDefinition(String path) {
		this(path, null);
	}
	
	public String getPath(){
		return m_path;
	}
	
	public String getCharset(){
		return this.m_charset;
	}

}
