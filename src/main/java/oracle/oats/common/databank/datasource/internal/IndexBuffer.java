/*
 * Collects longs and ints in a fixed 160000-byte heap buffer and writes them to the given file
 * channel in batches. Callers must call flush after the last value, or buffered data is never
 * written.
 */
package oracle.oats.common.databank.datasource.internal;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class IndexBuffer
{
	final static public int BUFFER_SIZE = 160000;
	ByteBuffer m_buffer = ByteBuffer.allocate(BUFFER_SIZE);

	FileChannel m_channel;

	public IndexBuffer(FileChannel channel)
	{
		m_channel = channel;

		m_buffer.clear();
	}

	public void flush() throws IOException
	{
		// Flip exposes the bytes written so far for writing to the channel, and clear makes the
		// whole buffer free again. When fewer than 8 bytes remain, the add methods flush first.
		m_buffer.flip();
		m_channel.write(m_buffer);
		m_buffer.clear();
	}

	public void addLong(long l) throws IOException
	{
		if (((m_buffer.limit() - m_buffer.position()) < 8))
		{
			flush();
		}

		m_buffer.putLong(l);
	}

	public void addInt(int i) throws IOException
	{
		if (((m_buffer.limit() - m_buffer.position()) < 8))
		{
			flush();
		}

		m_buffer.putInt(i);
	}
}
