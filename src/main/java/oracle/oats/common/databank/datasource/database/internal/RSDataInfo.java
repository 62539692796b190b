/*
 * Pairs a record set data file with the number of fields each record in it holds.
 */
package oracle.oats.common.databank.datasource.database.internal;

import java.io.File;

public class RSDataInfo {
	public File file;	
	public int fieldCount;
	
	public RSDataInfo(File file, int fieldCount) {
		super();
		this.file = file;
		this.fieldCount = fieldCount;
	}	
	
	
	
}
