package oracle.oats.common.databank;

/**
 * Databank data source definition class represents a data source definition. It contains information about which
 * type of the data source to connect.
 */
public class DataSourceDefinition {

	/**
	 * Record Number field name (ROW number of a row in the result set)
	 */
	public static final String ATTR_RECNO = "recno";
	/**
	 * Record Character Set field name
	 */
	public static final String ATTR_CHARSET = "charset";

	/**
	 * Defaults to FILE, but the only constructor overwrites it, so passing null leaves it null.
	 */
	UsageMode.SourceType m_srcType = UsageMode.SourceType.FILE;

	/**
	 * @param srcType data source type
	 */
	public DataSourceDefinition(UsageMode.SourceType srcType) {
		m_srcType = srcType;
	}

	/**
	 * Gets data source type
	 * @return data source type
	 */
	public UsageMode.SourceType getSrcType(){
		return m_srcType;
	}
}
