package oracle.oats.common.databank.datasource.internal;

/**
 * offset of the record in file.
 */
public class RecordIndex
{

	/**
	 * Byte position where the record starts in the indexed file.
	 */
	public long offset = 0;

	/**
	 * Stays 0 unless set after construction.
	 */
	public int length = 0;

	public RecordIndex(long offset)
	{
		this.offset = offset;
	}

}
