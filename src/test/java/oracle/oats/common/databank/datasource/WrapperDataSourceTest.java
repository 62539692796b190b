/*
 * Tests data sources that wrap the library's CSV readers. The wrappers are a buffered source
 * refilled by batch reads, a block cache aged by a scheduled task, a pool that reads through one
 * worker thread per source, and a cursor that follows a range and can loop. Each test starts from
 * a one-column file of seven records, A to G. indexed() gives the random-access source from
 * DatabankTools, and sequential() gives a forward-only CSVSequentialReader. Positions are 1-based,
 * and reading past the end throws NoSuchRecordException, which assertEnd expects.
 */
package oracle.oats.common.databank.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.UsageMode;
import oracle.oats.common.databank.datasource.CursorDatabankDataSource.CursorLoopingMode;
import oracle.oats.common.databank.datasource.csv.CSVSequentialReader;
import oracle.oats.common.databank.datasource.csv.CSVSourceDefinition;
import oracle.oats.common.databank.tools.DatabankTools;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Buffered, cache, pooled and cursor sources over the library's CSV sources.
 */
public class WrapperDataSourceTest {

	static final TimeUnit S = TimeUnit.SECONDS;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File csv;

	@Before
	public void setUp() throws Exception {
		csv = tmp.newFile("data.csv");
		Files.write(csv.toPath(), "name\nA\nB\nC\nD\nE\nF\nG\n".getBytes(StandardCharsets.UTF_8));
	}

	DatabankDataSource indexed() throws Exception {
		return DatabankTools.createDataSource(new UsageMode(), new CSVSourceDefinition(csv.getPath()), S, 20);
	}

	CSVSequentialReader sequential() throws Exception {
		return new CSVSequentialReader(csv.getPath(), null);
	}

	/**
	 * Joins the first field of count readNext calls, so three reads from the start give "ABC".
	 */
	static String next(DatabankDataSource src, int count) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(src.readNext(S, 5).getString(0));
		return sb.toString();
	}

	static void assertEnd(DatabankDataSource src) throws Exception {
		try {
			src.readNext(S, 5);
			fail();
		} catch (NoSuchRecordException e) {
		}
	}

	@Test
	public void bufferedSourceRefillsFromBatchReads() throws Exception {
		// Buffers three records at a time over a forward-only reader. After reset, a five-record
		// batch returns A to E and the next batch returns only the remaining two.
		BufferedDatabankDataSource buffered = new BufferedDatabankDataSource(sequential(), 3);
		buffered.open(S, 5);
		assertEquals("ABCDEFG", next(buffered, 7));
		assertEnd(buffered);
		buffered.reset(S, 5);
		DatabankDataSourceRecord[] batch = new DatabankDataSourceRecord[5];
		assertEquals(5, buffered.readNext(batch, 0, 5, S, 5));
		assertEquals("E", batch[4].getString(0));
		assertEquals(2, buffered.readNext(batch, 0, 5, S, 5));
		buffered.close();

		// Over the indexed source, reset restarts at A after five reads.
		buffered = new BufferedDatabankDataSource(indexed(), 4);
		buffered.open(S, 5);
		assertEquals("ABCDE", next(buffered, 5));
		buffered.reset(S, 5);
		assertEquals("AB", next(buffered, 2));
		buffered.close();
	}

	@Test
	public void sequentialBatchKeepsToItsWholeBudget() throws Exception {
		// Thirty thousand records. A single batch call must fill all of them, not return a partial
		// count.
		StringBuilder sb = new StringBuilder("id\n");
		for (int i = 1; i <= 30000; i++)
			sb.append(i).append('\n');
		Files.write(csv.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		CSVSequentialReader reader = sequential();
		reader.open(S, 5);
		assertEquals(30000, reader.readNext(new DatabankDataSourceRecord[30000], 0, 30000, S, 5));
		reader.close();
	}

	@Test
	public void cacheServesBlocksLoadedOnce() throws Exception {
		ScheduledThreadPoolExecutor aging = new ScheduledThreadPoolExecutor(1);
		// Cancelled tasks leave the queue, so the final check can expect an empty queue once the
		// cache closes.
		aging.setRemoveOnCancelPolicy(true);
		try {
			CacheDatabankDataSource cache = new CacheDatabankDataSource(indexed(), aging, 16, 2, 5, 3);
			cache.open(S, 5);
			assertEquals("E", cache.read(5, S, 5).getString(0));
			DatabankDataSourceRecord[] batch = new DatabankDataSourceRecord[5];
			// A five-record batch from position 2 returns B to F. From position 6 only F and G
			// remain, so it returns 2.
			assertEquals(5, cache.read(batch, 0, 5, 2, S, 5));
			assertEquals("F", batch[4].getString(0));
			assertEquals(2, cache.read(batch, 0, 5, 6, S, 5));
			assertEquals("A", cache.readFirst(S, 5).getString(0));
			assertEquals("G", cache.readLast(S, 5).getString(0));
			assertEquals(7, cache.size(S, 5));
			// Two reads of the same position return the same object, served from the cache.
			assertSame("a hit", cache.read(1, S, 5), cache.read(1, S, 5));
			// Every position past the seventh record throws, not just the first one.
			for (int position : new int[] { 8, 9, 10 }) {
				try {
					cache.read(position, S, 5);
					fail();
				} catch (NoSuchRecordException e) {
				}
			}

			// Keeps reading record 7 for 600 ms so the cache stays in use while record 1's block
			// ages out. A later read of record 1 then returns a new object.
			DatabankDataSourceRecord first = cache.read(1, S, 5);
			long end = System.currentTimeMillis() + 600;
			while (System.currentTimeMillis() < end) {
				cache.read(7, S, 5);
				Thread.sleep(2);
			}
			assertNotSame("aged out while the cache was used", first, cache.read(1, S, 5));
			cache.close();
			// Closing the cache cancels its aging task.
			assertEquals("the aging task ends with the source", 0, aging.getQueue().size());
		} finally {
			aging.shutdown();
		}
	}

	@Test
	public void pooledSourceReadsOnOneWorkerPerSourceAndEndsThemOnClose() throws Exception {
		Set<Thread> before = workers();
		// Two cursor sources, each over its own indexed source.
		PooledDatabankDataSource pooled = new PooledDatabankDataSource(new DatabankDataSource[] {
				new CursorDatabankDataSource(indexed()), new CursorDatabankDataSource(indexed()) });
		pooled.open(S, 5);
		StringBuilder sb = new StringBuilder();
		for (int position = 1; position <= 7; position++)
			sb.append(pooled.read(position, S, 5).getString(0));
		assertEquals("ABCDEFG", sb.toString());
		assertEquals(7, pooled.size(S, 5));
		// Exactly two new worker threads appear, one for each source.
		Set<Thread> started = workers();
		started.removeAll(before);
		assertEquals(2, started.size());
		pooled.close();
		// close must end each worker within five seconds.
		for (Thread worker : started) {
			worker.join(5000);
			assertFalse(worker.isAlive());
		}
		try {
			// A forward-only reader in the array makes the constructor throw
			// IllegalArgumentException.
			new PooledDatabankDataSource(new DatabankDataSource[] { new CursorDatabankDataSource(indexed()), sequential() });
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Collects the live threads of the pool's worker class; the test compares sets taken before
	 * and after opening.
	 */
	static Set<Thread> workers() {
		Set<Thread> workers = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof PooledDatabankDataSource.DatabankDataSourceThread)
				workers.add(t);
		return workers;
	}

	@Test
	public void cursorTracksRangeAndLoopsOverIndexedSource() throws Exception {
		CursorDatabankDataSource plain = new CursorDatabankDataSource(indexed());
		plain.open(S, 5);
		assertEquals("ABCDEFG", next(plain, 7));
		assertEnd(plain);
		plain.reset(S, 5);
		assertEquals("A", next(plain, 1));

		// The range is records 3 to 5 (C to E), starting at record 4. Without looping, the reads
		// give D and E and then end.
		CursorDatabankDataSource none = new CursorDatabankDataSource(indexed(), true, true, 3, 5, 4, CursorLoopingMode.NONE);
		none.open(S, 5);
		assertEquals("DE", next(none, 2));
		assertEnd(none);

		CursorDatabankDataSource loop = new CursorDatabankDataSource(indexed(), true, true, 3, 5, 4,
				CursorLoopingMode.LOOP_OVER_RANGE);
		loop.open(S, 5);
		// With looping, the reads cycle D, E, then C from the range start, and repeat.
		assertEquals("DECDEC", next(loop, 6));
		DatabankDataSourceRecord[] batch = new DatabankDataSourceRecord[5];
		// The next batch starts at D, and the range end at E cuts a five-record request to two.
		assertEquals("clipped to the range end", 2, loop.readNext(batch, 0, 5, S, 5));
		assertEquals("E", batch[1].getString(0));

		// A range of 9 to 10 lies past all seven records, so even a looping cursor finds nothing.
		CursorDatabankDataSource past = new CursorDatabankDataSource(indexed(), true, true, 9, 10, 9,
				CursorLoopingMode.LOOP_OVER_RANGE);
		past.open(S, 5);
		assertEnd(past);
	}

	@Test
	public void cursorOverForwardOnlySourceRewindsIt() throws Exception {
		// Over a forward-only reader, looping rewinds it after G, so nine reads give A to G, A, B.
		CursorDatabankDataSource loop = new CursorDatabankDataSource(sequential(), true, false, 1, 1, 1,
				CursorLoopingMode.LOOP_OVER_RANGE);
		loop.open(S, 5);
		assertEquals("ABCDEFGAB", next(loop, 9));
		loop.reset(S, 5);
		assertEquals("AB", next(loop, 2));
		loop.close();

		CursorDatabankDataSource none = new CursorDatabankDataSource(sequential());
		none.open(S, 5);
		assertEquals("ABCDEFG", next(none, 7));
		assertEnd(none);
		none.close();

		// A header-only file: a looping cursor over no records ends with NoSuchRecordException.
		Files.write(csv.toPath(), "name\n".getBytes(StandardCharsets.UTF_8));
		CursorDatabankDataSource empty = new CursorDatabankDataSource(sequential(), true, false, 1, 1, 1,
				CursorLoopingMode.LOOP_OVER_RANGE);
		empty.open(S, 5);
		assertEnd(empty);
	}

	@Test
	public void interruptedOpenClosesTheSource() throws Exception {
		// Opens the parser and then throws InterruptedException. open must report
		// ClosedInterruptedException and close the parser, which shows as a null charset.
		CSVSequentialReader reader = new CSVSequentialReader(csv.getPath(), null) {
			@Override
			protected boolean openImpl(TimeUnit unit, long timeout) throws DatabankDataSourceException, InterruptedException {
				super.openImpl(unit, timeout);
				throw new InterruptedException();
			}
		};
		try {
			reader.open(S, 5);
			fail();
		} catch (ClosedInterruptedException e) {
		}
		assertNull("the parser was closed", reader.getCharset());
		reader.close();
	}
}
