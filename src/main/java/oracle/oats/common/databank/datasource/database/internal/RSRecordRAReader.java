/*
 * Random-access reader for record set data files that decodes records with RSParser and takes its
 * column count from a header index built from RSDataInfo.
 */
package oracle.oats.common.databank.datasource.database.internal;

import oracle.oats.common.databank.datasource.internal.RecordIndex;
import oracle.oats.common.databank.datasource.internal.RecordRAReader;
import oracle.oats.common.databank.datasource.internal.SimpleRecordParser;

public class RSRecordRAReader extends RecordRAReader {

	public RSRecordRAReader(String filepath, RecordIndex headersIndex) {
		super(filepath, headersIndex);		
	}

	@Override
	public SimpleRecordParser prepareParser() {
		return new RSParser();
	}

	
	public static RSRecordRAReader createRSRecordReader(RSDataInfo dataInfo){
		String filepath = dataInfo.file.getPath();
		
		// The header index at offset 0 carries only the field count as its length, so readers
		// expect fieldCount columns per record.
		RecordIndex headersIndex = new RecordIndex(0);
		headersIndex.length = dataInfo.fieldCount; //fieldCount to  match the expected columns number
		
		return new RSRecordRAReader(filepath, headersIndex);
	}
	
}
