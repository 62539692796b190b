/*
 * Tests database data sources built by DatabankTools against an in-memory H2 database that the
 * class creates once, with a five-row PEOPLE table. query builds a QueryInfo for that database,
 * and source wraps it in a DatabaseSrcDefinition with a usage mode from CSVDatabankTest.usage, so
 * seed and range follow the same rules as for CSV files. The tests check which data-source class
 * each mode yields, row values and types, driver loading and error messages. They also check how
 * content preview and testDatabase reuse or rebuild the data file kept in the OATS temp folder.
 */
package oracle.oats.common.databank.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.TimeoutObject;
import oracle.oats.common.databank.UsageMode;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceException;
import oracle.oats.common.databank.datasource.database.DatabaseDataSource;
import oracle.oats.common.databank.datasource.database.DatabasePassword;
import oracle.oats.common.databank.datasource.database.DatabaseRandomizedDataSource;
import oracle.oats.common.databank.datasource.database.DatabaseShuffledDataSource;
import oracle.oats.common.databank.datasource.database.DatabaseSrcDefinition;
import oracle.oats.common.databank.datasource.database.QueryInfo;
import oracle.oats.util.RuntimeSession;
import oracle.oats.utilities.OatsTempFolder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Database sources, content preview and connection test, on an H2 database made here.
 */
public class DatabaseDatabankTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database open between connections. keepAlive
	 * also holds one connection open for the whole class and is used to change rows.
	 */
	static final String URL = "jdbc:h2:mem:databank;DB_CLOSE_DELAY=-1";
	/**
	 * The NAME column in ID order.
	 */
	static final List<String> NAMES = Arrays.asList("Ann", "Ben", "Cid", "Dee", "Eve");
	static Connection keepAlive;

	@BeforeClass
	public static void createDatabase() throws Exception {
		keepAlive = DriverManager.getConnection(URL, "sa", "");
		Statement st = keepAlive.createStatement();
		st.execute("CREATE TABLE PEOPLE (ID INTEGER, NAME VARCHAR(20), PRICE DECIMAL(8,2), BORN DATE, NOTE VARCHAR(20))");
		// Ben's NOTE and Dee's BORN are NULL; later reads check how nulls come back.
		st.execute("INSERT INTO PEOPLE VALUES (1, 'Ann', 1.50, DATE '2001-02-03', 'first'), (2, 'Ben', 2.25, DATE '2002-03-04', NULL),"
				+ " (3, 'Cid', 3.00, DATE '2003-04-05', 'x'), (4, 'Dee', 4.75, NULL, 'y'), (5, 'Eve', 5.10, DATE '2005-06-07', 'last')");
		st.close();
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		keepAlive.close();
	}

	/**
	 * Uses the H2 driver, user sa and an empty password stored as PLAIN.
	 */
	static QueryInfo query(String sql) {
		QueryInfo info = new QueryInfo();
		info.setDriver("org.h2.Driver");
		info.setUrl(URL);
		info.setUsername("sa");
		info.setPassword("", DatabasePassword.EncryptMethod.PLAIN);
		info.setStatement(sql);
		return info;
	}

	/**
	 * Each source uses the alias "people" and a 30-second timeout; session may be null.
	 */
	static DatabankDataSource source(QueryInfo info, UsageMode.SelectionMode mode, long seed, int rangeMin, int rangeMax,
			RuntimeSession session) throws Exception {
		DatabaseSrcDefinition definition = new DatabaseSrcDefinition(info);
		definition.setRuntimeSession(session);
		return DatabankTools.createDataSource("people",
				CSVDatabankTest.usage(UsageMode.SourceType.DATABASE, mode, seed, rangeMin, rangeMax), definition, TimeUnit.SECONDS, 30);
	}

	/**
	 * Field 1 is the NAME column.
	 */
	static List<String> readNames(DatabankDataSource src, int count) throws Exception {
		return CSVDatabankTest.readField(src, 1, count);
	}

	@Test
	public void sequentialSourceServesTheQueryRows() throws Exception {
		// A unique session id, so the index file checked below belongs only to this test.
		RuntimeSession session = new RuntimeSession("session-" + System.nanoTime());
		DatabankDataSource src = source(query("SELECT * FROM PEOPLE ORDER BY ID"), UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0,
				session);
		assertTrue(src instanceof DatabaseDataSource);
		assertTrue(new File(OatsTempFolder.getFolderForSession(session.getId()), "dat_people.rs.index3").exists());
		assertEquals("PRICE", src.getMetadata().getFieldName(2));
		assertEquals(5, src.size());
		assertEquals(NAMES, readNames(src, 5));
		// Row 2 as strings: the decimal keeps two places, the date is ISO, and SQL NULL reads as
		// "null".
		String[] second = { "2", "Ben", "2.25", "2002-03-04", "null" };
		for (int i = 0; i < second.length; i++)
			assertEquals(second[i], src.read(2, TimeUnit.SECONDS, 5).getString(i));
		// read is 1-based: row 4 is Dee, whose PRICE is 4.75.
		assertEquals(4.75, src.read(4, TimeUnit.SECONDS, 5).getDouble(2), 0);
		assertEquals("last", src.readLast(TimeUnit.SECONDS, 5).getString(4));
		src.close();

		src = source(query("SELECT CAST(PRICE AS NUMERIC(8,2)) FROM PEOPLE ORDER BY ID"), UsageMode.SelectionMode.SEQUENTIAL, 0, 0,
				0, null);
		// The NUMERIC(8,2) cast keeps the trailing zero: "1.50".
		assertEquals("1.50", src.readNext(TimeUnit.SECONDS, 5).getString(0));
		src.close();
	}

	@Test
	public void randomModesKeepToSeedAndRange() throws Exception {
		QueryInfo info = query("SELECT * FROM PEOPLE ORDER BY ID");
		DatabankDataSource random = source(info, UsageMode.SelectionMode.RANDOM, 3, 2, 4, null);
		assertTrue(random instanceof DatabaseRandomizedDataSource);
		// Over 30 reads with range 2 to 4, exactly Ben, Cid and Dee appear.
		assertEquals(new HashSet<String>(NAMES.subList(1, 4)), new HashSet<String>(readNames(random, 30)));

		DatabankDataSource shuffled = source(info, UsageMode.SelectionMode.RANDOM_UNIQUE, 9, 0, 0, null);
		assertTrue(shuffled instanceof DatabaseShuffledDataSource);
		List<String> order = readNames(shuffled, 5);
		assertEquals(new HashSet<String>(NAMES), new HashSet<String>(order));
		assertNotEquals(NAMES, order);
		assertEquals(order, readNames(source(info, UsageMode.SelectionMode.RANDOM_UNIQUE, 9, 0, 0, null), 5));

		// A range from 2 with maximum -1 keeps Ann first and still returns all five names.
		List<String> ranged = readNames(source(info, UsageMode.SelectionMode.RANDOM_UNIQUE, 9, 2, -1, null), 5);
		assertEquals("Ann", ranged.get(0));
		assertEquals(new HashSet<String>(NAMES), new HashSet<String>(ranged));
		assertEquals("a range of one row shuffles nothing", NAMES,
				readNames(source(info, UsageMode.SelectionMode.RANDOM_UNIQUE, 9, 1, 1, null), 5));
	}

	@Test
	public void randomUniqueOverOneRowFallsBackToSequential() throws Exception {
		// A query that yields one row in RANDOM_UNIQUE mode gives a plain DatabaseDataSource.
		DatabankDataSource src = source(query("SELECT * FROM PEOPLE WHERE ID = 3"), UsageMode.SelectionMode.RANDOM_UNIQUE, 1, 0, 0,
				null);
		assertTrue(src instanceof DatabaseDataSource);
		assertEquals("Cid", src.readNext(TimeUnit.SECONDS, 5).getString(1));
	}

	@Test
	public void driverIsLoadedThroughTheGivenClassLoader() throws Exception {
		// Once the driver is removed from DriverManager, only the class loader set below can find
		// it.
		org.h2.Driver.unload();
		try {
			QueryInfo info = query("SELECT NAME FROM PEOPLE WHERE ID = 1");
			try {
				source(info, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0, null);
				fail();
			} catch (DatabankDataSourceException e) {
				assertEquals("Driver: org.h2.Driver is not registered.", e.getMessage());
			}
			info.setDriverClassLoader(getClass().getClassLoader());
			assertEquals("Ann", source(info, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0, null).readNext(TimeUnit.SECONDS, 5)
					.getString(0));
		} finally {
			// Reregisters the driver so the other tests can still connect.
			org.h2.Driver.load();
		}
	}

	@Test
	public void columnThatCannotBeReadRemovesThePartFiles() throws Exception {
		// A unique alias, so the files checked below can only come from this call.
		String alias = "unreadable" + System.nanoTime();
		try {
			DatabankTools.testDatabase(query("SELECT CAST(X'00' AS JAVA_OBJECT) AS V"), alias, TimeUnit.SECONDS, 30, null);
			fail();
		} catch (DatabankDataSourceException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Error reading database column: V"));
		}
		// The failed read leaves neither the data file nor its index behind.
		assertFalse(new File(OatsTempFolder.getFolder(), "dat_" + alias + ".rs").exists());
		assertFalse(new File(OatsTempFolder.getFolder(), "dat_" + alias + ".rs.index3").exists());
	}

	@Test
	public void incompleteOrUnresolvedQueryInfoIsRefused() throws Exception {
		QueryInfo encrypted = query("SELECT * FROM PEOPLE");
		encrypted.setPassword("c2VjcmV0", DatabasePassword.EncryptMethod.ENCRYPTED);
		QueryInfo incomplete = query("SELECT * FROM PEOPLE");
		incomplete.setStatement(null);
		QueryInfo badSql = query("SELECT * FROM NO_SUCH_TABLE");
		// Expected messages in the same order as infos: an unresolved encrypted password, a null
		// statement, then an unknown table.
		String[] expected = { "Database password for database \"" + URL + "\" is encrypted and not resolved.",
				"Incomplete database information.", "Databank people: cannot execute query: SELECT * FROM NO_SUCH_TABLE" };
		QueryInfo[] infos = { encrypted, incomplete, badSql };
		for (int i = 0; i < infos.length; i++) {
			try {
				source(infos[i], UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0, null);
				fail();
			} catch (DatabankDataSourceException e) {
				assertEquals(expected[i], e.getMessage());
			}
		}
	}

	@Test
	public void contentReusesTheDataFileOfTheSameQuery() throws Exception {
		QueryInfo info = query("SELECT NAME, ID FROM PEOPLE ORDER BY ID");
		String alias = "preview" + System.nanoTime();
		DataSourceContent content = DatabankTools.getContent(info, alias, TimeUnit.SECONDS, 30);
		assertArrayEquals(new String[] { "NAME", "ID" }, content.getFields());
		assertArrayEquals(new String[] { "Ann", "1" }, content.getFirstRecord());
		assertEquals(5, content.getRecordCount());
		assertArrayEquals(new String[] { "Dee", "4" }, content.getRecord(4));
		content.close();

		Statement st = keepAlive.createStatement();
		// Adds a sixth row, so a fresh query and a reused data file give different counts.
		st.execute("INSERT INTO PEOPLE VALUES (6, 'Fay', 6.00, NULL, NULL)");
		try {
			content = DatabankTools.getContent(info, alias, TimeUnit.SECONDS, 30);
			// The same query and alias reuse the data file written before the insert.
			assertEquals("the earlier data file is reused", 5, content.getRecordCount());
			content.close();
			content = DatabankTools.getContent(query("SELECT NAME FROM PEOPLE ORDER BY ID"), alias, TimeUnit.SECONDS, 30);
			assertEquals("another query reads afresh", 6, content.getRecordCount());
			content.close();
			content = DatabankTools.testDatabase(info, alias, TimeUnit.SECONDS, 30, null);
			assertEquals("the test always queries", 6, content.getRecordCount());
			content.close();
			// The cancel flag is set before the call, so testDatabase fails with a cause that
			// mentions the cancellation.
			TimeoutObject cancel = new TimeoutObject();
			cancel.set();
			try {
				DatabankTools.testDatabase(info, alias, TimeUnit.SECONDS, 30, cancel);
				fail();
			} catch (DatabankDataSourceException e) {
				assertTrue(e.getCause().getMessage().contains("User canceled"));
			}
		} finally {
			// Removes the added row so the other tests still see five rows.
			st.execute("DELETE FROM PEOPLE WHERE ID = 6");
			st.close();
		}
	}
}
