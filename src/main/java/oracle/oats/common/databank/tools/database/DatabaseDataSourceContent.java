package oracle.oats.common.databank.tools.database;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.Constants;
import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.datasource.DataSourceFieldException;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.DatabankDataSourceRecord;
import oracle.oats.common.databank.datasource.database.DatabaseDataSource;
import oracle.oats.common.databank.datasource.database.QueryInfo;
import oracle.oats.common.databank.datasource.database.internal.RSDataInfo;
import oracle.oats.common.databank.datasource.database.internal.RSIndexer;
import oracle.oats.common.databank.datasource.database.internal.RSRecordRAReader;
import oracle.oats.common.databank.tools.DataSourceContent;

import org.apache.log4j.Logger;

public class DatabaseDataSourceContent extends DataSourceContent {

    private static final Logger logger = Logger.getLogger(DatabaseDataSourceContent.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Create content for the Databank. A valid cached data source is reused, otherwise a new one is created.
     *
     * @param queryInfo
     *        database source queryInfo.
     * @param databankName
     *        Databank name.
     * @param timeUnit
     *        the time unit of the time out.
     * @param timeout
     *        timeout parameter.
     *
     * @return the data source content.
     * @throws DatabankDataSourceException
     */
    public static DataSourceContent create(QueryInfo queryInfo, String databankName, TimeUnit timeUnit, long timeout)
            throws DatabankDataSourceException {
        // No TimeoutObject is passed down to the rebuild.
        return create(queryInfo, databankName, timeUnit, timeout, null);
    }

    /**
     * Create content for the Databank. A valid cached data source is reused, otherwise a new one is created.
     *
     * @param queryInfo
     *        database source queryInfo.
     * @param databankName
     *        Databank name.
     * @param timeUnit
     *        the time unit of the time out.
     * @param timeout
     *        timeout parameter.
     *
     * @return the data source content.
     * @throws DatabankDataSourceException
     */
    public static DataSourceContent create(QueryInfo queryInfo, String databankName, TimeUnit timeUnit, long timeout, TimeoutObject timeoutObject)
            throws DatabankDataSourceException {

        DataSourceContent newDS = null;

        // The caller's timeUnit and timeout are not used for this lookup; the default data valid
        // time (15 minutes) is passed instead. A null result means there is no cached data file, so
        // the source is rebuilt.
        File odsFile = DatabaseTools.getRSDataFile(databankName, null, TimeUnit.MILLISECONDS, DatabaseTools.DEFAULT_DATA_VALID_TIME, false);
        if (odsFile != null) {

            // Validate the cached Databank data source against the current database configuration
            boolean validCache = DatabaseTools.verifyCahedInfo(queryInfo, odsFile, databankName);

            if (validCache) {

                // The cached and current queries match. Create an RSRecordRAReader based on the cached Databank
                // data source.
                File idxFile = new File(odsFile.getParentFile(), odsFile.getName() + Constants.CACHEFILE_SUFFIX);
                // Checked only when assertions are enabled. Otherwise a missing index file shows
                // up only through the RSIndexer constructor below.
                assert idxFile.exists();

                RSIndexer indexer;
                try {
                    indexer = new RSIndexer(odsFile, idxFile);
                } catch (IOException e) {
                    throw new DatabankDataSourceException("Error creating indexer", e);
                }
                // The field count read from the index sizes the RSDataInfo, so the reader and
                // indexer agree on record width.
                final int metadataSize = indexer.getFieldCount();

                RSDataInfo rsDataInfo = new RSDataInfo(odsFile, metadataSize);

                RSRecordRAReader recordReader = RSRecordRAReader.createRSRecordReader(rsDataInfo);
                newDS = setContentByDataSource(recordReader, indexer);
            } else {
                // Recreate the Databank data source
                newDS = createNew(queryInfo, databankName, timeUnit, timeout, timeoutObject);
            }
        } else {
            newDS = createNew(queryInfo, databankName, timeUnit, timeout, timeoutObject);
        }

        return newDS;
    }

    private static DataSourceContent setContentByDataSource(RSRecordRAReader recordReader, RSIndexer indexer) throws DatabankDataSourceException,
            DataSourceFieldException {
        DatabaseDataSource ds = new DatabaseDataSource(recordReader, indexer);
        // The open and the first-record read below use the default times, not the caller's
        // timeout.
        ds.open(Constants.DEFAULT_TIME_UNIT, Constants.DEFAULT_DATASOURCE_CONNECTION_TIME);

        DatabaseDataSourceContent cdc = new DatabaseDataSourceContent(ds);

        try {
            // set record count
            cdc.m_recCount = ds.size();

            // set fields
            DatabankDataSourceMetadata md = ds.getMetadata();
            int fc = md.getFieldCount();
            cdc.m_fields = new String[fc];
            for (int i = 0; i < fc; i++) {
                cdc.m_fields[i] = md.getFieldName(i);
            }
            // first record
            DatabankDataSourceRecord rec = ds.readFirst(Constants.DEFAULT_TIME_UNIT, Constants.DEFAULT_READING_TIME);
            // Sized by the metadata field count, so the first record has exactly one entry per
            // field name.
            cdc.m_firstRecord = new String[fc];
            for (int i = 0; i < fc; i++) {
                cdc.m_firstRecord[i] = rec.getString(i);
            }
        } catch (DatabankDataSourceException e) {
            // The opened source, with its reader and index files, is closed before the failure
            // is passed on.
            ds.close();
            throw e;
        }
        return cdc;
    }

    /**
     * Always rebuilds the data file and index and overwrites the cached query info, bypassing the
     * cache check in create.
     */
    public static DataSourceContent createNew(QueryInfo queryInfo, String databankName, TimeUnit timeUnit, long timeout, TimeoutObject timeoutObject)
            throws DatabankDataSourceException {
        DatabaseTimes times = new DatabaseTimes(timeUnit, timeout);
        RSRecordRAReader recordReader;
        RSIndexer indexer;
        try {
            RSDataInfo rsDataInfo = DatabaseTools.createRSDataFileAndIndex(databankName, queryInfo, null, timeUnit, timeout, timeoutObject, times);

            // Save the query info for caching purposes
            DatabaseTools.createCachedQueryInfo(queryInfo, databankName, null);

            recordReader = RSRecordRAReader.createRSRecordReader(rsDataInfo);
            indexer = new RSIndexer(rsDataInfo);
        } catch (InterruptedException e) {
            throw new DatabankDataSourceException("Timeout creating database data file: "
                    + times.toString(), e);
        } catch (IOException e) {
            throw new DatabankDataSourceException("Error creating indexer", e);
        }

        return setContentByDataSource(recordReader, indexer);
    }

    /**
     * Instances come only from setContentByDataSource, which fills the record count, the fields
     * and the first record.
     */
    private DatabaseDataSourceContent(DatabaseDataSource src) {
        assert src != null;
        m_src = src;
    }
}
