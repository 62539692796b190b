/*
 * Reads single records from a file at the offsets held in RecordIndex objects, using a parser from
 * the subclass's prepareParser. Headers are either passed in ready-made or parsed from a header
 * index when open is called. open must come before read, because read uses the RandomAccessFile
 * that open creates. close releases that file and any kept parser. A 1-based line position is also
 * kept: open and reset set it to 1, and package callers can move it.
 */
package oracle.oats.common.databank.datasource.internal;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.oats.common.databank.datasource.DataSourceIOException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceFormatException;
import oracle.oats.common.databank.datasource.DatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.DatabankDataSourceRecord;
import oracle.oats.common.databank.datasource.SimpleDatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.SimpleDatabankDataSourceRecord;

/**
 * The class acts as like {@linkplain RandomAccessFile} but provides extra
 * methods to read record from particular line number/index
 */
public abstract class RecordRAReader
{

	protected String m_charset = null;

	SimpleRecordParser m_parser = null;

	protected RandomAccessFile m_raf;

	protected File m_indexedFile;

	protected int m_position;

	// this member to avoid duplicate headers reading operations
	protected SimpleDatabankDataSourceMetadata m_headers;

	protected RecordIndex m_headersIndex;

	/**
	 * Headers are already known, so open does not parse a header line.
	 */
	public RecordRAReader(String filepath, SimpleDatabankDataSourceMetadata headers)
	{
		assert filepath != null;

		m_indexedFile = new File(filepath);
		assert m_indexedFile.exists();

		assert headers != null;
		m_headers = headers;

		m_headersIndex = null;
	}

	/**
	 * Headers are unknown here, so open parses them from this index.
	 */
	public RecordRAReader(String filepath, RecordIndex headersIndex)
	{
		assert filepath != null;

		m_indexedFile = new File(filepath);
		assert m_indexedFile.exists();

		assert headersIndex != null;

		m_headers = null;

		m_headersIndex = headersIndex;
	}

	public void open() throws DatabankDataSourceException
	{
		try
		{
			m_raf = new RandomAccessFile(m_indexedFile, "r");

			if (m_headers == null)
			{
				if (m_parser == null)
				{
					// The header parser is kept in m_parser and closed by close. read asks
					// prepareParser for a new parser on every call and does not keep it.
					m_parser = prepareParser();
				}

				String[] record = null;
				try
				{
					record = m_parser.parse(m_headersIndex, m_raf, m_charset);
				}
				catch (DatabankDataSourceFormatException e)
				{
					throw e.setLineNumber(0);
				}

				m_headers = new SimpleDatabankDataSourceMetadata(record);
			}

			m_position = 1;

		}
		catch (IOException e)
		{
			throw new DataSourceIOException(e);
		}
	}

	public void close() throws DatabankDataSourceException
	{
		try
		{
			m_raf.close();
			if (m_parser != null)
			{
				m_parser.close();
				m_parser = null;
			}
		}
		catch (IOException e)
		{
			// ignore we have to close as much resources as we can
		}
	}

	public DatabankDataSourceRecord read(RecordIndex index) throws DatabankDataSourceException, InterruptedException
	{
		SimpleRecordParser parser = prepareParser();

		String[] record = parser.parse(index, m_raf, m_charset);

		return new SimpleDatabankDataSourceRecord(record);

	}

	public void reset()
	{
		m_position = 1;
	}

	public int position()
	{
		return m_position;
	}

	/**
	 * Narrows the long to int; package callers such as the randomized source pass the line they
	 * just read.
	 */
	void position(long line)
	{
		m_position = (int) line;
	}

	/**
	 * return the file level metadata we have
	 * 
	 * @return
	 */
	public DatabankDataSourceMetadata getMetadata()
	{
		return m_headers;
	}

	public abstract SimpleRecordParser prepareParser();

}
