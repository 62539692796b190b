package oracle.oats.common.databank;

/**
 * Describes a databank without its records. DatabankSession extends it, and DatabankContext also
 * hands it out alone by databank name.
 */
public interface DatabankSessionMetadata {

	/**
	 * Value types a field can have. DatabankFieldTypeException reports one of them.
	 */
	public enum DatabankFieldType{
		BOOLEAN,
		BYTE,
		SHORT,
		INTEGER,
		LONG,
		FLOAT,
		DOUBLE,
		BLOB,
		STRING,
		CLOB,
		DATE
	}
	
	UsageMode.SourceType getSourceType();
	
	/**
	 * Gets a data source cursor mode for the Databank
	 * @return a data source cursor mode for the Databank
	 */
	UsageMode.NextMode getDataSourceCursorMode();

	/**
	 * Gets record selection (advancing) mode
	 * @return the record selection (advancing) mode
	 */
	UsageMode.SelectionMode getRecordSelectionMode();

	/**
	 * Gets record looping mode
	 * @return the record looping mode
	 */
	UsageMode.LoopingMode getRecordLoopingMode();

	/**
	 * Gets the field name for advancing if defined
	 * @return the field name for advancing if defined
	 */
	String getAdvanceFieldName();

	/**
	 * @return field names
	 */
	public String[] getFieldNames();
	
	/**
	 * @return field name
	 */
	public String getFieldName(int ordinal) throws DatabankFieldOrdinalException;
	
	public int getFieldCount();
	
	public String getDatabankFilePath();
	
}
