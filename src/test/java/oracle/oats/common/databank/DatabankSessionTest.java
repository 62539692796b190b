/*
 * Tests a caller's databank session over CSV sources, and the provider and context registry. It
 * covers record order under each selection and looping mode, record counts, typed field access,
 * and error codes and messages. setUp writes a seven-record CSV to a fresh temporary folder and
 * builds a new context for every test. The small subclasses reach the base classes' contexts and
 * contextSessions maps, so tests can register latched containers directly. Sessions come from
 * DatabankTools.createDataSource unless a test hands in its own source.
 */
package oracle.oats.common.databank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.datasource.CacheDatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.csv.CSVSequentialReader;
import oracle.oats.common.databank.datasource.csv.CSVSourceDefinition;
import oracle.oats.common.databank.tools.DatabankTools;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A caller's session over the library's sources, and the provider and context
 * registry, with the small subclasses a caller writes.
 */
public class DatabankSessionTest {

	static class Provider extends AbstractDatabankProvider<Context> {
		Provider(String name) {
			super(name);
		}

		/**
		 * Registers an empty container under the context name. The test sets a context or a
		 * failure on it afterwards, and provider lookups then return that context or throw that
		 * failure.
		 */
		LatchedDatabankContainer<Context> add(String name) {
			LatchedDatabankContainer<Context> container = new LatchedDatabankContainer<Context>();
			contexts.put(name, container);
			return container;
		}
	}

	static class Context extends AbstractDatabankContext<Session> {
		Context(String name, DatabankProvider provider) {
			super(name, provider);
		}

		/**
		 * Registers an empty container under a session alias, to be filled later with a session or
		 * an exception.
		 */
		LatchedDatabankContainer<Session> add(String alias) {
			LatchedDatabankContainer<Session> container = new LatchedDatabankContainer<Session>();
			contextSessions.put(alias, container);
			return container;
		}
	}

	static class Session extends AbstractDatabankSession {
		/**
		 * Set only after super.close returns, so the registry test can see that provider.close
		 * reached this session.
		 */
		boolean closed;

		Session(DatabankContext context, String path, UsageMode usage, DatabankDataSource source) throws DatabankException {
			// The alias "db" shows up in the error text "Databank db: getFirstRecord is allowed
			// only in sequential mode" checked below.
			super(context, "db", path, usage, source, TimeUnit.SECONDS, 5);
		}

		@Override
		public void close() throws DatabankException {
			super.close();
			closed = true;
		}
	}

	static class Configurator extends DatabankProviderConfigurator {
		final String name;

		Configurator(String name) {
			this.name = name;
			// Registering in the constructor means a second Configurator with the same name throws
			// IllegalStateException, which the registry test relies on.
			registerProvider();
		}

		public String getName() {
			return name;
		}

		/**
		 * The first extra argument becomes the instance name, so getProvider("csv-registry", ...,
		 * "p1") yields a provider named "p1".
		 */
		public DatabankProvider getProvider(TimeUnit unit, long patience, Object... args) {
			return new Provider((String) args[0]);
		}
	}

	/**
	 * A header plus seven records, A to G. Record 5 has amount "x5", so getInt on its second field
	 * throws DatabankFieldTypeException.
	 */
	static final String CSV = "name,amount\nA,1\nB,2\nC,3\nD,4\nE,x5\nF,6\nG,7\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File csv;
	Context context;

	@Before
	public void setUp() throws Exception {
		csv = tmp.newFile("data.csv");
		Files.write(csv.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
		context = new Context("script", new Provider("provider"));
	}

	UsageMode usage(UsageMode.SelectionMode selection, UsageMode.LoopingMode looping) {
		UsageMode usage = new UsageMode();
		usage.setSelectionMode(selection);
		// A fixed seed is used for every session, including those in the random selection modes.
		usage.setSeed(11);
		usage.setLoopingMode(looping);
		return usage;
	}

	Session session(UsageMode usage) throws Exception {
		return session(csv, usage);
	}

	Session session(File file, UsageMode usage) throws Exception {
		DatabankDataSource source = DatabankTools.createDataSource(usage, new CSVSourceDefinition(file.getPath()),
				TimeUnit.SECONDS, 20);
		return new Session(context, file.getPath(), usage, source);
	}

	/**
	 * Reads count records and appends each record's first field to into. It returns the list as
	 * text, for example "[A, B, C]".
	 */
	static String next(List<String> into, DatabankSession session, int count) throws DatabankException {
		for (int i = 0; i < count; i++)
			into.add(session.getNextRecord().getString(0));
		return into.toString();
	}

	static String next(DatabankSession session, int count) throws DatabankException {
		return next(new ArrayList<String>(), session, count);
	}

	@Test
	public void sessionHandsOutRecordsAndLoops() throws Exception {
		Session session = session(usage(UsageMode.SelectionMode.SEQUENTIAL, UsageMode.LoopingMode.LOOP_FOREVER));
		assertArrayEquals(new String[] { "name", "amount" }, session.getFieldNames());
		assertEquals(csv.getPath(), session.getDatabankFilePath());
		assertEquals(7, session.getRecordCount());
		// LOOP_FOREVER wraps after the last record: nine reads give A to G, then A and B.
		assertEquals("[A, B, C, D, E, F, G, A, B]", next(session, 9));
		// Record positions are 1-based: record 3 is C, and the amount of record 2 reads as 2.0.
		assertEquals("C", session.getRecord(3).getString(0));
		assertEquals("A", session.getFirstRecord().getString(0));
		assertEquals(7, session.getLastRecord().getInt(1));
		assertEquals(2.0, session.getRecord(2).getDouble(1), 0);
		try {
			session.getRecord(5).getInt(1);
			fail();
		} catch (DatabankFieldTypeException e) {
		}
		session.close();
	}

	@Test
	public void loopingModesDecideWhatComesAfterTheLastRecord() throws Exception {
		// SAME_RECORD keeps returning the last record, G, once the end is passed.
		assertEquals("[A, B, C, D, E, F, G, G, G]",
				next(session(usage(UsageMode.SelectionMode.SEQUENTIAL, UsageMode.LoopingMode.SAME_RECORD)), 9));
		Session stop = session(usage(UsageMode.SelectionMode.SEQUENTIAL, UsageMode.LoopingMode.STOP_USER));
		assertEquals("[A, B, C, D, E, F, G]", next(stop, 7));
		// STOP_USER throws DatabankStopUserException on the read after all seven records.
		assertStops(stop);

		UsageMode keep = usage(UsageMode.SelectionMode.SEQUENTIAL, UsageMode.LoopingMode.LOOP_FOREVER);
		// KEEP_FIRST_RECORD with start record 3 returns C on every read.
		keep.setNextMode(UsageMode.NextMode.KEEP_FIRST_RECORD);
		keep.setStartRecord(3);
		assertEquals("[C, C, C]", next(session(keep), 3));

		// Range 2..5 starting at 4. The reads go D, E up to the range end, wrap to the range start
		// for B, C, and then stop, because all four records in the range have been handed out.
		UsageMode range = usage(UsageMode.SelectionMode.SEQUENTIAL, UsageMode.LoopingMode.STOP_USER);
		range.setUseRange(true);
		range.setRangeMinimum(2);
		range.setRangeMaximum(5);
		range.setStartRecord(4);
		Session ranged = session(range);
		assertEquals("[D, E, B, C]", next(ranged, 4));
		assertStops(ranged);
	}

	static void assertStops(DatabankSession session) throws DatabankException {
		try {
			session.getNextRecord();
			fail();
		} catch (DatabankStopUserException e) {
		}
	}

	@Test
	public void sessionsWithoutReadAtCountEveryRecord() throws Exception {
		// The reader is opened and handed to the session directly, without the source that
		// createDataSource builds. The session still counts seven records.
		CSVSequentialReader reader = new CSVSequentialReader(csv.getPath(), null);
		reader.open(TimeUnit.SECONDS, 5);
		UsageMode loop = usage(UsageMode.SelectionMode.SEQUENTIAL, UsageMode.LoopingMode.LOOP_FOREVER);
		Session plain = new Session(context, csv.getPath(), loop, reader);
		// Fifteen reads cover two full passes plus A.
		assertEquals("[A, B, C, D, E, F, G, A, B, C, D, E, F, G, A]", next(plain, 15));
		assertEquals(7, plain.getRecordCount());

		// RANDOM may repeat names, so the test checks only that all seven come from A to G and
		// that the eighth read stops.
		Session random = session(usage(UsageMode.SelectionMode.RANDOM, UsageMode.LoopingMode.STOP_USER));
		List<String> names = new ArrayList<String>();
		next(names, random, 7);
		assertStops(random);
		assertTrue(new HashSet<String>(Arrays.asList("A", "B", "C", "D", "E", "F", "G")).containsAll(names));

		// RANDOM_UNIQUE gives seven distinct names before it stops.
		Session unique = session(usage(UsageMode.SelectionMode.RANDOM_UNIQUE, UsageMode.LoopingMode.STOP_USER));
		names.clear();
		next(names, unique, 7);
		assertEquals(7, new HashSet<String>(names).size());
		assertStops(unique);

		// A one-record file: random selection with looping can only return "only".
		File one = tmp.newFile("one.csv");
		Files.write(one.toPath(), "name\nonly\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("[only, only, only]",
				next(session(one, usage(UsageMode.SelectionMode.RANDOM, UsageMode.LoopingMode.LOOP_FOREVER)), 3));
	}

	@Test
	public void sessionOverSourceOfUnknownSizeReadsAndLoops() throws Exception {
		// The cache sources need this executor for their aging task; it is shut down in finally.
		ScheduledExecutorService aging = Executors.newSingleThreadScheduledExecutor();
		try {
			UsageMode loop = usage(UsageMode.SelectionMode.SEQUENTIAL, UsageMode.LoopingMode.LOOP_FOREVER);
			// The session starts without a record count because the cache source does not report
			// its size without blocking. It still reports 7 after wrapping.
			Session all = new Session(context, csv.getPath(), loop, cached(loop, aging));
			assertEquals("[A, B, C, D, E, F, G, A, B]", next(all, 9));
			assertEquals(7, all.getRecordCount());

			UsageMode range = usage(UsageMode.SelectionMode.SEQUENTIAL, UsageMode.LoopingMode.STOP_USER);
			range.setUseRange(true);
			range.setRangeMinimum(2);
			// A maximum of -1 leaves the range open to the last record. Starting at 2 gives B to
			// G, and the next read stops.
			range.setRangeMaximum(-1);
			range.setStartRecord(2);
			Session ranged = new Session(context, csv.getPath(), range, cached(range, aging));
			assertEquals("[B, C, D, E, F, G]", next(ranged, 6));
			assertStops(ranged);
		} finally {
			aging.shutdown();
		}
	}

	/** A cache source does not tell its size without blocking, so the session starts without a count. */
	DatabankDataSource cached(UsageMode usage, ScheduledExecutorService aging) throws Exception {
		// The cache wraps the CSV source from createDataSource, and it must be opened before a
		// session reads from it.
		CacheDatabankDataSource cache = new CacheDatabankDataSource(DatabankTools.createDataSource(usage,
				new CSVSourceDefinition(csv.getPath()), TimeUnit.SECONDS, 20), aging, 16, 2, 60000, 3);
		cache.open(TimeUnit.SECONDS, 5);
		return cache;
	}

	@Test
	public void errorsCarryTheirCodesAndMessages() throws Exception {
		// getFirstRecord is refused in RANDOM mode. The outer exception has the generic code and
		// message, and the cause names the alias and the rule.
		Session random = session(usage(UsageMode.SelectionMode.RANDOM, UsageMode.LoopingMode.LOOP_FOREVER));
		try {
			random.getFirstRecord();
			fail();
		} catch (DatabankException e) {
			assertEquals(DatabankException.ERR_OPERATION_NONSUPPORTED, e.getExceptionCode());
			assertEquals("The databank operation is not supported", e.getMessage());
			assertEquals("Databank db: getFirstRecord is allowed only in sequential mode", e.getCause().getMessage());
		}
		// The failure message joins the context name and the alias as "script.db1".
		assertEquals("Failed to initialize databank 'script.db1'",
				DatabankException.createDatabankFailedToInitializeException("script", "db1", null).getMessage());
		// The message-only constructor keeps the text unchanged.
		assertEquals("as given", new DatabankException("as given").getMessage());
	}

	@Test
	public void registryFindsProvidersContextsAndSessions() throws Exception {
		// The first registration succeeds, and the same name a second time throws
		// IllegalStateException.
		new Configurator("csv-registry");
		try {
			new Configurator("csv-registry");
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			// An unregistered provider name throws IllegalArgumentException.
			DatabankProviderFactory.getProvider("nobody", TimeUnit.SECONDS, 1);
			fail();
		} catch (IllegalArgumentException e) {
		}
		Provider provider = (Provider) DatabankProviderFactory.getProvider("csv-registry", TimeUnit.SECONDS, 1, "p1");
		assertEquals("p1", provider.getInstanceName());

		// Registers context "script", a working session "db", and a container that holds only a
		// failure under "broken".
		provider.add("script").set(context);
		Session session = session(usage(UsageMode.SelectionMode.SEQUENTIAL, UsageMode.LoopingMode.LOOP_FOREVER));
		context.add("db").set(session);
		LatchedDatabankContainer<Session> failed = context.add("broken");
		failed.setException(new DatabankException(DatabankException.ERR_NO_DATABANK_EXISTS));

		assertSame(context, provider.getDatabankContext("script"));
		assertSame(session, provider.getDatabankContext("script").getSession("db"));
		// getSessionMetadata returns the same session object as getSession.
		assertSame(session, context.getSessionMetadata("db"));
		// A container holding an exception rethrows its code, and an alias that was never
		// registered gives ERR_DATABANK_ALIAS_NOT_FOUND.
		assertCode(DatabankException.ERR_NO_DATABANK_EXISTS, context, "broken");
		assertCode(DatabankException.ERR_DATABANK_ALIAS_NOT_FOUND, context, "none");
		try {
			// An unknown context name gives ERR_NO_DATABANKS_CONFIGURED, with the name in the
			// message.
			provider.getDatabankContext("none");
			fail();
		} catch (DatabankException e) {
			assertEquals(DatabankException.ERR_NO_DATABANKS_CONFIGURED, e.getExceptionCode());
			assertEquals("No databanks are configured for none", e.getMessage());
		}
		try {
			// A container that is never set times out after 20 ms with
			// ERR_WAITED_TOO_LONG_FOR_DATABANK_INIT.
			new LatchedDatabankContainer<Session>().get(TimeUnit.MILLISECONDS, 20);
			fail();
		} catch (DatabankException e) {
			assertEquals(DatabankException.ERR_WAITED_TOO_LONG_FOR_DATABANK_INIT, e.getExceptionCode());
		}

		// The provider iterates over context names, and its iterator refuses remove.
		Iterator<String> names = provider.iterator();
		assertEquals("script", names.next());
		try {
			names.remove();
			fail();
		} catch (UnsupportedOperationException e) {
		}
		// Only the working session stays registered when the provider closes.
		context.contextSessions.remove("broken");
		// Closing the provider closes its sessions and empties both the provider's and the
		// context's registries.
		provider.close();
		assertTrue(session.closed);
		assertFalse(provider.iterator().hasNext());
		assertFalse(context.iterator().hasNext());
	}

	static void assertCode(int code, DatabankContext context, String alias) {
		try {
			context.getSession(alias);
			fail();
		} catch (DatabankException e) {
			assertEquals(code, e.getExceptionCode());
		}
	}
}
