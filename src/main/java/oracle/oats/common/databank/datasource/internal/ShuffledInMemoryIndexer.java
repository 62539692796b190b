package oracle.oats.common.databank.datasource.internal;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.datasource.DataSourceIndexException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;

/**
 * Read-only index whose record order was fixed when the buffer was filled. Shuffle and save always
 * throw.
 */
public abstract class ShuffledInMemoryIndexer implements Indexer
{
	//it holds copy of headers record index
	protected RecordIndex m_headersIndex;

	//total number of lines
	protected int m_lineCount;

	//actual buffer holding shuffled indexer	
	protected ByteBuffer m_buffer;

	public ShuffledInMemoryIndexer(int lineCount, RecordIndex headersIndex, ByteBuffer store)
	{
		m_lineCount = lineCount;

		m_headersIndex = headersIndex;

		m_buffer = store;

	}

	@Override
	public void destroy()
	{
		// Only drops the buffer reference, so the indexer is unusable afterwards.
		m_buffer = null;
	}

	@Override
	public RecordIndex getHeadersIndex() throws DatabankDataSourceException
	{
		return m_headersIndex;
	}

	@Override
	public int getLineCount()
	{
		return m_lineCount;
	}

	@Override
	public void setReadOnly()
	{
	}

	@Override
	public Object getAdaptable(Class<?> adapt)
	{
		// Returns this when adapt is the runtime class or a supertype or interface of it, such as
		// Indexer.
		if (adapt.isAssignableFrom(getClass()))
		{
			return this;
		}

		return null;
	}

	@Override
	public Indexer shuffle(long seed, int rangeMin, int rangeMax, TimeUnit unit, long units, TimeoutObject timeoutObject) throws DatabankDataSourceException, InterruptedException {
		throw new DataSourceIndexException("shuffled in memory indexer should not be shuffle again");
	}

	@Override
	public void save(String cacheFilepath) throws DatabankDataSourceException {
		throw new DataSourceIndexException("shuffled in memory indexer cannot be saved");
	}

}
