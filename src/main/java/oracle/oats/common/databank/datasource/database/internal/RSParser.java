/*
 * Reads one record from a record set data file by seeking to the record's offset and decoding
 * ri.length consecutive readUTF strings, one per field.
 */
package oracle.oats.common.databank.datasource.database.internal;

import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.oats.common.databank.datasource.DataSourceReadingException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.internal.RecordIndex;
import oracle.oats.common.databank.datasource.internal.SimpleRecordParser;

/**
 * This class should be thread safe
 * 
 */
public class RSParser implements SimpleRecordParser {

	@Override
	public void close() {
		
	}

	@Override
	public String[] parse(RecordIndex ri, RandomAccessFile raf,
			String charset) throws DatabankDataSourceException {
		String[] results = new String[ri.length];
		try {
		// Each field has a two-byte length prefix, so each readUTF consumes exactly one field. A
		// file that ends early raises EOFException, which is reported as a reading error.
		raf.seek(ri.offset);
		
			for (int i = 0; i < ri.length; i++) {
				results[i] = raf.readUTF();
			}
		
		
		return results;
		} catch (IOException e) {
			throw new DataSourceReadingException("error reading data file", e);
		}		
	}

}
