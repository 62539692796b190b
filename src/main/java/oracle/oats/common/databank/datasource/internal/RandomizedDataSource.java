/*
 * Serves records in random order from a base reader. Each forward read draws a 1-based line number
 * from [rangeMin, rangeMax], looks up that line's RecordIndex through the indexer, parses the
 * record with the base reader and then sets the reader's position to the drawn line. Draws are
 * independent, so lines can repeat and some may never appear. Positional, first and last reads all
 * throw OperationUnsupportedException, so only forward reads work.
 */
package oracle.oats.common.databank.datasource.internal;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceFormatException;
import oracle.oats.common.databank.datasource.DatabankDataSourceRecord;
import oracle.oats.common.databank.datasource.OperationUnsupportedException;

public class RandomizedDataSource extends CompositeDataSource
{

	protected Random m_randomGen = null;

	protected int m_rangeMin = 1;

	protected int m_rangeMax = Integer.MAX_VALUE;

	/**
	 * A seed of 0 seeds the generator from the clock, so the order differs from run to run; any
	 * other seed repeats the same sequence. The upper bound starts as the indexer's line count.
	 */
	public RandomizedDataSource(RecordRAReader baseSrc, Indexer indexer, long seed) throws DatabankDataSourceException
	{
		super(baseSrc, indexer);

		if (seed == 0)
		{
			m_randomGen = new Random(System.currentTimeMillis());
		}
		else
		{
			m_randomGen = new Random(seed);
		}

		m_rangeMax = indexer.getLineCount();
	}

	public RandomizedDataSource(RecordRAReader baseSrc, Indexer indexer, long seed, int rangeMin, int rangeMax)
			throws DatabankDataSourceException
	{
		this(baseSrc, indexer, seed);

		if (rangeMin < 1)
		{
			throw new DatabankDataSourceException("range min should be >= 1");
		}

		// -1 means up to the last line. A larger bound is clamped to the line count below: with
		// 100 lines, min 5 and max 500, draws fall in 5..100.
		if (rangeMax == -1)
		{
			rangeMax = m_rangeMax;
		}

		if (rangeMax < rangeMin)
		{
			throw new DatabankDataSourceException("range max should be >= range min");
		}

		m_rangeMin = rangeMin;
		if (rangeMax < m_rangeMax)
		{
			m_rangeMax = rangeMax;
		}
	}

	@Override
	protected DatabankDataSourceRecord readFirstImpl(TimeUnit timeUnit, long timeout) throws DatabankDataSourceException, InterruptedException
	{
		throw new OperationUnsupportedException();
	}

	@Override
	protected int readImpl(DatabankDataSourceRecord[] recs, int offset, int len, int position, TimeUnit timeUnit, long timeout)
			throws DatabankDataSourceException, InterruptedException
	{
		throw new OperationUnsupportedException();
	}

	@Override
	protected DatabankDataSourceRecord readImpl(int position, TimeUnit timeUnit, long timeout) throws DatabankDataSourceException, InterruptedException
	{
		throw new OperationUnsupportedException();
	}

	@Override
	protected DatabankDataSourceRecord readLastImpl(TimeUnit timeUnit, long timeout) throws DatabankDataSourceException, InterruptedException
	{
		throw new OperationUnsupportedException();
	}

	@Override
	protected DatabankDataSourceRecord readNextImpl(TimeUnit timeUnit, long timeout) throws DatabankDataSourceException, InterruptedException
	{
		DatabankDataSourceRecord record = null;
		int pos = getNextRandomPosition();

		// we are getting record from base by index.
		RecordIndex ri = m_indexer.getRecordIndex(pos);

		try
		{
			record = m_baseSrc.read(ri);
		}
		catch (DatabankDataSourceFormatException e)
		{
			// Format errors are tagged with the drawn line number so the bad line can be found.
			throw e.setLineNumber(pos);
		}

		m_baseSrc.position(pos);

		return record;
	}

	private int getNextRandomPosition()
	{
		// When the range holds a single line, it is returned without using the generator.
		if (m_rangeMin == m_rangeMax)
		{
			return m_rangeMin;
		}

		// The span includes both ends: min 3 and max 7 give span 5, nextInt returns 0..4, and the
		// result is 3..7.
		int span = (m_rangeMax - m_rangeMin + 1);

		return m_rangeMin + m_randomGen.nextInt(span);
	}

	@Override
	protected void setCapabilities()
	{
		capabilities.add(DatabankDataSource.Capability.READ);
		capabilities.add(DatabankDataSource.Capability.FORWARD_ONLY);
		capabilities.add(DatabankDataSource.Capability.SIZEABLE);
		capabilities.add(DatabankDataSource.Capability.SIZE_NON_BLOCKING);
		capabilities.add(DatabankDataSource.Capability.RESETTABLE);
	}
}
