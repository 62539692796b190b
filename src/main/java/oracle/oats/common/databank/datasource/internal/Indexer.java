package oracle.oats.common.databank.datasource.internal;

import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;

/**
 * This is generic indexer interface. This may have more than one
 * implementations.
 */
public interface Indexer
{
	/**
	 * Get the header record index. if your source doesn't have headers, return
	 * null
	 * 
	 * @return Index of the header record
	 * @throws DatabankDataSourceException
	 */
	public RecordIndex getHeadersIndex() throws DatabankDataSourceException;

	/**
	 * Get the index of the record at position (1 based), including header record.
	 * !!! note that this method returns the valid index for all records after
	 * record 1. For record 1, it may return null if there are no headers in the
	 * source 1 based records number !!!
	 * <p>
	 * method throws NoSuchRecordException if the record index is invalid. the
	 * index is invalid either 0 or more than max specified in total records.
	 * 
	 * @param recordNumber
	 * @return Record index
	 * @throws DatabankDataSourceException
	 */
	public RecordIndex getRecordIndex(int recordNumber) throws DatabankDataSourceException;

	/**
	 * 
	 * @return total number of lines in databank
	 */
	public int getLineCount();

	/**
	 * Uses specified seed to randomize record orders. If the seed is zero, that
	 * means latest "long" value of current time millis should be used a seed.
	 * Gives new instance of shuffled indexer.
	 * 
	 * Once index is shuffled it can't modified anymore. it is readonly.
	 * 
	 * @param seed
	 * @param rangeMin
	 * @param rangeMax
	 * @param timeUnit
	 * @param timeout
	 * @param timeoutObject
	 * @return shuffled indexer
	 * @throws DatabankDataSourceException
	 * @throws InterruptedException
	 */
	public Indexer shuffle(long seed, int rangeMin, int rangeMax, TimeUnit timeUnit, long timeout, TimeoutObject timeoutObject)
			throws DatabankDataSourceException, InterruptedException;

	/**
	 * Call this method to release any resources associated with this index.
	 */
	public void destroy();

	/**
	 * Saves the index to cache file.
	 * 
	 * @param cacheFilepath
	 * @throws DatabankDataSourceException
	 */
	public void save(String cacheFilepath) throws DatabankDataSourceException;

	/**
	 * Generic method to get adaptable part of the object
	 * 
	 * @param adapt
	 * @return adaptable object or null if not successfully adapted
	 */
	public Object getAdaptable(Class<?> adapt);

	/**
	 * Shuffled in-memory indexers treat this as a no-op, because they are read only from the
	 * start. They also reject any further shuffle or save with an index exception, so only an
	 * unshuffled indexer can still be shuffled or saved.
	 */
	public void setReadOnly();
}
