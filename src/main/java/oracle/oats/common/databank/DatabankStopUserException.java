package oracle.oats.common.databank;

public class DatabankStopUserException  extends DatabankException
{
	private static final long serialVersionUID = 1L;
	private static final String ALL_RECORDS_USED = "All records used";

	/**
	 * Exception to stop databank replay in case iterator for Unique databank records
	 * has reached EOF.
	 */
	public DatabankStopUserException() {
		// Code 3 is in range, so the message is the localized description and the "All records
		// used" reason is ignored.
		super(DatabankException.ERR_ALL_UNIQUE_RECORDS_USED, ALL_RECORDS_USED, null);
	}
}
