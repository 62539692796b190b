/*
 * Static entry points for databank data: creating a data source from a usage mode, and indexing,
 * reading or testing CSV files and database queries. createDataSource sends FILE usage modes to
 * CSVTools and every other source type to DatabaseTools. The CSV helpers first check that the file
 * exists, wrapping a FileNotFoundException in DataSourceIOException if it does not.
 * getCharsetByBOM reads a file's byte-order mark to find its charset and returns null on any
 * failure.
 */
package oracle.oats.common.databank.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.DataSourceDefinition;
import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.UsageMode;
import oracle.oats.common.databank.datasource.DataSourceIOException;
import oracle.oats.common.databank.datasource.DataSourceInterruptedException;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.csv.internal.Util;
import oracle.oats.common.databank.datasource.database.QueryInfo;
import oracle.oats.common.databank.tools.csv.CSVDataSourceContent;
import oracle.oats.common.databank.tools.csv.CSVTools;
import oracle.oats.common.databank.tools.database.DatabaseDataSourceContent;
import oracle.oats.common.databank.tools.database.DatabaseTools;
import oracle.oats.utilities.DeploymentLogger;

public class DatabankTools {

	final static DeploymentLogger deploymentLogger = new DeploymentLogger();

	/**
	 * A random UUID string is used as the alias, so each call gets a distinct alias.
	 */
	public static DatabankDataSource createDataSource(UsageMode usageMode,
			DataSourceDefinition srcDefinition, TimeUnit timeUnit, long timeout)
			throws DatabankDataSourceException {
		return createDataSource(UUID.randomUUID().toString(), usageMode,
				srcDefinition, timeUnit, timeout);
	}

	public static DatabankDataSource createDataSource(String alias,
			UsageMode usageMode, DataSourceDefinition srcDefinition,
			TimeUnit timeUnit, long timeout) throws DatabankDataSourceException,
			DataSourceInterruptedException {
		// These checks run only when assertions are enabled; the same holds for the type check
		// below.
		assert (alias != null);

		assert (usageMode != null);

		// The definition may be null; when one is given, its source type must match the usage
		// mode.
		if (srcDefinition != null)
			assert (usageMode.sourceType == srcDefinition.getSrcType());


		if (deploymentLogger.isInfoEnabled()) {
			// A seed of 0 is replaced with the current time only when info logging is on, so the
			// logged usage shows the seed that is used. With logging off, 0 is passed on
			// unchanged.
			if (usageMode.getSeed() == 0) {
				// overwriting seed value with current timemillis
				usageMode.setSeed(System.currentTimeMillis());
			}

			deploymentLogger.info("creating data source for databank \""
					+ alias + "\". Databank usage: " + usageMode.toString(),
					true);
		}

		if (usageMode.sourceType == UsageMode.SourceType.FILE) {
			return CSVTools.createDataSource(alias, usageMode, srcDefinition,
					timeUnit, timeout);
		} else {
			return DatabaseTools.createDataSource(alias, usageMode,
					srcDefinition, timeUnit, timeout);
		}
	}

	public static boolean isIndexed(File csvFile) {
		// A null file reports as not indexed instead of failing.
		if (csvFile == null)
			return false;

		return CSVTools.isIndexed(csvFile);
	}

	public static void createIndex(File csvFile, String charset,
			TimeUnit timeUnit, long timeout, TimeoutObject timeoutObject)
			throws InterruptedException, DatabankDataSourceException {
		// Fails early with an I/O exception so CSVTools is never asked to index a missing file.
		if (!csvFile.exists()) {
			throw new DataSourceIOException(new FileNotFoundException(
					"csvFile: " + csvFile.getPath() + " does not exist"));
		}

		CSVTools.createIndex(csvFile, charset, timeUnit, timeout, timeoutObject);
	}

	public static DataSourceContent getContent(File csvFile, String charset)
			throws DatabankDataSourceException {
		// Same existence check as createIndex, done before content is loaded.
		if (!csvFile.exists()) {
			throw new DataSourceIOException(new FileNotFoundException(
					"csvFile: " + csvFile.getPath() + " does not exist"));
		}

		return CSVDataSourceContent.create(csvFile, charset);
	}

	public static DataSourceContent getContent(QueryInfo qInfo, String alias,
			TimeUnit timeUnit, long timeout) throws DatabankDataSourceException {
		return DatabaseDataSourceContent.create(qInfo, alias, timeUnit, timeout);
	}

	public static DataSourceContent testDatabase(QueryInfo qInfo, String alias,
			TimeUnit timeUnit, long timeout, TimeoutObject timeoutObject)
			throws DatabankDataSourceException {
		return DatabaseDataSourceContent.createNew(qInfo, alias, timeUnit,
				timeout, timeoutObject);
	}

	public static String getCharsetByBOM(File csvFile) {
		if (csvFile == null || !csvFile.exists())
			return null;

		FileInputStream fis = null;

		String charset = null;

		try {
			// One-element arrays act as out parameters that Util fills with the charset and the
			// offset of the byte-order mark.
			String[] charsets = new String[1];
			int[] offsets = new int[1];

			fis = new FileInputStream(csvFile);

			Util.getCharsetByBOMMarkerAndSkipIt(fis, charsets, offsets);

			charset = charsets[0];
		} catch (Exception e) {
			charset = null;
		} finally {
			// The stream is closed whenever it was opened, even if reading failed, and close
			// errors are ignored.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return charset;
	}
}
