/*
 * Runs a JDBC query for a databank alias, copies every row of its result set into a data file plus
 * an offset index file in a temp folder, and wraps them in a sequential, randomized or shuffled
 * data source. createDataSource drives the flow: createRSDataFileAndIndex checks the query info,
 * registers the driver if needed, connects and executes under one time budget held by a
 * DatabaseTimes, and createRSDataFile then writes both files. The query info is serialized beside
 * the data so verifyCahedInfo can later compare it, and getRSDataFile judges an existing file by
 * its age and its index's completion marker. The folder is per running session when a session id
 * is given, otherwise a shared folder cached in a static field.
 */
package oracle.oats.common.databank.tools.database;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.Constants;
import oracle.oats.common.databank.DataSourceDefinition;
import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.UsageMode;
import oracle.oats.common.databank.datasource.DataSourceIndexException;
import oracle.oats.common.databank.datasource.DataSourceInterruptedException;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.database.DatabaseDataSource;
import oracle.oats.common.databank.datasource.database.DatabaseRandomizedDataSource;
import oracle.oats.common.databank.datasource.database.DatabaseShuffledDataSource;
import oracle.oats.common.databank.datasource.database.DatabaseSrcDefinition;
import oracle.oats.common.databank.datasource.database.DelegatingDriver;
import oracle.oats.common.databank.datasource.database.QueryInfo;
import oracle.oats.common.databank.datasource.database.internal.RSDataInfo;
import oracle.oats.common.databank.datasource.database.internal.RSIndexer;
import oracle.oats.common.databank.datasource.database.internal.RSRecordRAReader;
import oracle.oats.common.databank.datasource.database.internal.RSShuffledInMemoryIndex;
import oracle.oats.common.databank.datasource.internal.IndexBuffer;
import oracle.oats.common.databank.datasource.internal.StringByteBuffer;
import oracle.oats.util.RuntimeSession;
import oracle.oats.utilities.OatsTempFolder;

public class DatabaseTools {
	public static final String RS_SUF = ".rs";
	private static final String DAT_PREF = "dat_";
    /**
     * 15 × 60 × 1000 = 900,000 milliseconds, so as a validTime for getRSDataFile it must be paired
     * with TimeUnit.MILLISECONDS.
     */
    public static final long DEFAULT_DATA_VALID_TIME = 15 * 60 * 1000; // 15
																		// minutes
																		// valid
																		// time
	private static final String CACHED_INFO_SUF = ".qinfo";
	/**
	 * Set lazily by getTempDirName and shared by every call without a session id; nothing resets
	 * it, so the first folder found is kept for the life of the class.
	 */
	private static String s_tempDir = null;

	/**
	 * Always rebuilds the data file and index from a fresh query rather than reusing a cached one.
	 * srcDefinition must be a DatabaseSrcDefinition; the asserts only run with assertions enabled,
	 * otherwise a wrong type fails at the cast.
	 */
	public static DatabankDataSource createDataSource(String alias,
			UsageMode usageMode, DataSourceDefinition srcDefinition,
			TimeUnit unit, long units) throws DatabankDataSourceException,
			DataSourceInterruptedException {
		assert srcDefinition != null;
		assert srcDefinition instanceof DatabaseSrcDefinition;

		RuntimeSession runningSession = ((DatabaseSrcDefinition) srcDefinition).getRuntimeSession();
		String runningSessionId = null;
		if(runningSession!=null)
			runningSessionId = runningSession.getId();
		
	    QueryInfo qInfo = ((DatabaseSrcDefinition) srcDefinition).getQueryInfo();
		// One tracker measures connection, query and processing time against the single budget
		// given by unit and units.
		DatabaseTimes timeTrack = new DatabaseTimes(unit, units);
		
		RSDataInfo dataInfo;
		try {
			dataInfo = createRSDataFileAndIndex(alias, qInfo, runningSessionId, unit, units, null, timeTrack);
					
			// Written only after the data file exists; a failure to write it is swallowed, which
			// just makes verifyCahedInfo return false later.
			createCachedQueryInfo(qInfo, alias, runningSessionId);
		} catch (InterruptedException e) {
			throw new DataSourceInterruptedException("Timeout: "
					+ timeTrack.toString(), e);
		}
		// The copy may use up the budget after its last check, so it is tested again here before
		// any reader is opened.
		if (timeTrack.isTimeout()) {
			throw DatabankDataSourceException.createConnectionTimeout(alias,
					timeTrack.getConnectionTime());
		}
		TimeUnit aUnit = TimeUnit.MILLISECONDS;
		// Remaining milliseconds; only the RANDOM_UNIQUE branch uses them, while the SEQUENTIAL
		// and RANDOM branches open with the caller's full original budget.
		long newUnits = timeTrack.getRemainingTime();

		RSRecordRAReader reader = null;
		RSIndexer indexer = null;

		try {
			reader = RSRecordRAReader.createRSRecordReader(dataInfo);
			indexer = new RSIndexer(dataInfo);
		} catch (IOException e) {
			throw new DatabankDataSourceException("Error creating indexer.", e);
		}
		long seed = usageMode.getSeed();
		switch (usageMode.selectionMode) {
		case SEQUENTIAL:
			DatabaseDataSource ds = new DatabaseDataSource(reader, indexer);
			ds.open(unit, units);
			return ds;
		case RANDOM:
			DatabaseRandomizedDataSource rdDataSource = null;
			if (usageMode.m_useRange)
				rdDataSource = new DatabaseRandomizedDataSource(reader,
						indexer, seed, usageMode.m_rangeMin,
						usageMode.m_rangeMax);
			else
				rdDataSource = new DatabaseRandomizedDataSource(reader,
						indexer, seed);
			rdDataSource.open(unit, units);
			return rdDataSource;
		case RANDOM_UNIQUE:
			try {
				// Without a range, -1 and Integer.MAX_VALUE are passed to shuffle as the bounds.
				int rangeMin = -1, rangeMax = Integer.MAX_VALUE;
				if (usageMode.m_useRange) {
					rangeMin = usageMode.m_rangeMin;
					rangeMax = usageMode.m_rangeMax;
				}
				RSShuffledInMemoryIndex shIndex = indexer.shuffle(seed,
						rangeMin, rangeMax, aUnit, newUnits, null);
				DatabaseShuffledDataSource shSrc = new DatabaseShuffledDataSource(
						reader, shIndex);
				shSrc.open(aUnit, newUnits);
				return shSrc;
			} catch (InterruptedException ie) {
				throw new DataSourceInterruptedException(
						"Timeout while shuffling index: " + timeTrack.toString(), ie);
			}
			catch(DataSourceIndexException dse) {
				// A too-many-records failure is rethrown unchanged; a single-record result falls
				// back to a sequential source opened with the original budget, and any other index
				// failure is wrapped.
				if(dse.getMessage()==DataSourceIndexException.TOOMANY_RECORDS_EXCEPTION)
					throw dse;
				else if(dse.getMessage().equals(RSIndexer.SINGLE_RECORD)) {
					DatabaseDataSource ds1 = new DatabaseDataSource(reader, indexer);
					ds1.open(unit, units);
					return ds1;
				}
				else
					throw new DatabankDataSourceException("Error shuffling indexes.", dse);
			}
			catch (DatabankDataSourceException e) {
				throw new DatabankDataSourceException("Error shuffling indexes.", e);
			}
		// Any other selection mode yields null, so callers must handle a missing source.
		default:
			return null;
		}

	}

	/**
	 * Overwrites <tempDir><alias>.qinfo using Java serialization. Every IOException is ignored,
	 * including NotSerializableException when QueryInfo cannot be serialized, so the cache file
	 * may simply be absent afterwards.
	 */
	static void createCachedQueryInfo(QueryInfo info, String alias,
			String runningSessionId) {
		String tempDir;
		if (runningSessionId == null)
			tempDir = getTempDirName();
		else
			tempDir = getTempDirNamePerRunningSession(runningSessionId);
		String fileName = tempDir + alias + CACHED_INFO_SUF;
		File cachedInfo = new File(fileName);
		ObjectOutputStream out = null;
		try {
			cachedInfo.createNewFile();
			out = new ObjectOutputStream(new FileOutputStream(cachedInfo));
			out.writeObject(info);
		} catch (IOException e) {
			// we can live with no cached info
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Rejects query info that is not fully set or whose password is still encrypted; a non-null
	 * qInfo is only asserted.
	 */
	private static void verifyQueryInfo(QueryInfo qInfo)
			throws DatabankDataSourceException {
		assert qInfo != null;
		if (!qInfo.isSet())
			throw new DatabankDataSourceException(
					"Incomplete database information.");
		if (!qInfo.getPassword().isResolved())
			throw new DatabankDataSourceException(
					"Database password for database \"" + qInfo.getUrl()
							+ "\" is encrypted and not resolved.");
	}

	/**
	 * Returns the new data file's info. Driver-reported timeouts and user cancels come out as
	 * InterruptedException, while budget timeouts and other failures come out as
	 * DatabankDataSourceException. The result set, statement and connection are closed in the
	 * finally block on every path.
	 */
	public static RSDataInfo createRSDataFileAndIndex(String alias,
			QueryInfo qInfo, String runningSessionId, TimeUnit unit,
			long units, TimeoutObject timeoutObject, DatabaseTimes timeTrack)
			throws DatabankDataSourceException, InterruptedException {
		
		verifyQueryInfo(qInfo);
		// Direct callers may pass no tracker, in which case the budget is measured from here.
		if(timeTrack == null)
			timeTrack = new DatabaseTimes(unit, units);
		
		String driver = qInfo.getDriver();
		String userName = qInfo.getUsername();
		String pswd = qInfo.getPassword().getPassword();
		String url = qInfo.getUrl();
		String sql = qInfo.getStatement();

		// Fails unless the driver is already registered or can be loaded from the driver class
		// loader.
		testDriver(driver, qInfo.getDriverClassLoader());

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		// 1. connect to database, create result set
		String dbAliasString = "Databank " + alias + ": ";
		int oldConnTimeout = DriverManager.getLoginTimeout();
		try {
			// The login timeout is JVM-wide and applies to every DriverManager connection. The
			// previous value is put back after the connect, and before a failed connect is
			// rethrown.
			DriverManager.setLoginTimeout(Constants.DEFAULT_DATABASE_CONNECTION_TIME);
			try {
				// Only when both are empty is the URL-only form used; "" with a password, or a
				// user with "", takes the three-argument form. Neither may be null.
				if (userName.length() <= 0 && pswd.length() <= 0)
					conn = DriverManager.getConnection(url);
				else
					conn = DriverManager.getConnection(url, userName, pswd);
			} catch (SQLException e) {
				DriverManager.setLoginTimeout(oldConnTimeout);
				if (e instanceof SQLTimeoutException) {
					// The connection time is recorded before converting the timeout, so
					// createDataSource's message can report it.
					timeTrack.setConnectionTime();
					throw new InterruptedException(
							dbAliasString + "Database connection timeout caused by driver: " + e.getMessage());
				} else {
					throw DatabankDataSourceException
							.createCannotConnectDatabase(alias, e);
				}
			}
			DriverManager.setLoginTimeout(oldConnTimeout);
			timeTrack.setConnectionTime();
			if (timeTrack.isTimeout())
				throw DatabankDataSourceException.createConnectionTimeout(
						alias, timeTrack.getConnectionTime());

			// A non-null value in timeoutObject means the user cancelled; this is checked after
			// connecting, after the query, and every 1000 rows during the copy.
			if (timeoutObject != null && (timeoutObject.get() != null)){
				throw new InterruptedException(
						dbAliasString + "User canceled database connection.");}

			try {
				if (conn.isClosed())
					throw new DatabankDataSourceException(dbAliasString + "Database connection is closed.");
				stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
			} catch (SQLException e) {
				throw new DatabankDataSourceException(
						dbAliasString + "Error creating sql statement.", e);
			}

			if (timeTrack.isTimeout())
				throw DatabankDataSourceException.createConnectionTimeout(
						alias, timeTrack.getConnectionTime());

			timeTrack.setQueryStartTime();
			try {
				// The remaining milliseconds are truncated to whole seconds: 4,500 ms gives 4 s,
				// and anything under 1,000 ms gives 0, which JDBC treats as no limit.
				stmt.setQueryTimeout((int) (timeTrack.getRemainingTime() / 1000));
				rs = stmt.executeQuery(sql);
			} catch (SQLException e) {
				// Closing here as well as in the finally block is harmless because JDBC close on
				// an already closed object does nothing.
				try {
					// close statement and connection right away
					stmt.close();
					conn.close(); 
				} catch (SQLException e1) { 
					// ignore
				}
				if (e instanceof SQLTimeoutException) {
					timeTrack.setQueryTime();
					throw new InterruptedException(
							dbAliasString + "Database execute query timeout caused by driver: " + e.getMessage());
				} else {
					throw DatabankDataSourceException.createCannotExecuteQuery(
							alias, sql, e);
				}
			}
			timeTrack.setQueryTime();
			if (timeTrack.isTimeout())
				throw DatabankDataSourceException.createQueryTimeout(alias,
						timeTrack.getConnectionTime(),
						timeTrack.getQueryTime());

			if (timeoutObject != null && (timeoutObject.get() != null)){
				throw new InterruptedException(
						dbAliasString + "User canceled database query.");}

			// 2. create data file and index:
			RSDataInfo rsDataInfo = createRSDataFile(alias, rs,
					runningSessionId, timeTrack.getRemainingTime(), timeoutObject, timeTrack);
			return rsDataInfo;

		} finally {
			// 3. close rs, stmt and connection:
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				// we can live with
			}
		}
	}

	/**
	 * The data file holds the column-name record and then one record per row, each written by
	 * StringByteBuffer.writeUTF. The index file holds a marker int, a line-count int, a
	 * column-count int, a reserved long and one long data offset per row. Any failure or cancel
	 * deletes both files, so only a finished pair is left on disk.
	 */
	private static RSDataInfo createRSDataFile(String alias, ResultSet rs, String runningSessionId, long timeout, 
			TimeoutObject timeoutObject, DatabaseTimes timeTrack)
			throws DatabankDataSourceException, InterruptedException {
		String dbAliasString = "Databank " + alias + ": ";
		String tempDir;
		if (runningSessionId == null)
			tempDir = getTempDirName();
		else
			tempDir = getTempDirNamePerRunningSession(runningSessionId);
		File rsFile;
		
		// remove any old data file and index
		getRSDataFile(alias, runningSessionId, TimeUnit.MILLISECONDS, 0, true);
		String fileName = getRSFileName(alias);
		rsFile = new File(tempDir + fileName);
		try {
			rsFile.createNewFile();
		} catch (IOException e) {
			throw new DatabankDataSourceException(dbAliasString
					+ "Error creating data file.", e);
		}

		// 2. now it's time to create index file
		File indexFile = new File(rsFile.getParentFile(), rsFile.getName()
				+ Constants.CACHEFILE_SUFFIX);
		try {
			indexFile.createNewFile();
		} catch (IOException e) {
			throw new DatabankDataSourceException(dbAliasString
					+ "Error creating index file.", e);
		}
		
		// 3. read from query and write all to the created file & index and check timeout
		timeTrack.setProcessingStartTime();
		ResultSetMetaData md;
		RandomAccessFile raDataFile, raIndexFile;
		try {
			md = rs.getMetaData();
			raDataFile = null;
			raIndexFile = null;
		} catch (SQLException e) {
			throw new DatabankDataSourceException(dbAliasString
					+ "Error retrieving result set metadata.", e);
		}
		try {
			raDataFile = new RandomAccessFile(rsFile, "rw");
			raIndexFile = new RandomAccessFile(indexFile, "rw");

			// 3.1. write header info to index:
			raIndexFile.writeInt(256); // marker: index not finished yet
			raIndexFile.writeInt(0); // number of lines in result set; will write
										// on done...
			
			StringByteBuffer rsBuffer = new StringByteBuffer(raDataFile.getChannel());
			int nColumns = md.getColumnCount();
			raIndexFile.writeInt(nColumns);
			raIndexFile.writeLong(0); // reserved, not needed now
	
			// 3.2. first - write column headers:
			String[] headers = new String[nColumns];
			for (int i = 0; i < nColumns; i++)
				headers[i] = md.getColumnName(i + 1);
			// The returned byte length of the header record becomes the first row's offset.
			int len = rsBuffer.writeUTF(headers);
	
			// 3.3. now, write all other records into the file
			IndexBuffer indexBuffer = new IndexBuffer(raIndexFile.getChannel());
			long offset = len;
			int lineCount = 0;
			while (rs.next()) {
				String[] values = new String[nColumns];
				for (int i = 0; i < nColumns; i++)
					values[i] = getColumnValue(rs, i + 1, alias, md, headers[i]);
	
				len = rsBuffer.writeUTF(values);
				// write index
				indexBuffer.addLong(offset);
				// Offsets accumulate record lengths: with a 30-byte header and rows of 12 and 15
				// bytes, the index holds 30 and 42, and the next row would start at 57.
				offset += len;
				// Time and cancel are checked only at rows 1000, 2000 and so on, so either can be
				// noticed up to 999 rows late.
				if(++lineCount!=0 && lineCount%1000==0){
					if(timeTrack.isTimeout()) 
						throw DatabankDataSourceException.createProcessingTimeout(alias, 
								timeTrack.getConnectionTime(), timeTrack.getQueryTime(), timeTrack.getProcessingTime());
					if (timeoutObject != null && (timeoutObject.get() != null)){
						throw new InterruptedException(dbAliasString + "User canceled database query.");
					}
				}
			}
			// Both buffers must reach the channels before the header is patched and the files are
			// closed, or buffered records would be lost.
			rsBuffer.flush();
			indexBuffer.flush();
			// update number of lines and version:
			raIndexFile.seek(Constants.LINECOUNT_OFFSET);
			raIndexFile.writeInt(lineCount);
			// The completion marker is written last, so a copy that stops early leaves 256 in
			// place and verifyIndexFile rejects the file.
			raIndexFile.seek(0);
			raIndexFile.writeInt(Constants.RS_INDEXTYPE); // marker: index complete

			try {
				raIndexFile.close();
				raDataFile.close();
			} catch (IOException e) {
				// not a big deal
			}
			// Both timestamps are set at completion, so the age that getRSDataFile measures starts
			// when the copy finished.
			rsFile.setLastModified(System.currentTimeMillis());
			indexFile.setLastModified(System.currentTimeMillis());
			return new RSDataInfo(rsFile, nColumns);
		} catch (DatabankDataSourceException | InterruptedException e) {
			// A timeout, a cancel or a column that cannot be read ends the copy: both files are
			// closed and deleted, as for the failures below.
			try {
				// Both files are already open whenever either of these exceptions can be thrown,
				// which is why no null checks are needed here.
				raIndexFile.close();
				raDataFile.close();
			} catch (IOException e1) {
			}
			indexFile.delete();
			rsFile.delete();
			throw e;
		} catch (SQLException e) {
			// close and delete both files
			if (raIndexFile != null)
				try {
					raIndexFile.close();
				} catch (IOException e1) {
				}
			if (raDataFile != null)
				try {
					raDataFile.close();
				} catch (IOException e1) {
				}
			if (indexFile != null)
				indexFile.delete();
			if (rsFile != null)
				rsFile.delete();
			// A driver timeout during reading is recorded as processing time and reported like the
			// other driver timeouts.
			if(e instanceof SQLTimeoutException){
				timeTrack.setProcessingTime();
				throw new InterruptedException(dbAliasString
						+ "Database connection timeout caused by driver: " + e.getMessage());
			}
			else
				throw new DatabankDataSourceException(dbAliasString
					+ "Cannot retrieve data from database.", e);
		} catch (IOException e) {
			// This also covers the files failing to open, hence the null checks before closing.
			if (raIndexFile != null)
				try {
					raIndexFile.close();
				} catch (IOException e1) {
				}
			if (raDataFile != null)
				try {
					raDataFile.close();
				} catch (IOException e1) {
				}
			if (indexFile != null)
				indexFile.delete();
			if (rsFile != null)
				rsFile.delete();
			
			throw new DatabankDataSourceException(dbAliasString
					+ "Error writing data to file.", e);
		}
	}

	/**
	 * Reads a column with the getter matching its JDBC type and returns String.valueOf the result.
	 * SQL NULL gives "null" for the object-returning getters, but 0, 0.0 or false for the
	 * primitive ones, so a NULL INTEGER becomes "0"; BIT is read as a byte, giving "1" or "0".
	 */
	private static String getColumnValue(ResultSet rs, int columnIndex,
			String alias, ResultSetMetaData md, String columnName)
			throws DatabankDataSourceException {
		Object obj = new Object();
		try {
			int type = md.getColumnType(columnIndex);
			switch (type) {
			case Types.NVARCHAR:
			case Types.VARCHAR:
				obj = rs.getString(columnIndex);
				break;

			case Types.BIT:
				obj = rs.getByte(columnIndex);
				break;

			case Types.SMALLINT:
				obj = rs.getShort(columnIndex);
				break;

			case Types.INTEGER:
				obj = rs.getInt(columnIndex);
				break;

			case Types.DECIMAL:
			case Types.NUMERIC:
				obj = rs.getBigDecimal(columnIndex);
				break;

			case Types.DOUBLE:
				obj = rs.getDouble(columnIndex);
				break;

			case Types.FLOAT:
				obj = rs.getFloat(columnIndex);
				break;

			case Types.DATE:
				obj = rs.getDate(columnIndex);
				break;

			case Types.BOOLEAN:
				obj = rs.getBoolean(columnIndex);
				break;
			case Types.BIGINT:
				obj = rs.getLong(columnIndex);
				break;

			default:
				obj = rs.getObject(columnIndex);
			}
		} catch (SQLException e) {
			throw new DatabankDataSourceException("Databank " + alias
					+ ":  Error reading database column: " + columnName);
		}
		return String.valueOf(obj);
	}

	/**
	 * Returns the existing data file only if it is younger than validTime and its index carries
	 * the completion marker, otherwise null. Files are deleted when deleteOld is set or the index
	 * is invalid: with a 15-minute validTime, a 20-minute-old file and deleteOld false yields null
	 * but is kept, while a 5-minute-old file whose marker is still 256 is deleted.
	 */
	static File getRSDataFile(String alias, String runningSessionId, TimeUnit unit,
			long validTime, boolean deleteOld) {
		String fileName = getRSFileName(alias);
		String tempDir;
		if (runningSessionId == null)
			tempDir = getTempDirName();
		else
			tempDir = getTempDirNamePerRunningSession(runningSessionId);

		File f = new File(tempDir + fileName);
		if (!f.exists())
			return null;
		File indexFile = new File(f.getParentFile(), f.getName()
				+ Constants.CACHEFILE_SUFFIX);

		long timeStamp = f.lastModified();
		boolean fileValid = true;
		if (System.currentTimeMillis() - timeStamp < unit.toMillis(validTime)) {
			fileValid = verifyIndexFile(indexFile);
			if (fileValid)
				return f;
		}

		if (deleteOld || !fileValid) {
			if (indexFile.exists())
				indexFile.delete();
			f.delete();
		}
		return null;
	}

	/**
	 * Only the first int is read; a missing file, a file shorter than four bytes or any other read
	 * error counts as not complete.
	 */
	private static boolean verifyIndexFile(File indexFile) {
		if (!indexFile.exists())
			return false;
		DataInputStream dis = null;
		try {
			FileInputStream fis = new FileInputStream(indexFile);
			dis = new DataInputStream(fis);
			int type_marker = dis.readInt();
			if (type_marker != Constants.RS_INDEXTYPE) // index complete marker
				return false;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (IOException e) {
			}
		}
		return true;
	}
	
	/**
	 * Reads alias.qinfo from the data file's folder and relies on QueryInfo.equals for the
	 * comparison; a missing file or any read or deserialization error gives false.
	 */
	static boolean verifyCahedInfo(QueryInfo curInfo, File rsFile, String alias){
		if(!rsFile.exists())
			return false;
		File folder = rsFile.getParentFile();
		if(folder==null)
			return false;
		File cachedFile = new File(folder, alias+CACHED_INFO_SUF);
		if(!cachedFile.exists())
			return false;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(cachedFile));
			QueryInfo cachedInfo = (QueryInfo) in.readObject();
			return curInfo.equals(cachedInfo);

		} catch (Exception e) {
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		return false;
	}

	/**
	 * A registered driver is recognised only by the exact class name of the registered Driver
	 * object.
	 */
	private static void testDriver(String driver, ClassLoader driverCL)
			throws DatabankDataSourceException {
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		boolean found = false;
		while (drivers.hasMoreElements()) {
			Driver drv = drivers.nextElement();
			if (drv.getClass().getName().equals(driver)) {
				found = true;
				break;
			}
		}

		if (found) {
			return;
		}

		if (driverCL == null) {
			throw new DatabankDataSourceException("Driver: " + driver
					+ " is not registered.");
		}
		try {
			Class driverC = Class.forName(driver, true, driverCL);
			Driver realDriver = (Driver) driverC.newInstance();
			// Registered through DelegatingDriver rather than directly because DriverManager hands
			// out only drivers whose class the caller's class loader can see, and the real driver
			// here comes from driverCL.
			DriverManager.registerDriver(new DelegatingDriver(realDriver));
		} catch (Exception e) {
			throw new DatabankDataSourceException(
					"Cannot register driver: " + driver, e);
		}
	}

	/*
	 * this method returns current location of temp directory, ending with a
	 * separator
	 */
	private static String getTempDirName() {
		// Two threads may both compute the path; each stores the same complete value.
		if (s_tempDir == null) {
			// Built in a local, so another thread never sees the path without its separator.
			String tempDir;
			File oatsTempDir = OatsTempFolder.getFolder();
			if(oatsTempDir==null)
				tempDir = System.getProperty("java.io.tmpdir");
			else
				tempDir = oatsTempDir.getAbsolutePath();
			if (tempDir.endsWith(File.separator) == false)
				tempDir += File.separator;
			s_tempDir = tempDir;
		}
		return s_tempDir;

	}
	
	/**
	 * Not cached: the session folder is looked up on every call, and the shared temp folder is
	 * used when the session has none.
	 */
	private static String getTempDirNamePerRunningSession(String id){
		File sessionDir = OatsTempFolder.getFolderForSession(id);
		if(sessionDir==null)
			return getTempDirName();
		String sessionPath = sessionDir.getAbsolutePath();
		if (sessionPath.endsWith(File.separator) == false)
			sessionPath += File.separator;
		return sessionPath;
	}

	/**
	 * An alias of "orders" gives "dat_orders.rs"; the index file adds Constants.CACHEFILE_SUFFIX
	 * to that name.
	 */
	private static String getRSFileName(String alias) {
		return DAT_PREF + alias + RS_SUF;
	}
}
