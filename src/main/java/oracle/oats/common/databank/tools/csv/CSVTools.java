/*
 * Builds CSV databank data sources. It reuses an index file kept beside the CSV when that file is
 * at least as new as the CSV, has the expected type marker, and still records the CSV's size and
 * modification time. Otherwise it re-indexes the CSV under an interprocess lock file.
 * createDataSource first tries getCachedIndexer; if that fails, it deletes stale index and sync
 * files, indexes sequentially and writes a sync file. It then wraps a record reader in a
 * sequential, randomized or shuffled source, depending on the selection mode. The sync file holds
 * the CSV's byte length and Adler-32 checksum, and it is the only check applied when the index
 * file is not writable.
 */
package oracle.oats.common.databank.tools.csv;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;
import java.util.zip.Adler32;

import oracle.oats.common.databank.Constants;
import oracle.oats.common.databank.DataSourceDefinition;
import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.UsageMode;
import oracle.oats.common.databank.datasource.DataSourceIndexException;
import oracle.oats.common.databank.datasource.DataSourceInterruptedException;
import oracle.oats.common.databank.datasource.DataSourceStateException;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.SimpleDatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.csv.CSVRandomAccessReader;
import oracle.oats.common.databank.datasource.csv.CSVRandomizedDataSource;
import oracle.oats.common.databank.datasource.csv.CSVShuffledDataSource;
import oracle.oats.common.databank.datasource.csv.CSVSourceDefinition;
import oracle.oats.common.databank.datasource.csv.internal.CSVIndexer;
import oracle.oats.common.databank.datasource.csv.internal.CSVRecordRAReader;
import oracle.oats.common.databank.datasource.csv.internal.CSVSequentialIndexingReader;
import oracle.oats.common.databank.datasource.csv.internal.CSVShuffledInMemoryIndexer;
import oracle.oats.common.databank.datasource.internal.RecordIndex;
import oracle.oats.utilities.FileUtility;
import oracle.oats.utilities.InterprocessLock;

import org.apache.log4j.Logger;

/**
 * Utility methods for creating CSV databank data sources and
 * maintaining their index and sync files.
 */
public class CSVTools
{
	final static Logger logger = Logger.getLogger(CSVTools.class);

	/**
	 * When false, createSyncFile writes nothing and getCachedIndexer skips the read-only sync
	 * check, going on to verifyAttributes instead; only the static initializer below changes it.
	 */
	private static boolean
		checksumVerification = true;
	
	public CSVTools(){
	}
	
	static{
		// Read once at class load; only the value "true", in any letter case, turns verification
		// off, and any other value or an unset variable leaves it on.
		String envValue = System.getenv("oats.databank.nosyncfile");
		if(envValue != null && envValue.equalsIgnoreCase("true"))
			checksumVerification = false;
	}
	
	/**
	 * The assertions hold only when assertions are enabled. The return type follows the selection
	 * mode, and a mode not handled below yields null. If indexing times out in a non-random mode,
	 * or if any index error occurs in any mode, the sequential indexing reader itself is returned,
	 * reset to its start.
	 */
	public static DatabankDataSource createDataSource(
			final String alias,
			final UsageMode usageMode,
			final DataSourceDefinition  srcDefinition,
			final TimeUnit unit, 
			final long units) throws DatabankDataSourceException, DataSourceInterruptedException
	{
		assert (srcDefinition != null);
		assert (srcDefinition instanceof CSVSourceDefinition);
		CSVSourceDefinition  csvSrc = (CSVSourceDefinition)srcDefinition;
		
		String srcFilePath = csvSrc.getPath();
		srcFilePath = srcFilePath.replace('\\', '/');
		File srcFile = new File(srcFilePath);
		assert(srcFile.exists());
		
		// The budget is in milliseconds and is measured from startTime, so time spent loading a
		// cached index counts against later steps; for example, 5 seconds becomes 5000.
		long timeout = unit.toMillis(units);
		long startTime = System.currentTimeMillis();
	
		String charset = csvSrc.getCharset();
		SimpleDatabankDataSourceMetadata headers = null;
		
		UsageMode.SelectionMode selectionMode = usageMode.selectionMode;
		CSVIndexer indexer = null;
		try{
			// A failed cached load is logged and treated as no cache, so control falls into
			// re-indexing instead of propagating the error.
			indexer = CSVTools.getCachedIndexer(srcFile);
		}catch(DatabankDataSourceException ex){
			logger.warn("error loading index from existing index file. Reindexing..", ex);
			indexer = null;
		}
		
		if(System.currentTimeMillis() - startTime > timeout){
			throw new DataSourceInterruptedException(DataSourceInterruptedException.TIMEOUT_INDEX_LOADING);
		}
		
		if(indexer == null){
			File indexFile = findIndexFileForFile(srcFile);
			// Throws when another process holds the lock. A null result still lets this call
			// index, but it then deletes no existing index or sync file.
			InterprocessLock indexingLock = verifyOrCreateIndexingLock(srcFile);
			try{
				// Only the lock holder deletes the old files, so a thread that did not get the
				// lock leaves alone files another thread may be building.
				if(indexFile != null && indexFile.exists()){
					if(indexingLock != null)
						indexFile.delete();
				}
				
				File syncFile = findSyncFile(srcFile);
				if(syncFile != null && syncFile.exists()){
					if(indexingLock != null)
						syncFile.delete();
				}
				
				CSVSequentialIndexingReader seqReader = null;
				try{
					seqReader = new CSVSequentialIndexingReader(
							srcFilePath, charset);
					seqReader.open(unit, units);
				}catch(DatabankDataSourceException e){
					throw e;
				}
				
				try{
					indexer = CSVTools.createIndex(
							seqReader, unit, units, null);
					// Written only after indexing succeeds, so the stored size and checksum
					// describe the CSV that the index was built from.
					CSVTools.createSyncFile(srcFile);
					
				}catch(InterruptedException ie){
					
					// Removes any partial index and sync file so that a later call does not load a
					// half-built index.
					indexCleanup(srcFile, indexer);
						
					// Random modes cannot work without an index and fail. Sequential mode degrades
					// to the indexing reader, rewound so records start from the first one.
					if(selectionMode == UsageMode.SelectionMode.RANDOM ||
							selectionMode == UsageMode.SelectionMode.RANDOM_UNIQUE){
						throw new DataSourceInterruptedException(DataSourceInterruptedException.TIMEOUT_INDEXING);
					}else{
						logger.warn("timeout while creating index. Created sequential data source", ie);
						seqReader.reset(unit, units);
						return seqReader;
					}
				}catch(DataSourceIndexException indE){
					
					// Unlike a timeout, an index error falls back to the sequential reader for
					// every selection mode, random ones included.
					indexCleanup(srcFile, indexer);
					
					logger.warn("error creating index. Created sequential data source", indE);
					seqReader.reset(unit, units);
					return seqReader;
				}
				
				// Headers are non-null only on this fresh-index path; on the cached path the
				// record reader below locates them through the index instead.
				charset = seqReader.getCharset();
				headers = seqReader.getHeaders();
				seqReader.close();
			}finally{
				// Runs on every exit, including the early sequential returns and thrown
				// exceptions, so the lock file never outlives this call.
				if(indexingLock != null)
					releaseIndexingLock(indexingLock);
			}
		}
		CSVRecordRAReader recReader = null;
		if(headers == null){
			RecordIndex headersIndex = indexer.getHeadersIndex();
			recReader = new CSVRecordRAReader(srcFilePath, charset, headersIndex);
		}
		else
           recReader = new CSVRecordRAReader(srcFilePath, charset, headers);

		long seed = usageMode.getSeed();
		switch (selectionMode)
		{
		case SEQUENTIAL:
			CSVRandomAccessReader raReader = new CSVRandomAccessReader(recReader, indexer);
			raReader.open(unit, units);
			if( logger.isDebugEnabled() )
				logger.debug("data source created");
			return raReader;
			
		case RANDOM:
			CSVRandomizedDataSource rmzDataSrc;
			// With a range, the randomized source is given the usage mode's minimum and maximum as
			// well as the seed.
			if(usageMode.m_useRange){
				rmzDataSrc =  new CSVRandomizedDataSource(
						recReader,indexer, seed, usageMode.m_rangeMin, usageMode.m_rangeMax);
			}
			else
				rmzDataSrc =  new CSVRandomizedDataSource(
					recReader, indexer, seed);
			rmzDataSrc.open(unit, units);
			if( logger.isDebugEnabled() )
				logger.debug("data source created");
			return rmzDataSrc;
			
		case RANDOM_UNIQUE:
			//Return the shuffled data source.
			long currentTime = System.currentTimeMillis();
			// The budget is checked again because indexing may have used up most of it.
			if(currentTime - startTime > timeout){
				throw new DataSourceInterruptedException("timeout");
			}
			
			TimeUnit aUnit = TimeUnit.MILLISECONDS;
			// For example, a 10000 ms timeout with 7000 ms already elapsed leaves the shuffle and
			// open 3000 ms.
			long newUnits = timeout - (currentTime - startTime);
			if(newUnits <= 0){
				throw new DataSourceInterruptedException("timeout");
			}
			
			try {
				// Without a range, -1 and Integer.MAX_VALUE are passed as the bounds.
				int rangeMin = -1;
				int rangeMax = Integer.MAX_VALUE;
				if(usageMode.m_useRange){
					rangeMin = usageMode.m_rangeMin;
					rangeMax = usageMode.m_rangeMax;
				}
				CSVShuffledInMemoryIndexer shuffledIndexer = indexer.shuffle(
						seed, rangeMin, rangeMax, 
						aUnit, newUnits, null);
				
				CSVShuffledDataSource shDataSrc = new CSVShuffledDataSource(recReader, shuffledIndexer);
				shDataSrc.open(aUnit, newUnits);
				if( logger.isDebugEnabled() )
					logger.debug("data source created");
				return shDataSrc;
				
			} catch (InterruptedException e) {
				throw new DataSourceInterruptedException(DataSourceInterruptedException.TIMEOUT_SHUFFLING);
			} catch (DataSourceIndexException dse){
				// The too-many-records error is rethrown unchanged, and an error of any other kind
				// is wrapped.
				if(dse.getMessage() == DataSourceIndexException.TOOMANY_RECORDS_EXCEPTION){
					throw dse;
				}else if(dse.getMessage().equals(CSVIndexer.SINGLE_RECORD)){
					//Nothing to shuffle: return a random access data source.
					raReader = new CSVRandomAccessReader(recReader, indexer);
					raReader.open(unit, units);
					if( logger.isDebugEnabled() )
						logger.debug("data source created");
					return raReader;
				}
				else{
					throw new DatabankDataSourceException("error shuffling indexes", dse);
				}
			}catch (DatabankDataSourceException e) {
				throw new DatabankDataSourceException("error shuffling indexes", e);
			}
			
		// Reached only for a selection mode not listed above.
		default:
			return null;
		}

	}

	/**
	 * The sync path is the canonical path minus its last three characters plus SYNCFILE_SUFFIX;
	 * for example, /x/data.csv becomes /x/data. followed by the suffix. The content is the size, a
	 * newline, then the checksum. If the checksum cannot be computed, no file is created, and
	 * other failures are only logged.
	 */
	private static void createSyncFile(File srcFile) {
		
		if (!checksumVerification)
			return;
		
		String canPath;
		try{
			canPath = srcFile.getCanonicalPath();		
		}catch(IOException e){
			canPath = srcFile.getAbsolutePath();
		}
		String syncFilePath = canPath.substring(0, canPath.length() - 3) + Constants.SYNCFILE_SUFFIX;
		File syncFile = new File(syncFilePath);
		try{
			long adler32[] = CSVTools.getSizeAndChecksum(srcFile);
			if(adler32 == null)
				return;
			syncFile.createNewFile();
			String sSize = String.valueOf(adler32[0]);
			String sAdler = String.valueOf(adler32[1]);
			FileUtility.writeStringToFile(
					syncFile, sSize + '\n' + sAdler, true);
		}catch(Exception e){
			logger.warn("error creating sync file for databank " + srcFile.getPath(), e);
		}
	}

	/**
	 * The lock file is the absolute CSV path with ".index.lock" appended. Only THIS_LOCKED returns
	 * a held lock, ANOTHER_LOCKED throws, and every other state or an IOException yields null,
	 * releasing any lock already made.
	 */
	private static InterprocessLock verifyOrCreateIndexingLock(File srcFile) throws DatabankDataSourceException {
		String path = srcFile.getAbsolutePath();
		String lockPath = path + ".index.lock";
		File lockFile = new File(lockPath);
		InterprocessLock indexingLock = null;
		try{
			lockFile.createNewFile();
			indexingLock = new InterprocessLock(lockFile);
			InterprocessLock.LockState lockState = indexingLock.lock();
			switch (lockState) {
				case NOT_LOCKED:
					logger.debug("Cannot create indexing lock. return..");
					return null;
				case THIS_LOCKED:
					return indexingLock;
				case ALREADY_LOCKED:
					logger.debug("Another thread in this process alredy got indexing lock. return..");
					return null;
				case ANOTHER_LOCKED:
					logger.debug("Another process already got indexing lock. return..");
					throw new DataSourceIndexException("Another process is indexing databank: \""
							+ path + "\".".concat(" Terminate this process and try again later"));
				default:
					return null;
			}
		}catch(IOException e){
			if(indexingLock != null)
				indexingLock.release();
			return null;
		}
	}
	
	/**
	 * The lock is released before its file is deleted.
	 */
	private static void releaseIndexingLock(InterprocessLock indexingLock){
		if(indexingLock != null){
			indexingLock.release();
			File lockFile = indexingLock.getLockFile();
			indexingLock = null;
			if(lockFile != null)
				lockFile.delete();
		}
	}
	private static CSVIndexer createIndex(
			CSVSequentialIndexingReader seqReader,
			TimeUnit unit, long units,
			TimeoutObject timeoutObject) throws DataSourceIndexException, InterruptedException
	{
		return (CSVIndexer) seqReader.createIndex(
				unit, units, timeoutObject);
	}

	/**
	 * Each check comes before loading, and null always means the caller should re-index. After
	 * loading, a failed check destroys the indexer before returning null.
	 */
	static CSVIndexer getCachedIndexer(File srcFile) throws DatabankDataSourceException
	{	
		CSVIndexer indexer = null;
		
		File indexFile = findIndexFileForFile(srcFile);
		if(indexFile != null)
		{
			if (!verifyTimestamp(indexFile, srcFile)){
				logger.warn("index file exisits, but it is old. Reindexing...");
				return null;
			}
			
			if (!verifyIndexValid(indexFile)){
				logger.warn("index file is invalid");
				return null;
			}
			
			indexer = CSVIndexer.load(
					indexFile.getAbsolutePath(), 
					srcFile.getAbsolutePath(), "r");
			
			// The index file's writability decides the path. A read-only index with verification
			// on is judged only by the sync file, with no attribute comparison.
			boolean readOnly = !indexFile.canWrite();
			if(readOnly && checksumVerification){
				if(!verifySyncForReadonly(indexer, srcFile)){
					logger.warn("databank file is out of sync with index file attrribute in read only environment."
							+ "Only sequential access to databank records is allowed");
					indexer.destroy();
					return null;
				}
				return indexer;
			}	
				
			//For writable env verify the attributes...
			if(!verifyAttributes(indexer, srcFile)){
				logger.warn("index file attributes is out of sync with csv file attributes. Reindexing...");
				indexer.destroy();
				return null;
			}
			return indexer;
		}
		return null;
	}

	/**
	 * The sync file must contain a newline that is not its last character. For example, "2048\n99"
	 * gives a size of 2048 and a checksum of 99, and both must equal the values freshly computed
	 * from the CSV. A missing sync file, an unreadable checksum or a parse error gives false.
	 */
	private static boolean verifySyncForReadonly(CSVIndexer indexer, File srcFile) {
		logger.warn("read only environment. Verifying checksum...");
		File syncFile = findSyncFile(srcFile);
		if(syncFile != null){
			long adler32[] = CSVTools.getSizeAndChecksum(srcFile);
			if(adler32 == null)
				return false;
			long keptChecksum = -1;
			long keptSize = -1;
			try{
				String sKept = FileUtility.fileToString(syncFile);
				int pos = sKept.indexOf('\n');
				if(pos == -1 || pos == sKept.length() - 1){
					logger.warn("cannot read kept databank attributes in read only enviroinment");
					return false;
				}

				String sSize = sKept.substring(0, pos);
				String sChecksum = sKept.substring(pos + 1, sKept.length());
				keptSize = Long.parseLong(sSize);
				keptChecksum = Long.parseLong(sChecksum);
			}catch(Exception e){
				logger.warn("error reading checksum", e);
				return false;
			}
			if(adler32[0] != keptSize || adler32[1] != keptChecksum){
				return false;
			}
			return true;
		}else 
			return false;
	}

	/**
	 * Uses the same path rule as createSyncFile, so the two agree on which file is meant; returns
	 * null when no such file exists.
	 */
	private static File findSyncFile(File dbFile) {
		String canPath;
		try{
			canPath = dbFile.getCanonicalPath();		
		}catch(IOException e){
			canPath = dbFile.getAbsolutePath();
		}
		String syncFilePath = canPath.substring(0, canPath.length() - 3) + Constants.SYNCFILE_SUFFIX;
		File syncFile = new File(syncFilePath);
		if(!syncFile.exists())
			return null;
		return syncFile;
	}

	/**
	 * Compares the CSV's current length and modification time with the values stored in the index.
	 * The lengths must match exactly, while the times may differ by up to 1000 ms either way; for
	 * example, stored 10000 against current 11200 differs by -1200 and fails.
	 */
	private static boolean verifyAttributes(CSVIndexer indexer,	File srcFile) {
		long indexedLastModified = srcFile.lastModified(); 
		long indexedLength = srcFile.length();
		long keptLastModified = indexer.getIndexedLastModified();
		long keptLength =  indexer.getIndexedFilelength();

		if(keptLength != indexedLength)
			return false;
		
		long lastModifiedDifferense =  keptLastModified - indexedLastModified;
		if(lastModifiedDifferense < -1000 || lastModifiedDifferense > 1000){
			logger.warn("remembered timestamp is out of sync with actual timestamp.");
			return false;
		}
		
		return true;
	}

	/**
	 * True when the CSV is not newer than the index file, with equal times counting as valid.
	 */
	private static boolean verifyTimestamp(File indexFile, File srcFile) {
		long indexedLastmodified = srcFile.lastModified();
		long indexLastmodified = indexFile.lastModified();
	
		if( indexedLastmodified <= indexLastmodified)
			return true;
		
		return false;
	}

	/**
	 * The index path is the canonical CSV path plus CACHEFILE_SUFFIX, falling back to the absolute
	 * path when canonicalization fails. Returns null when the index is missing or older than the
	 * CSV.
	 */
	private static File findIndexFileForFile(File srcFile) 
	{	
		String canPath;
		try{
			canPath = srcFile.getCanonicalPath();		
		}catch(IOException e){
			canPath = srcFile.getAbsolutePath();
		}
		
		String indexFilePath = canPath + Constants.CACHEFILE_SUFFIX;
		File indexFile = new File(indexFilePath);
		
		if(!indexFile.exists()){
			return null;
		}
		
		if (!verifyTimestamp(indexFile, srcFile)){
			return null;
		}
		
		return indexFile;
		
	}

	/**
	 * Checks only existence and timestamp; the type marker and stored attributes are not examined.
	 */
	public static boolean isIndexed(File csvFile) {
		assert(csvFile != null);
		File indexFile = CSVTools.findIndexFileForFile(csvFile);
		if(indexFile != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the first four bytes as a big-endian int. A file too short to read, or any other
	 * failure, counts as invalid.
	 */
	private static boolean verifyIndexValid(File indexFile){
		
		if(indexFile == null || !indexFile.exists())
			return false;
		DataInputStream dis = null;
		try{
			FileInputStream fis = new FileInputStream(indexFile);
			dis = new DataInputStream(fis);
			int typeMarker = dis.readInt();
			if(typeMarker != Constants.FILE_INDEXTYPE){
				return false;
			}
		}catch(Exception e){
			return false;
		}
		finally{
			try {
				if(dis != null)
				 dis.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	/**
	 * Builds the index and discards the in-memory indexer, leaving only the index file on disk. On
	 * timeout or data source error, any partial files are removed and the error is rethrown.
	 */
	public static void createIndex(File csvFile, String charset, TimeUnit unit, long units, TimeoutObject timeoutObject) throws InterruptedException, DatabankDataSourceException
	{	
		File indexFile = CSVTools.findIndexFileForFile(csvFile);
		InterprocessLock indexingLock = verifyOrCreateIndexingLock(csvFile);
		try{
			if(indexFile != null && indexFile.exists()) {
				//IndexFile is invalid or file is changed
				if(indexingLock != null)
					indexFile.delete();
			}
			
			CSVIndexer indexer = null;
			CSVSequentialIndexingReader seqReader = new CSVSequentialIndexingReader(
					csvFile.getAbsolutePath(), charset); 
			try{
				seqReader.open(unit, units);
				indexer = CSVTools.createIndex(seqReader, unit, units, timeoutObject);
				indexer.destroy();
				indexFile = CSVTools.findIndexFileForFile(csvFile);
				if(indexFile != null && indexFile.exists()){
					// Setting the index file's time to now keeps verifyTimestamp passing for later
					// loads, and the sync file is written only when the index file was found.
					indexFile.setLastModified(System.currentTimeMillis());
					CSVTools.createSyncFile(csvFile);
				}
			}catch(InterruptedException e){
				indexCleanup(csvFile, indexer);
				throw e;
			}
			catch(DatabankDataSourceException e){
				indexCleanup(csvFile, indexer);
				throw e;
			}
			finally{
				if(seqReader != null)
					try {
						seqReader.close();
					} catch (DataSourceStateException e) {
					}
			}
		}finally{
			if(indexingLock != null)
				releaseIndexingLock(indexingLock);
		}

	}

	/**
	 * Deletes the index file only if findIndexFileForFile still finds it, which requires it to be
	 * no older than the CSV; the sync file is deleted whenever it exists.
	 */
	private static void indexCleanup(File csvFile, CSVIndexer indexer) {

		if(indexer != null)
			indexer.destroy();

		File indexFile = CSVTools.findIndexFileForFile(csvFile);
		if(indexFile != null && indexFile.exists()) {
			//IndexFile is invalid or file is changed
			indexFile.delete();
		}

		File syncFile = CSVTools.findSyncFile(csvFile);		
		if(syncFile != null && syncFile.exists()){
			syncFile.delete();
		}
	}
	
	/**
	 * @param csvFile
	 * @return size and checksum, or null if they cannot be determined
	 */
	static long[] getSizeAndChecksum(File csvFile){
		if (csvFile == null || !csvFile.exists()){
			logger.warn("cannot determine file checsum, file " + 
					((csvFile == null)?"null":csvFile.getName()) + "doesn't exist");
			return null;
		}
		
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(csvFile);
		} catch (FileNotFoundException e) {
			logger.warn("cannot determine file checsum", e);
			return null;
		}

		// Reads up to 256 KiB per channel read and feeds the checksum in portions of at most 128
		// KiB. For a 300 KiB file, the first read of 256 KiB gives two portions of 128, a second
		// read of 44 KiB gives one portion, and fSize ends at 300 KiB.
		FileChannel channel = fin.getChannel();
		ByteBuffer buffer = ByteBuffer.allocate(1024 * 256);
		final int readPortion = 1024 * 128;
		byte[] bytes = new byte[readPortion];
		int nRead = 0;
		Adler32 checkSum = new Adler32();
		long fSize = 0;
		try{
			while ((nRead = channel.read(buffer)) != -1 ) {
				// A read that returns zero bytes just loops to read again, without touching the
				// checksum.
				if (nRead == 0){
					continue;
				}
				// Setting position 0 and limit nRead exposes exactly the bytes just read, since
				// each read starts from a cleared buffer.
				buffer.position(0);
				buffer.limit(nRead);
				while(buffer.hasRemaining()){
					int nGet = Math.min(buffer.remaining(), readPortion);
					// fSize sums the portions to the file length; element 0 of the result is
					// what the sync file stores and what the read-only check compares.
					fSize += nGet;
					buffer.get(bytes, 0, nGet);
					checkSum.update(bytes, 0, nGet);
				}
				buffer.clear();
			}
		}catch(IOException e){
			// Returning null makes createSyncFile write nothing and makes the read-only sync check
			// fail.
			logger.warn("error calculating checksum", e);
			return null;
		}
		finally{
			if(channel != null){
				try {
					channel.close();
				} catch (Exception e) {
				}
			}
			if(fin != null){
				try {
					fin.close();
				} catch (Exception e) {
				}
			}
		}
		// Element 1 is the Adler-32 value of every byte read, in file order.
		long[] ret = new long[2];
		ret[0] = fSize;
		ret[1] = checkSum.getValue();
		return ret;	
	}
	
}//CSVTools
