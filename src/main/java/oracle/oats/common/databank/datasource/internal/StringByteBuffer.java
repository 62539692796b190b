package oracle.oats.common.databank.datasource.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Buffers records of strings, each value in the format of DataOutput.writeUTF, for a channel.
 */
public class StringByteBuffer
{
	/**
	 * Each flush writes at most this many bytes; a larger record is written on its own.
	 */
	final static public int BUFFER_SIZE = 160000;
	ByteBuffer m_buffer = ByteBuffer.allocate(BUFFER_SIZE);

	FileChannel m_channel;

	ByteArrayOutputStream m_record = new ByteArrayOutputStream();
	DataOutputStream m_recordOut = new DataOutputStream(m_record);

	public StringByteBuffer(FileChannel channel)
	{
		m_channel = channel;

		m_buffer.clear();
	}

	/**
	 * Writes everything buffered to the channel and empties the buffer.
	 */
	public void flush() throws IOException
	{
		m_buffer.flip();
		write(m_buffer);
		m_buffer.clear();
	}

	/**
	 * Buffers the values as one record.
	 *
	 * @return the number of bytes of the record
	 */
	public int writeUTF(String[] values) throws IOException
	{
		m_record.reset();
		for (String value : values)
		{
			m_recordOut.writeUTF(value);
		}
		byte[] bytes = m_record.toByteArray();

		if (m_buffer.remaining() < bytes.length)
		{
			flush();
		}
		if (bytes.length > m_buffer.capacity())
		{
			write(ByteBuffer.wrap(bytes));
		}
		else
		{
			m_buffer.put(bytes);
		}
		return bytes.length;
	}

	private void write(ByteBuffer buffer) throws IOException
	{
		while (buffer.hasRemaining())
		{
			m_channel.write(buffer);
		}
	}
}
