package oracle.oats.common.databank.datasource.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A driver of this library's class loader that passes every call to a driver loaded by another
 * class loader, so that DriverManager hands it out.
 */
public class DelegatingDriver implements Driver {

	private final Driver m_driver;

	public DelegatingDriver(Driver driver) {
		m_driver = driver;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		return m_driver.connect(url, info);
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return m_driver.acceptsURL(url);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return m_driver.getPropertyInfo(url, info);
	}

	@Override
	public int getMajorVersion() {
		return m_driver.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return m_driver.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return m_driver.jdbcCompliant();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return m_driver.getParentLogger();
	}
}
