package oracle.oats.common.databank;

import java.util.concurrent.TimeUnit;

/**
 * Header offsets, file suffixes and default timeouts for databanks. The FILE_* offsets go with
 * index type 1 and the RS_* offsets with index type 2.
 */
public class Constants {

	/**
	 * Index type for a file data file
	 */
	public final static int FILE_INDEXTYPE = 1;

	/**
	 * Offset for last record length (type int) in a file data file header
	 */
	public final static int FILE_LAST_RECORDLENGTH_OFFSET = 8;
	/**
	 * Offset for file attribute (type int) in a file data file header
	 */
	public final static int FILE_ATTR_OFFSET = 12;
	/**
	 * Offset for last file modification timestamp (type long) in a file data file header
	 */
	public final static int FILE_LASTMODIFIED_OFFSET = 20;
	/**
	 * Offset for file header record (dataline)
	 */
	public final static int FILE_HEADERS_OFFSET = 28;
	/**
	 * Offset for file line indexes
	 */
	public final static int FILE_LINEINDEX_OFFSET = 36;

	/**
	 * Index type for Databank result set
	 */
	public final static int RS_INDEXTYPE = 2;

	/**
	 * Offset for number of headers (columns) in Databank result set
	 */
	public final static int RS_FIELDCOUNT_OFFSET = 8;
	/**
	 * Offset for Databank result set headers (columns)
	 */
	public final static int RS_HEADERS_OFFSET = 12;
	/**
	 * Offset for Databank result set line indexes
	 */
	public final static int RS_LINEINDEX_OFFSET = 20;

	/**
	 * Declared long, unlike the int offsets above.
	 */
	public final static long LINECOUNT_OFFSET = 4;
	public final static String CACHEFILE_SUFFIX = ".index3";
	public final static String SYNCFILE_SUFFIX = "sync";

	public final static int TOOMANY_RECORDS_SHUFFLE = 200000;

	/**
	 * Unit for every DEFAULT_*_TIME below, so a DEFAULT_READING_TIME of 20 means 20 seconds.
	 */
	public static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.SECONDS;
	public static final int DEFAULT_READING_TIME = 20;
	public static final int DEFAULT_INDEXING_TIME = 20;
	public static final int DEFAULT_SHUFFLING_TIME = 20;

	public static final int DEFAULT_DATABASE_CONNECTION_TIME = 30;
	public static final int DEFAULT_DATASOURCE_CONNECTION_TIME = 20;

	public static final int DEFAULT_DATASOURCE_CREATION_TIME = 30;

}
