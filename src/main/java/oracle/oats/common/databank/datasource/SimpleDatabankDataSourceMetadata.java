/*
 * Fixed column metadata in which every field has the type string and blank names are replaced by
 * generated names.
 */
package oracle.oats.common.databank.datasource;

public class SimpleDatabankDataSourceMetadata implements DatabankDataSourceMetadata {
    private static final long serialVersionUID = 1L;

    private static final String GENCOLNAME = "oatscol_";

    private String[] m_columns;

    public SimpleDatabankDataSourceMetadata(String[] columns) {
        m_columns = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // An empty name gets the prefix plus its 1-based index, so {"id", ""} becomes {"id",
            // "oatscol_2"}. A null element throws NullPointerException here.
            if (columns[i].length() == 0) {
                m_columns[i] = GENCOLNAME + (i + 1);
            } else {
                m_columns[i] = columns[i];
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getFieldCount() {
        return m_columns.length;
    }

    /**
     * {@inheritDoc}
     */
    public String getFieldName(int index) throws DataSourceFieldException {
        if (index < 0 || index >= m_columns.length) {
            throw new DataSourceFieldException("field index is out of bounds");
        }
        return m_columns[index];
    }

    /**
     * {@inheritDoc}
     */
    public DatasourceFieldType getFieldType(int index) throws DataSourceFieldException {
        // Returns STRING for any index, without the bounds check that getFieldName applies.
        return DatasourceFieldType.STRING;
    }

    public String[] toStringArray() {
        String[] ret = new String[m_columns.length];
        // Returns a copy, so changes to the returned array do not reach the stored names.
        System.arraycopy(m_columns, 0, ret, 0, m_columns.length);
        return ret;
    }
}
