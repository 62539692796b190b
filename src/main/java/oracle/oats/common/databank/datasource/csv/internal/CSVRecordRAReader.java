package oracle.oats.common.databank.datasource.csv.internal;

import java.io.FileInputStream;
import java.io.IOException;

import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.SimpleDatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.internal.RecordIndex;
import oracle.oats.common.databank.datasource.internal.RecordRAReader;
import oracle.oats.common.databank.datasource.internal.SimpleRecordParser;

/**
 * CSV internal reader for Random Access  
 *
 */
public class CSVRecordRAReader extends RecordRAReader{

	/**
	 * Recommended charset, may be null
	 */
	private String m_recommendedCharset = null;
	
	/**
	 *  CSV internal reader constructor for Random Access  
	 * 
	 * @param filepath
	 * @param charset
	 * @param headers
	 */
	public CSVRecordRAReader(String filepath, String charset, SimpleDatabankDataSourceMetadata headers) {
		// A charset given here is fixed, so open skips BOM detection.
		super(filepath, headers);
		m_charset = charset;
	}

	/**
	 * @param filepath
 	 * @param charset
	 * @param headersIndex
	 */
	public CSVRecordRAReader(String filepath, String charset, RecordIndex headersIndex) {
		super(filepath, headersIndex);
		// This charset is only a recommendation; open combines it with any BOM charset found in
		// the file.
		m_recommendedCharset = charset;
	}

	@Override
	public SimpleRecordParser prepareParser() {
		return new LineParser();
	}
	
	@Override
	public void open() throws DatabankDataSourceException {
		// if we do not have a charset yet...
		if (m_charset == null) {
			// ... attempt to get charset by BOM marker...
			parseCharset();
			// ... and combine it with the recommended charset
			m_charset = Util.getCharset(m_charset, m_recommendedCharset);
		}
		super.open();
	}

	/**
	 * Any failure leaves m_charset null, so open then combines null with the recommended charset;
	 * the stream is closed in every case.
	 */
	private void parseCharset() {
		FileInputStream fis = null;
			try {
				String[] charsets = new String[1];
				int[] offsets = new int[1];
				fis = new FileInputStream(m_indexedFile);
				Util.getCharsetByBOMMarkerAndSkipIt(fis, charsets, offsets);
				this.m_charset = charsets[0];
		} catch (Exception e) {
			// we do not need throw exceptions, because only purpose - detect BOM
			this.m_charset = null;
		} finally {
			  if (fis != null) {
				  try {
					fis.close();
				} catch (IOException e) {
				}
			  }
		}
	}
	
}
