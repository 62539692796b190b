/*
 * Reads a CSV file forward only, one record or a batch at a time. Opening builds a LineParser over
 * the file after skipping any byte order mark and choosing a charset, then parses the first line
 * as headers. Each later line must have as many fields as the header and is wrapped in a
 * SimpleDatabankDataSourceRecord. Reset closes the parser and rebuilds it from the start of the
 * file, rereading the header; close drops the parser along with the forward-only and resettable
 * capabilities. Positioning, indexed, backward, first and last reads and size queries throw
 * OperationUnsupportedException.
 */
package oracle.oats.common.databank.datasource.csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.datasource.DataSourceIOException;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.DatabankDataSourceFormatException;
import oracle.oats.common.databank.datasource.DatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.DatabankDataSourceRecord;
import oracle.oats.common.databank.datasource.NoSuchRecordException;
import oracle.oats.common.databank.datasource.OperationUnsupportedException;
import oracle.oats.common.databank.datasource.ReadOnlyDatabankDataSource;
import oracle.oats.common.databank.datasource.SimpleDatabankDataSourceMetadata;
import oracle.oats.common.databank.datasource.SimpleDatabankDataSourceRecord;
import oracle.oats.common.databank.datasource.csv.internal.LineParser;
import oracle.oats.common.databank.datasource.csv.internal.Util;
import oracle.oats.common.databank.datasource.internal.RecordIndex;

import org.apache.log4j.Logger;

public class CSVSequentialReader extends ReadOnlyDatabankDataSource {
    protected final String m_filepath;

    /**
     * Set from the first line by collectHeaders; its field count is the width every data line must
     * match.
     */
    protected SimpleDatabankDataSourceMetadata m_headers = null;
    protected LineParser m_parser = null;

    /**
     * Lines consumed so far, header included: 0 before the header is read, 1 right after, then one
     * more per data record.
     */
    protected int m_currentRow = 0;
    /**
     * Last end-of-file state taken from the parser; it keeps that value once the parser is gone.
     */
    protected boolean m_eof = false;

    protected static final Logger g_logger = Logger.getLogger(CSVSequentialReader.class.getName());

    /**
     * Byte count of the byte order mark skipped by createParser; it seeds the RecordIndex used for
     * the header line.
     */
    protected int m_initialOffset = 0;

    /**
     * Fallback charset name, given to Util.getCharset together with the name detected from the
     * byte order mark.
     */
    private String m_recommendedCharset = null;

    /**
     * Construct the reader
     * @param filepath CSV file full path. e.g c:\\thecsvfile.csv
     * @param recommendedCharset charset
     * @throws DatabankDataSourceException
     */
    public CSVSequentialReader(String filepath, String recommendedCharset) throws DatabankDataSourceException {
        filepath.toString(); //Immediate NullPointerException

        this.m_filepath = filepath;
        this.m_recommendedCharset = recommendedCharset;
    }

    @Override
    protected void closeImpl(TimeUnit unit, long timeout) throws DatabankDataSourceException, InterruptedException {
        if (g_logger.isDebugEnabled()){
            g_logger.debug("Detaching reader " + this.hashCode());
        }

        //Detach from the parser
        if(m_parser != null){
            // With the parser gone, later reads fail with "No csv parser" and getCharset returns
            // null.
            m_parser.close();
            m_parser = null;
        }

        this.capabilities.remove(DatabankDataSource.Capability.FORWARD_ONLY);
        this.capabilities.remove(DatabankDataSource.Capability.RESETTABLE);
    }

    @Override
    protected DatabankDataSourceMetadata getMetadataImpl() throws DatabankDataSourceException {
        return this.m_headers;
    }

    public SimpleDatabankDataSourceMetadata getHeaders(){
        return this.m_headers;
    }

    @Override
    protected boolean openImpl(TimeUnit unit, long timeout) throws DatabankDataSourceException, InterruptedException {
        // The parser must exist before collectHeaders, which also uses the offset createParser has
        // just stored.
        createParser();

        RecordIndex lineIndex = new RecordIndex(m_initialOffset);
        collectHeaders(lineIndex);

        this.capabilities.add(DatabankDataSource.Capability.READ);
        this.capabilities.add(DatabankDataSource.Capability.FORWARD_ONLY);
        this.capabilities.add(DatabankDataSource.Capability.RESETTABLE);

        return true;
    }

    private void collectHeaders(RecordIndex lineIndex) throws DatabankDataSourceException{
        String[] headers;
        if(m_parser == null){
            throw new DatabankDataSourceException("No parser has been created.");
        } else {
            //Parse the header
            try{
                headers = m_parser.parseLine(null, lineIndex);
            } catch (DatabankDataSourceFormatException e) {
                throw e.setLineNumber(0);
            }
            m_headers = new SimpleDatabankDataSourceMetadata(headers);
            m_currentRow = 1;
        }
    }

    private void createParser() throws DatabankDataSourceException{
        FileInputStream fis = null;
        try {
            File file = new File(m_filepath);
            fis = new FileInputStream(file);

            // One-element arrays act as out-parameters that the byte order mark check fills with
            // the detected charset name and the skipped byte count.
            String[] charsetNames = new String[1];
            int[] initialOffset = new int[1];

            InputStream stream = Util.getCharsetByBOMMarkerAndSkipIt(
                    fis,
                    charsetNames,
                    initialOffset);

            m_initialOffset = initialOffset[0]; //Init/reset byte-offset
            String charset = Util.getCharset(charsetNames[0], m_recommendedCharset);

            m_parser = new LineParser();
            java.io.Reader reader = m_parser.makeReader(stream, charset);
            m_parser.setReader(reader);
        }
        catch (Exception e){
            // On failure the partly built parser and the file stream are closed. An IOException,
            // including a missing file, becomes DataSourceIOException; anything else is wrapped.
            if(m_parser != null){
                m_parser.close();
            }
            if(fis != null){
                try {
                    // A failure while closing is ignored, so the original error is the one thrown.
                    fis.close();
                } catch (IOException e1) {
                }
            }

            if(e instanceof IOException){
                throw new DataSourceIOException(e);
            }
            else {
                throw new DatabankDataSourceException("error creating csv parser", e);
            }
        }
    }

    public String getCharset(){
        // Null before open and after close, since the parser is then absent.
        if(m_parser != null){
            return m_parser.getCharset();
        }
        return null;
    }

    @Override
    protected int positionImpl() throws DatabankDataSourceException, InterruptedException {
        throw new OperationUnsupportedException();
    }

    @Override
    protected boolean positionImpl(int position, TimeUnit unit, long timeout) throws DatabankDataSourceException,
            InterruptedException {
        throw new OperationUnsupportedException();
    }

    @Override
    protected int readImpl(
            DatabankDataSourceRecord[] buffer,
            int offset,
            int len,
            int position,
            TimeUnit unit,
            long timeout) throws DatabankDataSourceException, InterruptedException {
        throw new OperationUnsupportedException();
    }

    @Override
    protected DatabankDataSourceRecord readImpl(int position, TimeUnit unit, long timeout)
            throws DatabankDataSourceException, InterruptedException {
        throw new OperationUnsupportedException();
    }

    @Override
    protected int readNextImpl(
            DatabankDataSourceRecord[] buffer,
            int offset,
            int len,
            TimeUnit unit,
            long timeout ) throws DatabankDataSourceException,
            InterruptedException {

        if (isEOF()){
            throw new NoSuchRecordException("end of file");
        }

        if(m_parser == null){
            throw new DatabankDataSourceException("No csv parser has been created.");
        }
        // The whole batch shares one time budget. When it runs out the call throws, and records
        // already put into the buffer are not counted. At the end of the file the records read so
        // far are returned; with none, the end gives NoSuchRecordException.
        long waitTime = unit.toNanos(timeout);
        int recordRead = 0;
        String[] content = null;
        long startTime = System.nanoTime();
        int bufPos = offset;
        while(recordRead < len && !isEOF()) {
            // The budget is checked only before each record, so a slow parse is not cut short;
            // with a timeout of 0 the first check already fails because elapsed time is never
            // below 0.
            if (System.nanoTime() - startTime >= waitTime){
                throw new InterruptedException("timeout");
            }

            try {
                // Format errors are not caught here, so they leave the batch with no line number
                // and no count of records already buffered.
                content = getNextRowContent(null);
            } catch (NoSuchRecordException e) {
                if (recordRead == 0) {
                    throw e;
                }
                break;
            }
            // The buffer needs room for len entries starting at offset; records fill consecutive
            // slots.
            buffer[bufPos] = new SimpleDatabankDataSourceRecord(content);

            m_currentRow++;
            recordRead++;
            bufPos++;
        }
        return recordRead;
    }

    @Override
    protected DatabankDataSourceRecord readNextImpl(
            TimeUnit unit,
            long timeout ) throws DatabankDataSourceException,
            InterruptedException {

        if (isEOF()){
            throw new NoSuchRecordException("end of file");
        }

        String[] content;
        try {
            content = getNextRowContent(null);
        }
        catch (DatabankDataSourceFormatException e ) {
            // The line number is the row before incrementing, so a bad first data line reports 1,
            // the header being 0.
            throw e.setLineNumber(m_currentRow);
        }

        m_currentRow++;

        return new SimpleDatabankDataSourceRecord(content);
    }

    /**
     * Parses one line and checks its width against the header; callers here pass a null index.
     */
    protected String[] getNextRowContent(RecordIndex lineIndex) throws DatabankDataSourceException{
        if(m_parser == null){
            throw new DatabankDataSourceException("No csv parser has been created.");
        }
        String[] content = m_parser.parseLine(null, lineIndex);
        // A null or wrongly sized line counts as the end when the parser is at end of file; with 3
        // headers, "a,b" in mid-file is a format error.
        if(null == content || content.length != m_headers.getFieldCount()) {
            if(isEOF() ){
                throw new NoSuchRecordException("end of file");
            }
            throw new DatabankDataSourceFormatException();
        }
        return content;
    }

    @Override
    protected int readPrevImpl(
            DatabankDataSourceRecord[] buffer,
            int offset,
            int len,
            TimeUnit unit,
            long timeout ) throws DatabankDataSourceException,
            InterruptedException {
        throw new OperationUnsupportedException();
    }

    @Override
    protected DatabankDataSourceRecord readPrevImpl(TimeUnit unit, long timeout)
            throws DatabankDataSourceException, InterruptedException {
        throw new OperationUnsupportedException();
    }

    @Override
    protected boolean resetImpl(TimeUnit unit, long timeout) throws DatabankDataSourceException, InterruptedException {
        resetInternal();
        return true;
    }

    /**
     * Reopens the file rather than seeking: the old parser is closed, a new one built and the
     * header read again; the returned index is the one used for the header.
     */
    protected RecordIndex resetInternal() throws DatabankDataSourceException{
        if(g_logger.isDebugEnabled()){
            g_logger.debug("Resetting csv file pointer for reader " + this.hashCode());

        }
        if( m_parser != null ){
            m_parser.close();
        }

        // If createParser throws, the row stays 0, showing that no header has been read.
        m_currentRow = 0;
        createParser();
        m_eof = false;
        RecordIndex headersIndex = new RecordIndex(m_initialOffset);
        collectHeaders(headersIndex);
        m_currentRow  = 1;

        return headersIndex;
    }

    protected boolean isEOF(){
        if (m_parser != null){
            // While a parser exists its flag decides; without one the cached value is returned,
            // which is false before any open.
            m_eof = m_parser.isEOF();
        }
        return m_eof;
    }

    @Override
    protected int sizeImpl() throws DatabankDataSourceException {
        throw new OperationUnsupportedException();
    }
    @Override
    protected int sizeImpl(TimeUnit unit, long timeout) throws DatabankDataSourceException, InterruptedException {
        throw new OperationUnsupportedException();
    }

    /**
     * After opening and reading three records this returns 4.
     */
    public int getCurrentRow() {
        return m_currentRow;
    }
    @Override
    protected DatabankDataSourceRecord readFirstImpl( TimeUnit unit, long timeout)
            throws DatabankDataSourceException, InterruptedException {
        throw new OperationUnsupportedException();
    }
    @Override
    protected DatabankDataSourceRecord readLastImpl( TimeUnit unit, long timeout)
            throws DatabankDataSourceException, InterruptedException {
        throw new OperationUnsupportedException();
    }
}
