package oracle.oats.common.databank.datasource.internal;

import java.io.RandomAccessFile;

import oracle.oats.common.databank.datasource.DatabankDataSourceException;

/**
 * Simple CSV parser. parses record from any position
 */
public interface SimpleRecordParser {
	/**
	 * Parses one record starting at rIndex's offset in file, decoding text with charset.
	 */
	public String[] parse(RecordIndex rIndex, RandomAccessFile file,
			String charset) throws DatabankDataSourceException;

	public void close();
}
