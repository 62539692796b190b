/*
 * Wraps a DatabankDataSourceRecord so it can be used as a DatabankRecord. Every typed getter
 * forwards the field index (and a position, where given) unchanged to the wrapped record and
 * returns that record's value as is. Data-source field exceptions are rethrown as the matching
 * databank field exceptions, each wrapping the original as its cause. The wrapped record is fixed
 * at construction, so all calls on one instance read the same record.
 */
package oracle.oats.common.databank;

import java.io.InputStream;
import java.io.Reader;
import java.nio.channels.ReadableByteChannel;
import java.util.Calendar;
import java.util.Date;

import oracle.oats.common.databank.datasource.DataSourceFieldException;
import oracle.oats.common.databank.datasource.DataSourceFieldOrdinalException;
import oracle.oats.common.databank.datasource.DataSourceFieldTypeException;
import oracle.oats.common.databank.datasource.DatabankDataSourceRecord;

public class SimpleDatabankRecord implements DatabankRecord {

	/**
	 * Final and checked for null in the constructor, so every getter can call it without a null
	 * check of its own.
	 */
	private final DatabankDataSourceRecord underlyingRecord;
	
	public SimpleDatabankRecord(DatabankDataSourceRecord underlyingRecord)
			throws DatabankException {

		// A null record is reported as the waited-too-long databank error rather than stored, so a
		// wrapper never exists that would only fail later with a NullPointerException on the first
		// field read.
		if ( underlyingRecord == null ) throw new DatabankException(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_RECORD);
		
		this.underlyingRecord = underlyingRecord;
		
	}

	@Override
	public ReadableByteChannel getBinaryChannel(int field)
			throws DatabankFieldException {
		// Catch clauses are tried top to bottom: a type or ordinal failure is matched by its own
		// clause first, and only other DataSourceFieldException cases reach the general wrapper,
		// so callers can still tell a wrong type from a bad index.
		try {
			return underlyingRecord.getBinaryChannel(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public ReadableByteChannel getBinaryChannel(int field, long position)
			throws DatabankFieldException {
		try {
			// The position is handed through without checks; any range rule for it belongs to the
			// wrapped record and comes back as one of the three translated exceptions.
			return underlyingRecord.getBinaryChannel(field, position);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public InputStream getBinaryStream(int field) throws DatabankFieldException {
		try {
			// Returns the stream object the wrapped record creates; this class never reads from it
			// or closes it, so the caller owns it.
			return underlyingRecord.getBinaryStream(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public InputStream getBinaryStream(int field, long position)
			throws DatabankFieldException {
		try {
			// Same translation as the other getters; only the offset argument differs from the
			// single-argument stream variant.
			return underlyingRecord.getBinaryStream(field, position);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public byte getByte(int field) throws DatabankFieldException {
		try {
			// No narrowing or conversion happens here; if the stored value does not fit a byte,
			// only the wrapped record can signal it, as a type exception.
			return underlyingRecord.getByte(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public byte[] getBytes(int field) throws DatabankFieldException {
		try {
			// The array is returned as the wrapped record gives it, with no copy made here.
			return underlyingRecord.getBytes(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public Calendar getCalendar(int field) throws DatabankFieldException {
		try {
			// Calendar and Date are mutable; this wrapper adds no defensive copy.
			return underlyingRecord.getCalendar(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public Reader getCharacterStream(int field) throws DatabankFieldException {
		try {
			// The Reader comes straight from the wrapped record, as with the binary streams.
			return underlyingRecord.getCharacterStream(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public Date getDate(int field) throws DatabankFieldException {
		try {
			return underlyingRecord.getDate(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public double getDouble(int field) throws DatabankFieldException {
		try {
			return underlyingRecord.getDouble(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public int getFieldCount() {
		// The only accessor without exception translation, because the wrapped call declares no
		// field exception for it.
		return underlyingRecord.getFieldCount();
	}

	@Override
	public float getFloat(int field) throws DatabankFieldException {
		try {
			// Like getDouble, the float comes from the wrapped record with no widening or rounding
			// added here.
			return underlyingRecord.getFloat(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public int getInt(int field) throws DatabankFieldException {
		try {
			// Field indexes are passed as given; bounds are checked only by the wrapped record,
			// which reports a bad index through the ordinal exception.
			return underlyingRecord.getInt(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public long getLong(int field) throws DatabankFieldException {
		try {
			return underlyingRecord.getLong(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public short getShort(int field) throws DatabankFieldException {
		try {
			// Each typed getter repeats the same three-clause translation, so a new getter must
			// keep that clause order.
			return underlyingRecord.getShort(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public String getString(int field) throws DatabankFieldException {
		try {
			// A null or empty string from the wrapped record is returned unchanged.
			return underlyingRecord.getString(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}

	@Override
	public boolean getBoolean(int field) throws DatabankFieldException {
		try {
			// Any text-to-boolean parsing is done by the wrapped record, not here.
			return underlyingRecord.getBoolean(field);
		} catch (DataSourceFieldTypeException e) {
			throw new DatabankFieldTypeException(e);
		} catch (DataSourceFieldOrdinalException e) {
			throw new DatabankFieldOrdinalException(e);
		} catch (DataSourceFieldException e) {
			throw new DatabankFieldException(e);
		}
	}
	
	@Override
	public String toString() {
		// String concatenation calls the wrapped record's toString, which the constructor
		// guarantees is non-null.
		return "" + underlyingRecord;
	}

}
