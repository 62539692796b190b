/*
 * Tests how DatabankTools handles CSV files. Each test writes CSV text into a JUnit temporary
 * folder, builds a data source through createDataSource with a UsageMode of chosen selection mode,
 * seed and range, then reads records back to check their order and content, and the index files
 * written beside the CSV. The static helpers usage and readField are shared with
 * DatabaseDatabankTest, which builds its database usage modes through them. Other tests cover
 * index creation and locking, content preview, charset detection from byte-order marks and
 * malformed rows. Some tests rely on /proc/self/fd, the chattr command and python3 being present.
 */
package oracle.oats.common.databank.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import oracle.oats.common.databank.DatabankNotIndexedException;
import oracle.oats.common.databank.UsageMode;
import oracle.oats.common.databank.datasource.DataSourceIOException;
import oracle.oats.common.databank.datasource.DataSourceIndexException;
import oracle.oats.common.databank.datasource.DatabankDataSource;
import oracle.oats.common.databank.datasource.DatabankDataSourceFormatException;
import oracle.oats.common.databank.datasource.NoSuchRecordException;
import oracle.oats.common.databank.datasource.csv.CSVRandomAccessReader;
import oracle.oats.common.databank.datasource.csv.CSVSequentialReader;
import oracle.oats.common.databank.datasource.csv.CSVSourceDefinition;
import oracle.oats.common.databank.datasource.csv.internal.CSVIndexer;
import oracle.oats.common.databank.datasource.internal.Indexer;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CSV sources, index tools, content preview and byte-order marks, through DatabankTools.
 */
public class CSVDatabankTest {

	/**
	 * A header plus seven records. One record has a quoted comma, one a doubled quote that reads
	 * back as a single quote, and there is a blank line; the size assertions of 7 show that the
	 * blank line is not counted as a record.
	 */
	static final String CSV = "name,city,amount\n"
			+ "\"Smith, John\",Boston,10\n"
			+ "\"O\"\"Neil\",Denver,20\n"
			+ "\n"
			+ "Alice,Austin,30\n"
			+ "Bob,\"New York, NY\",40\n"
			+ "Carol,Chicago,50\n"
			+ "Dave,Dallas,60\n"
			+ "Eve,Erie,70\n";

	/**
	 * The first field of each record in file order, as unescaped by the parser; the tests compare
	 * reads and subLists against it.
	 */
	static final List<String> NAMES = Arrays.asList("Smith, John", "O\"Neil", "Alice", "Bob", "Carol", "Dave", "Eve");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into the temporary folder, replacing any earlier file of that name.
	 */
	File write(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Passes null as the second CSVSourceDefinition argument and waits up to 20 seconds for the
	 * source.
	 */
	static DatabankDataSource source(File csv, UsageMode.SelectionMode mode, long seed, int rangeMin, int rangeMax)
			throws Exception {
		return DatabankTools.createDataSource(usage(UsageMode.SourceType.FILE, mode, seed, rangeMin, rangeMax),
				new CSVSourceDefinition(csv.getPath(), null), TimeUnit.SECONDS, 20);
	}

	/**
	 * The range is switched on only when rangeMin > 0, so passing 0, 0 leaves the whole source in
	 * play; rangeMax is stored as given, including -1.
	 */
	static UsageMode usage(UsageMode.SourceType type, UsageMode.SelectionMode mode, long seed, int rangeMin, int rangeMax) {
		UsageMode usage = new UsageMode(type);
		usage.setSelectionMode(mode);
		usage.setSeed(seed);
		if (rangeMin > 0) {
			usage.setUseRange(true);
			usage.setRangeMinimum(rangeMin);
			usage.setRangeMaximum(rangeMax);
		}
		return usage;
	}

	static List<String> readNames(DatabankDataSource src, int count) throws Exception {
		return readField(src, 0, count);
	}

	/**
	 * Each readNext call advances the source, so two calls in a row continue where the first
	 * stopped; each read waits up to 5 seconds.
	 */
	static List<String> readField(DatabankDataSource src, int field, int count) throws Exception {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			values.add(src.readNext(TimeUnit.SECONDS, 5).getString(field));
		return values;
	}

	@Test
	public void sequentialSourceIndexesReadsAndReusesTheIndex() throws Exception {
		File csv = write("data.csv", CSV);
		// Back-dating the CSV by 10 seconds makes any index written now newer than the file.
		long csvTime = System.currentTimeMillis() - 10000;
		csv.setLastModified(csvTime);
		DatabankDataSource src = source(csv, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0);
		File index = new File(csv.getPath() + ".index3");
		assertTrue(index.exists());
		// A data.sync file is also written beside the CSV, and its first line holds the CSV length
		// in bytes.
		assertEquals(Files.size(csv.toPath()) + "", Files.readAllLines(new File(tmp.getRoot(), "data.sync").toPath()).get(0));
		assertEquals("city", src.getMetadata().getFieldName(1));
		assertEquals(7, src.size());
		// read is 1-based: read(2) returns the second record, which is NAMES[1].
		assertEquals("O\"Neil", src.read(2, TimeUnit.SECONDS, 5).getString(0));
		// The random read above did not move the sequential position, so readNext still starts at
		// the first record.
		assertEquals(NAMES.subList(0, 3), readNames(src, 3));
		// After three reads the fourth record, Bob, comes next; its quoted city keeps its comma.
		assertEquals("New York, NY", src.readNext(TimeUnit.SECONDS, 5).getString(1));
		assertEquals("Smith, John", src.readFirst(TimeUnit.SECONDS, 5).getString(0));
		assertEquals(70, src.readLast(TimeUnit.SECONDS, 5).getInt(2));
		src.close();

		// The index now looks newer than the CSV; an unchanged timestamp after reopening shows it
		// was not rewritten.
		index.setLastModified(csvTime + 5000);
		src = source(csv, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0);
		assertEquals("the index is reused", csvTime + 5000, index.lastModified());
		src.close();

		// Appending makes the file longer and newer than the index, so the index is rebuilt and
		// counts 8 records.
		Files.write(csv.toPath(), "Frank,Fresno,80\n".getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
		src = source(csv, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0);
		assertEquals("a changed file is indexed again", 8, src.size());
		assertEquals("Frank", src.readLast(TimeUnit.SECONDS, 5).getString(0));
		src.close();

		// an index newer than the file, but of another length: the loaded index is let go
		Files.write(csv.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
		// The index rebuilt above is newer than this back-dated file but records the 8-record
		// length, so it must be rejected and rebuilt for 7.
		csv.setLastModified(csvTime);
		src = source(csv, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0);
		assertEquals(7, src.size());
		src.close();
		assertEquals("no handle left on the index", 0, openHandles(index));
	}

	/**
	 * Counts this process's open descriptors whose link target starts with the file's path.
	 * Descriptors can close between listing and resolving, so such failures are skipped.
	 */
	static int openHandles(File file) throws IOException {
		int count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(file.getPath()))
					count++;
			} catch (IOException e) {
				// closed while listed
			}
		}
		return count;
	}

	@Test
	public void randomSourceRepeatsItsSeedAndKeepsToTheRange() throws Exception {
		File csv = write("data.csv", CSV);
		// Seed 42 must give the same 20 names on a fresh source, all real names and not all the
		// same.
		List<String> first = readNames(source(csv, UsageMode.SelectionMode.RANDOM, 42, 0, 0), 20);
		assertEquals(first, readNames(source(csv, UsageMode.SelectionMode.RANDOM, 42, 0, 0), 20));
		assertTrue(NAMES.containsAll(first));
		assertTrue(new HashSet<String>(first).size() > 1);
		// Range 2 to 4 is 1-based and inclusive: over 30 reads exactly records 2, 3 and 4 appear,
		// which are NAMES[1] to NAMES[3].
		List<String> ranged = readNames(source(csv, UsageMode.SelectionMode.RANDOM, 7, 2, 4), 30);
		assertEquals(new HashSet<String>(NAMES.subList(1, 4)), new HashSet<String>(ranged));
	}

	@Test
	public void randomUniqueSourceShufflesAllOrTheRangeOnly() throws Exception {
		File csv = write("data.csv", CSV);
		// With seed 5, seven reads give every record once, in an order other than the file order
		// and the same on a second source.
		List<String> shuffled = readNames(source(csv, UsageMode.SelectionMode.RANDOM_UNIQUE, 5, 0, 0), 7);
		assertEquals(new HashSet<String>(NAMES), new HashSet<String>(shuffled));
		assertNotEquals(NAMES, shuffled);
		assertEquals(shuffled, readNames(source(csv, UsageMode.SelectionMode.RANDOM_UNIQUE, 5, 0, 0), 7));

		// With range 3 to 5 only records 3 to 5 are shuffled: records 1 and 2 and records 6 and 7
		// stay in file order.
		DatabankDataSource ranged = source(csv, UsageMode.SelectionMode.RANDOM_UNIQUE, 5, 3, 5);
		List<String> all = readNames(ranged, 7);
		assertEquals(NAMES.subList(0, 2), all.subList(0, 2));
		assertEquals(NAMES.subList(5, 7), all.subList(5, 7));
		assertEquals(new HashSet<String>(NAMES.subList(2, 5)), new HashSet<String>(all.subList(2, 5)));

		// Loads the index written by the sources above, in "r" mode, and checks that adapting it
		// and its shuffled form to Indexer returns the same object.
		CSVIndexer indexer = CSVIndexer.load(csv.getPath() + ".index3", csv.getPath(), "r");
		assertSame(indexer, indexer.getAdaptable(Indexer.class));
		Indexer shuffledIndexer = indexer.shuffle(5, 1, -1, TimeUnit.SECONDS, 5, null);
		assertSame(shuffledIndexer, shuffledIndexer.getAdaptable(Indexer.class));
		indexer.destroy();

		// A one-record file in RANDOM_UNIQUE mode yields a CSVRandomAccessReader that still serves
		// that record.
		DatabankDataSource single = source(write("one.csv", "name\nonly\n"), UsageMode.SelectionMode.RANDOM_UNIQUE, 5, 0, 0);
		assertTrue(single instanceof CSVRandomAccessReader);
		assertEquals("only", single.readNext(TimeUnit.SECONDS, 5).getString(0));
	}

	@Test
	public void indexToolsMakeAndFindTheIndex() throws Exception {
		File csv = write("data.csv", CSV);
		assertFalse(DatabankTools.isIndexed(csv));
		DatabankTools.createIndex(csv, null, TimeUnit.SECONDS, 20, null);
		assertTrue(DatabankTools.isIndexed(csv));
		// No index.lock file is left behind once indexing finishes.
		assertFalse(new File(csv.getPath() + ".index.lock").exists());
		try {
			DatabankTools.createIndex(new File(tmp.getRoot(), "missing.csv"), null, TimeUnit.SECONDS, 20, null);
			fail();
		} catch (DataSourceIOException e) {
			// A missing CSV fails with a DataSourceIOException that names the file.
			assertTrue(e.getMessage().contains("missing.csv"));
		}
	}

	@Test
	public void fileIndexedByAnotherProcessIsRefused() throws Exception {
		File csv = write("data.csv", CSV);
		File lock = new File(csv.getPath() + ".index.lock");
		// The child opens the lock file for append, holds an exclusive lockf lock on it, prints
		// "locked" and sleeps for 30 seconds.
		Process other = new ProcessBuilder("python3", "-c", "import fcntl, sys, time\n"
				+ "f = open(sys.argv[1], 'a'); fcntl.lockf(f, fcntl.LOCK_EX); print('locked', flush=True); time.sleep(30)",
				lock.getPath()).start();
		try {
			// Blocks until the child prints, so the lock is held before indexing is tried.
			assertEquals('l', other.getInputStream().read());
			DatabankTools.createIndex(csv, null, TimeUnit.SECONDS, 20, null);
			fail();
		} catch (DataSourceIndexException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Another process is indexing databank"));
		} finally {
			other.destroy();
		}
		// Waits for the child to exit so its lock is gone before indexing is tried again.
		other.waitFor();
		DatabankTools.createIndex(csv, null, TimeUnit.SECONDS, 20, null);
		assertTrue(DatabankTools.isIndexed(csv));
	}

	@Test
	public void readOnlyIndexIsUsedOnlyWhileTheChecksumMatches() throws Exception {
		File csv = write("data.csv", CSV);
		long csvTime = System.currentTimeMillis() - 10000;
		csv.setLastModified(csvTime);
		DatabankTools.createIndex(csv, null, TimeUnit.SECONDS, 20, null);
		File index = new File(csv.getPath() + ".index3");
		// The test is skipped if the index cannot be made read-only.
		makeReadOnly(index);
		try {
			DatabankDataSource src = source(csv, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0);
			assertEquals(7, src.size());
			src.close();

			// same length and time, other content: only the checksum tells
			Files.write(csv.toPath(), CSV.replace("Boston", "Bastin").getBytes(StandardCharsets.UTF_8));
			// Boston and Bastin have the same length, and the old timestamp is restored, so length
			// and time both match the read-only index.
			csv.setLastModified(csvTime);
			src = source(csv, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0);
			// The stale read-only index is not used; a sequential reader serves the new content
			// instead.
			assertTrue(src instanceof CSVSequentialReader);
			assertEquals("Bastin", src.readNext(TimeUnit.SECONDS, 5).getString(1));
			src.close();
		} finally {
			// Clears the immutable flag so the temporary folder can be deleted afterwards.
			new ProcessBuilder("chattr", "-i", index.getPath()).start().waitFor();
		}
	}

	/** Root may write any file, so an immutable flag stands in for a read-only one there. */
	static void makeReadOnly(File file) throws Exception {
		// Under root canWrite stays true after this, so the immutable flag is tried next.
		file.setWritable(false);
		if (file.canWrite()) {
			try {
				new ProcessBuilder("chattr", "+i", file.getPath()).start().waitFor();
			} catch (IOException e) {
				// no chattr on this machine
			}
		}
		// Skips the test, rather than failing it, when neither step made the file unwritable.
		Assume.assumeFalse("the file cannot be made read-only here", file.canWrite());
	}

	@Test
	public void threadsIndexingOneFileAllGetTheWholeSource() throws Exception {
		// 30000 records make indexing slow enough for the later tasks to arrive while the index is
		// being written.
		StringBuilder sb = new StringBuilder("id,value\n");
		for (int i = 1; i <= 30000; i++)
			sb.append(i).append(",value ").append(i).append('\n');
		final File csv = write("big.csv", sb.toString());
		ExecutorService pool = Executors.newFixedThreadPool(3);
		try {
			// Each task opens its own source and reports its size and field 1 of record 29999,
			// closing the source in every case.
			Callable<String> open = new Callable<String>() {
				public String call() throws Exception {
					DatabankDataSource src = source(csv, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0);
					try {
						return src.size() + ":" + src.read(29999, TimeUnit.SECONDS, 5).getString(1);
					} finally {
						src.close();
					}
				}
			};
			List<Future<String>> results = new ArrayList<Future<String>>();
			results.add(pool.submit(open));
			// the others come while the first is writing the index
			File index = new File(csv.getPath() + ".index3");
			// Spins for up to 10 seconds until the first task has created the index file.
			long deadline = System.currentTimeMillis() + 10000;
			while (!index.exists() && System.currentTimeMillis() < deadline)
				Thread.yield();
			results.add(pool.submit(open));
			results.add(pool.submit(open));
			// Every task must see the whole file: 30000 records, and record 29999 is "value
			// 29999", since reads are 1-based.
			for (Future<String> result : results)
				assertEquals("30000:value 29999", result.get());
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void contentPreviewCountsRecordsOnceIndexed() throws Exception {
		File csv = write("data.csv", CSV);
		// Fields and first record are available before any index exists, but the record count is
		// not.
		DataSourceContent content = DatabankTools.getContent(csv, null);
		assertArrayEquals(new String[] { "name", "city", "amount" }, content.getFields());
		assertArrayEquals(new String[] { "Smith, John", "Boston", "10" }, content.getFirstRecord());
		try {
			content.getRecordCount();
			fail();
		} catch (DatabankNotIndexedException e) {
		}
		content.close();

		DatabankTools.createIndex(csv, null, TimeUnit.SECONDS, 20, null);
		content = DatabankTools.getContent(csv, null);
		assertEquals(7, content.getRecordCount());
		// getRecord is 1-based: record 4 is Bob, with his quoted city intact.
		assertArrayEquals(new String[] { "Bob", "New York, NY", "40" }, content.getRecord(4));
		try {
			// 8 is one past the last of the 7 records.
			content.getRecord(8);
			fail();
		} catch (NoSuchRecordException e) {
		}
		content.close();
		try {
			// Previewing a missing file fails with DataSourceIOException.
			DatabankTools.getContent(new File(tmp.getRoot(), "missing.csv"), null);
			fail();
		} catch (DataSourceIOException e) {
		}
	}

	@Test
	public void charsetComesFromTheByteOrderMark() throws Exception {
		File utf8 = new File(tmp.getRoot(), "bom8.csv");
		byte[] text = "n\u00e4me,city\nA,B\nC,D\n".getBytes(StandardCharsets.UTF_8);
		// The three bytes of the UTF-8 byte-order mark, copied ahead of the text below.
		byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
		byte[] all = Arrays.copyOf(bom, bom.length + text.length);
		System.arraycopy(text, 0, all, bom.length, text.length);
		Files.write(utf8.toPath(), all);
		assertEquals("UTF-8", DatabankTools.getCharsetByBOM(utf8));
		DatabankDataSource src = source(utf8, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0);
		// The mark is not part of the first field name, and the non-ASCII character decodes
		// intact.
		assertEquals("n\u00e4me", src.getMetadata().getFieldName(0));
		assertEquals("C", src.read(2, TimeUnit.SECONDS, 5).getString(0));
		src.close();

		File utf16 = new File(tmp.getRoot(), "bom16.csv");
		// Java's UTF_16 encoder writes a big-endian byte-order mark first.
		Files.write(utf16.toPath(), "name\nA\n".getBytes(StandardCharsets.UTF_16));
		assertEquals("UTF-16BE", DatabankTools.getCharsetByBOM(utf16));
		File utf16le = new File(tmp.getRoot(), "bom16le.csv");
		// A little-endian byte-order mark followed by 'n' encoded in UTF-16LE.
		Files.write(utf16le.toPath(), new byte[] { (byte) 0xFF, (byte) 0xFE, 'n', 0 });
		assertEquals("UTF-16LE", DatabankTools.getCharsetByBOM(utf16le));
		// A file with no byte-order mark gives null.
		assertEquals(null, DatabankTools.getCharsetByBOM(write("plain.csv", CSV)));
	}

	@Test
	public void rowWithWrongFieldCountNamesItsLine() throws Exception {
		// The fourth line holds one field where the header has two, which makes the third record
		// malformed.
		File csv = write("bad.csv", "a,b\n1,2\n3,4\n5\n7,8\n");
		DatabankDataSource src = source(csv, UsageMode.SelectionMode.SEQUENTIAL, 0, 0, 0);
		// Indexing fails on the bad row, so a sequential reader is returned rather than an error.
		assertTrue("indexing fails and the sequential reader serves", src instanceof CSVSequentialReader);
		// The two good records before the bad one still read normally.
		assertEquals(Arrays.asList("1", "3"), readNames(src, 2));
		try {
			src.readNext(TimeUnit.SECONDS, 5);
			fail();
		} catch (DatabankDataSourceFormatException e) {
			// The error names record 3, the malformed one.
			assertTrue(e.getMessage(), e.getMessage().endsWith("in record: 3"));
		}
	}
}
