/*
 * Spreads databank calls over a group of data sources that share one class, where each source is
 * owned by its own worker thread. The constructor builds a fixed thread pool whose factory binds
 * each new worker to the next source, so a submitted task runs against whichever source its worker
 * holds. Timed append, random read, write and size calls go through the pool and return false, 0
 * or null on timeout or cancellation. Cursor, position, reset, metadata and untimed size calls go
 * straight to the first source on the caller's thread. Open and close reach every source.
 */
package oracle.oats.common.databank.datasource;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Pooled data source
 */
public class PooledDatabankDataSource extends DatabankDataSource {
	/**
	 * Worker thread that keeps the pooled source it was created for, so a task running on it can
	 * reach that source through getDataSource. Any Throwable thrown by the task is logged in run
	 * and not rethrown, so the thread ends normally.
	 */
	class DatabankDataSourceThread extends Thread {
		private final DatabankDataSource dataSource;
		private final Runnable task;

		DatabankDataSourceThread(DatabankDataSource dataSource, Runnable task) {
			this.dataSource = dataSource;
			this.task = task;
		}

		/**
		 * Returns the data source associated with this thread.
		 * 
		 * @return	The <code>DatabankDataSource</code> associated with this
		 * 			thread.
		 */
		public DatabankDataSource getDataSource() {
			return dataSource;
		}

		public void run() {
			try {
				task.run();
			} catch (Throwable t) {
				logger.error("Error occurred while running pooled databank datasource task", t);
			}
		}
	}
	
	/**
	 * Gives each new pool thread the next source in the array, one source per thread. With three
	 * sources, the first three calls bind sources 0, 1 and 2. A fourth call computes newIndex 4,
	 * which is greater than 3, so it returns null and creates no thread.
	 */
	class InternalThreadFactory implements ThreadFactory {
		private final DatabankDataSource[] dataSources;
		private final AtomicInteger currentIndex = new AtomicInteger();

		private InternalThreadFactory(DatabankDataSource[] dataSources) {
			this.dataSources = dataSources;
		}

		/**
		 * {@inheritDoc}
		 */
		public Thread newThread(Runnable r) {
			int oldIndex, newIndex;

			// If another thread moves the index between get and compareAndSet, the loop retries,
			// so no two threads can claim the same slot.
			do {
				oldIndex = currentIndex.get();
				newIndex = oldIndex + 1;
				
				if (newIndex > dataSources.length) {
					return null;
				}
			} while (!currentIndex.compareAndSet(oldIndex, newIndex));

			Thread t = new DatabankDataSourceThread(dataSources[oldIndex], r);
			// Workers use the loader of the thread that built this object, not the loader of
			// whichever thread caused the pool to create them.
			t.setContextClassLoader(contextCl);
			return t;
		}
	}

	private static final Logger logger = Logger
			.getLogger(PooledDatabankDataSource.class);
	/**
	 * Source whose bulk size, metadata, position, cursor reads and writes, reset and untimed size
	 * stand for the whole pool, and whose capabilities are copied on open.
	 */
	private final DatabankDataSource firstDataSource;
	/**
	 * All pooled sources, in the order the thread factory binds them to workers and closeImpl
	 * closes them.
	 */
	private final DatabankDataSource[] dataSources;
	/**
	 * Context class loader of the constructing thread. It is set on every worker and swapped in
	 * around direct calls to the first source.
	 */
	private final ClassLoader contextCl;

	private final InternalThreadFactory internalThreadFactory;
	/**
	 * Fixed pool with one thread per source, so at most that many tasks run at once and each task
	 * runs against its worker's own source.
	 */
	private final ExecutorService executorService;

	/**
	 * Capabilities that the pool handles through its children but does not report as its own;
	 * openImpl removes them from the copied set.
	 */
	private static final EnumSet<Capability> HIDDEN_CHAIN_CAPABILITIES = EnumSet
			.of(Capability.READ, Capability.WRITE, Capability.RESETTABLE,
					Capability.INDEXED);

	/**
	 * Constructs a new instance based on a list of other data sources.  These are the
	 * sub-data sources that will be pooled under the new pooled data source.
	 * 
	 * @param poolDataSources Array of DatabankDataSource. Each array element provide the
	 * 			      data source to be used by the pooled data source.
	 */
	public PooledDatabankDataSource(DatabankDataSource[] poolDataSources)
			throws DatabankDataSourceException {
		// properties of the first data source are exposed directly in the
		// pooled data source
		firstDataSource = poolDataSources[0];
		// An empty array has already failed on index 0 with ArrayIndexOutOfBoundsException, so no
		// pool is built for it.
		this.dataSources = poolDataSources;

		// Every source must have exactly the runtime class of the first source; a subclass counts
		// as different and causes an IllegalArgumentException.
		for (DatabankDataSource nextDataSource : poolDataSources) {
			nextDataSource.getBulkSize();
			if (!firstDataSource.getClass().equals(
					nextDataSource.getClass())) {
				throw new IllegalArgumentException("mixed data sources");
			}
		}

		contextCl = Thread.currentThread().getContextClassLoader();
		internalThreadFactory = new InternalThreadFactory(poolDataSources);
		// The pool creates threads as tasks are submitted, up to one per source, and each new
		// thread takes its source from the factory.
		executorService = Executors.newFixedThreadPool(
				poolDataSources.length, internalThreadFactory);

		// Override the capabilities which may have been set by a DatabankDataSource
		// constructor with a cleared capability set for this PooledDatabankDataSource.
		// The capability set is built up on open from the capabilities of the
		// first DatabankDataSource in this pool.
		capabilities.clear();
	}

	/**
	 * Rethrows the cause of a failed task as itself when it is a DatabankDataSourceException, an
	 * InterruptedException, an unchecked exception or an Error. Any other checked cause returns
	 * normally, and the callers then return their failure value of false, 0 or null.
	 */
	private void convertExecutionException(ExecutionException e)
			throws DatabankDataSourceException, InterruptedException {
		Throwable cause = e.getCause();
		if (cause instanceof DatabankDataSourceException) {
			throw (DatabankDataSourceException) cause;
		} else if (cause instanceof InterruptedException) {
			throw (InterruptedException) cause;
		} else if (cause instanceof RuntimeException) {
			throw (RuntimeException) cause;
		} else if (cause instanceof Error) {
			throw (Error) cause;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean appendImpl(final DatabankDataSourceRecord record,
			final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// The task runs on any free pool worker and uses the source bound to that worker, so
		// successive appends may land in different pooled sources.
		Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				DatabankDataSourceThread thread = (DatabankDataSourceThread) Thread.currentThread();
				// Budget left for the source. With units 2 and SECONDS this is 2,000,000,000 ns,
				// minus the time spent fetching the source; for example, 1,500 ns leaves
				// 1,999,998,500 ns. The clock starts when a worker runs the task, not when the
				// task is submitted.
				long totalNanoUnits = unit.toNanos(units);
				long startNanos;

				startNanos = System.nanoTime();
				DatabankDataSource dds = thread.getDataSource();
				totalNanoUnits -= System.nanoTime() - startNanos;
				return dds.appendImpl(record, TimeUnit.NANOSECONDS, totalNanoUnits);
			}
		});

		try {
			// The caller waits the full original timeout, separate from the budget the task
			// computes for itself.
			return future.get(units, unit);
		} catch (TimeoutException e) {
			// cancel(false) does not interrupt a task that is already running, so the source may
			// still finish the append after false has been returned.
			future.cancel(false);
			return false;
		} catch (CancellationException e) {
			return false;
		} catch (ExecutionException e) {
			convertExecutionException(e);
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int appendImpl(final DatabankDataSourceRecord[] buffer,
			final int offset, final int len, final TimeUnit unit,
			final long units) throws DatabankDataSourceException,
			InterruptedException {
		// Same pattern as the single-record append, returning the count that the worker's source
		// appended, or 0 on timeout, cancellation or an unconverted failure.
		Future<Integer> future = executorService.submit(new Callable<Integer>() {
			public Integer call() throws Exception {
				DatabankDataSourceThread thread = (DatabankDataSourceThread) Thread.currentThread();
				long totalNanoUnits = unit.toNanos(units);
				long startNanos;

				startNanos = System.nanoTime();
				DatabankDataSource dds = thread.getDataSource();
				totalNanoUnits -= System.nanoTime() - startNanos;
				return dds.appendImpl(buffer, offset, len, TimeUnit.NANOSECONDS, totalNanoUnits);
			}
		});

		try {
			return future.get(units, unit);
		} catch (TimeoutException e) {
			future.cancel(false);
			return 0;
		} catch (CancellationException e) {
			return 0;
		} catch (ExecutionException e) {
			convertExecutionException(e);
			return 0;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void closeImpl(TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		// Sources close one after another and share a single budget. With 100 ms, a first close
		// taking 60 ms leaves 40 ms for the next. Once the budget reaches zero, the remaining
		// sources are not closed. A source that fails to close is logged, and the next one is
		// closed.
		long totalNanos = unit.toNanos(units);
		// The workers end once their running tasks are done.
		executorService.shutdown();

		// Only DatabankDataSourceException is caught here. An InterruptedException or an unchecked
		// exception from one source leaves the loop, and the later sources are not closed by this
		// call.
		for (DatabankDataSource dds : dataSources) {
			long startTime = System.nanoTime();
			try {
				// Each source is offered the whole remaining budget, not an equal share of it.
				dds.closeImpl(TimeUnit.NANOSECONDS, totalNanos);
			} catch (DatabankDataSourceException e) {
				logger.error("Unable to close pooled databank datasource", e);
			}
			totalNanos -= System.nanoTime() - startTime;
			if (totalNanos <= 0) {
				return;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int getBulkSizeImpl() {
		// Runs on the caller's thread without the class-loader swap that the cursor methods use.
		return firstDataSource.getBulkSizeImpl();
	}

	/**
	 * {@inheritDoc}
	 */
	protected DatabankDataSourceMetadata getMetadataImpl()
			throws DatabankDataSourceException {
		return firstDataSource.getMetadataImpl();
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean openImpl(final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// One task is created per source. Each task opens the source bound to the worker that runs
		// it, through the public open rather than openImpl.
		ArrayList<Callable<Boolean>> tasks = new ArrayList<Callable<Boolean>>(dataSources.length);

		for (int i = 0; i < dataSources.length; i++) {
			tasks.add(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					DatabankDataSourceThread thread = (DatabankDataSourceThread) Thread.currentThread();
					long totalNanoUnits = unit.toNanos(units);
					long startNanos;

					startNanos = System.nanoTime();
					DatabankDataSource dds = thread.getDataSource();
					totalNanoUnits -= System.nanoTime() - startNanos;
					return dds.open(TimeUnit.NANOSECONDS, totalNanoUnits);
				}
			});
		}

		// Note that the DatabankDataSource capabilities are updated in the finally
		// block below, after each underlying DatabankDataSource has been attempted
		// to be opened, whether or not the open succeeded.
		try {
			// invokeAll waits until all tasks finish or the timeout passes. On timeout it cancels
			// the unfinished tasks, so every returned future is done.
			List<Future<Boolean>> taskFutures = executorService.invokeAll(tasks, units, unit);

			for (Future<Boolean> future : taskFutures) {
				// A cancelled future means that open ran out of time, and a completed future that
				// returned false means its source did not open. Either case ends the check with
				// false.
				if (future.isDone() && future.isCancelled()) {
					return false;
				} else if (future.isDone()) {
					try {
						if (!future.get()) {
							return false;
						}
					} catch (ExecutionException e) {
						// A checked cause that is not rethrown is ignored, and the remaining
						// futures are still checked.
						convertExecutionException(e);
					}
				}
			}
		} finally {
			// Derive the capabilities of the PooledDatabankDataSource from those of
			// the first of the set of DatabankDataSources pooled into a single
			// PooledDatabankDataSource.  Remove those capabilities that the pooled
			// DatabankDataSource picks up from the children for internal handling
			// but are not otherwise exposed at the PooledDatabankDataSource level.
			EnumSet<Capability> tempSet = EnumSet.copyOf(firstDataSource.capabilities);
			tempSet.removeAll(HIDDEN_CHAIN_CAPABILITIES);
			capabilities.addAll(tempSet);
		}
		
		// Reached only when every future completed with true or with an ignored checked failure.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	protected int positionImpl() throws DatabankDataSourceException,
			InterruptedException {
		// Position is read from the first source only; the other pooled sources are not consulted.
		return firstDataSource.positionImpl();
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean positionImpl(int position, TimeUnit unit, long units)
			throws DatabankDataSourceException, InterruptedException {
		// Only the first source is moved; the cursors of the other sources stay where they were.
		return firstDataSource.positionImpl(position, unit, units);
	}

	/**
	 * {@inheritDoc}
	 */
	protected DatabankDataSourceRecord readFirstImpl(final TimeUnit unit,
			final long units) throws DatabankDataSourceException,
			InterruptedException {
		// Reads the first record of whichever pooled source the worker holds. A null result means
		// timeout, cancellation or an unconverted failure, and it can also be the value the source
		// itself returned.
		Future<DatabankDataSourceRecord> future = executorService.submit(new Callable<DatabankDataSourceRecord>() {
			public DatabankDataSourceRecord call() throws Exception {
				DatabankDataSourceThread thread = (DatabankDataSourceThread) Thread.currentThread();
				long totalNanoUnits = unit.toNanos(units);
				long startNanos;

				startNanos = System.nanoTime();
				DatabankDataSource dds = thread.getDataSource();
				totalNanoUnits -= System.nanoTime() - startNanos;
				return dds.readFirstImpl(TimeUnit.NANOSECONDS, totalNanoUnits);
			}
		});

		try {
			return future.get(units, unit);
		} catch (TimeoutException e) {
			future.cancel(false);
			return null;
		} catch (CancellationException e) {
			return null;
		} catch (ExecutionException e) {
			convertExecutionException(e);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int readImpl(final DatabankDataSourceRecord[] buffer,
			final int offset, final int len, final int position,
			final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// Position, offset and length pass unchanged to a single pooled source; the other sources
		// are not read.
		Future<Integer> future = executorService.submit(new Callable<Integer>() {
			public Integer call() throws Exception {
				DatabankDataSourceThread thread = (DatabankDataSourceThread) Thread.currentThread();
				long totalNanoUnits = unit.toNanos(units);
				long startNanos;

				startNanos = System.nanoTime();
				DatabankDataSource dds = thread.getDataSource();
				totalNanoUnits -= System.nanoTime() - startNanos;
				return dds.readImpl(buffer, offset, len, position, TimeUnit.NANOSECONDS, totalNanoUnits);
			}
		});

		try {
			return future.get(units, unit);
		} catch (TimeoutException e) {
			future.cancel(false);
			return 0;
		} catch (CancellationException e) {
			return 0;
		} catch (ExecutionException e) {
			convertExecutionException(e);
			return 0;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected DatabankDataSourceRecord readImpl(final int position,
			final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// Single-record random read through the pool, returning null on timeout or cancellation as
		// in readFirstImpl.
		Future<DatabankDataSourceRecord> future = executorService.submit(new Callable<DatabankDataSourceRecord>() {
			public DatabankDataSourceRecord call() throws Exception {
				DatabankDataSourceThread thread = (DatabankDataSourceThread) Thread.currentThread();
				long totalNanoUnits = unit.toNanos(units);
				long startNanos;

				startNanos = System.nanoTime();
				DatabankDataSource dds = thread.getDataSource();
				totalNanoUnits -= System.nanoTime() - startNanos;
				return dds.readImpl(position, TimeUnit.NANOSECONDS, totalNanoUnits);
			}
		});

		try {
			return future.get(units, unit);
		} catch (TimeoutException e) {
			future.cancel(false);
			return null;
		} catch (CancellationException e) {
			return null;
		} catch (ExecutionException e) {
			convertExecutionException(e);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected DatabankDataSourceRecord readLastImpl(final TimeUnit unit,
			final long units) throws DatabankDataSourceException,
			InterruptedException {
		// As with readFirstImpl, the last record comes from one pooled source only.
		Future<DatabankDataSourceRecord> future = executorService.submit(new Callable<DatabankDataSourceRecord>() {
			public DatabankDataSourceRecord call() throws Exception {
				DatabankDataSourceThread thread = (DatabankDataSourceThread) Thread.currentThread();
				long totalNanoUnits = unit.toNanos(units);
				long startNanos;

				startNanos = System.nanoTime();
				DatabankDataSource dds = thread.getDataSource();
				totalNanoUnits -= System.nanoTime() - startNanos;
				return dds.readLastImpl(TimeUnit.NANOSECONDS, totalNanoUnits);
			}
		});

		try {
			return future.get(units, unit);
		} catch (TimeoutException e) {
			future.cancel(false);
			return null;
		} catch (CancellationException e) {
			return null;
		} catch (ExecutionException e) {
			convertExecutionException(e);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int readNextImpl(final DatabankDataSourceRecord[] buffer,
			int offset, final int len, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// Cursor reads run on the caller's thread against the first source only. The context class
		// loader is swapped to the one saved at construction and restored in finally, even when
		// the read throws.
		Thread t = Thread.currentThread();
		ClassLoader oldCl = t.getContextClassLoader();
		t.setContextClassLoader(contextCl);
		try {
			return firstDataSource.readNextImpl(buffer, offset, len, unit,
					units);
		} finally {
			t.setContextClassLoader(oldCl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected DatabankDataSourceRecord readNextImpl(final TimeUnit unit,
			final long units) throws DatabankDataSourceException,
			InterruptedException {
		// Same swap and restore as the buffered form above.
		Thread t = Thread.currentThread();
		ClassLoader oldCl = t.getContextClassLoader();
		t.setContextClassLoader(contextCl);
		try {
			return firstDataSource.readNextImpl(unit, units);
		} finally {
			t.setContextClassLoader(oldCl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int readPrevImpl(final DatabankDataSourceRecord[] buffer,
			final int offset, final int len, final TimeUnit unit,
			final long units) throws DatabankDataSourceException,
			InterruptedException {
		// Backward cursor reads also use only the first source, under the saved class loader.
		Thread t = Thread.currentThread();
		ClassLoader oldCl = t.getContextClassLoader();
		t.setContextClassLoader(contextCl);
		try {
			return firstDataSource.readPrevImpl(buffer, offset, len, unit,
					units);
		} finally {
			t.setContextClassLoader(oldCl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected DatabankDataSourceRecord readPrevImpl(final TimeUnit unit,
			final long units) throws DatabankDataSourceException,
			InterruptedException {
		Thread t = Thread.currentThread();
		ClassLoader oldCl = t.getContextClassLoader();
		t.setContextClassLoader(contextCl);
		try {
			return firstDataSource.readPrevImpl(unit, units);
		} finally {
			t.setContextClassLoader(oldCl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean resetImpl(final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// Resets only the first source; the cursors of the other sources are untouched.
		Thread t = Thread.currentThread();
		ClassLoader oldCl = t.getContextClassLoader();
		t.setContextClassLoader(contextCl);
		try {
			return firstDataSource.resetImpl(unit, units);
		} finally {
			t.setContextClassLoader(oldCl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int sizeImpl() throws DatabankDataSourceException {
		// The untimed size comes from the first source, while the timed sizeImpl below asks
		// whichever source a worker holds.
		Thread t = Thread.currentThread();
		ClassLoader oldCl = t.getContextClassLoader();
		t.setContextClassLoader(contextCl);
		try {
			return firstDataSource.sizeImpl();
		} finally {
			t.setContextClassLoader(oldCl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int sizeImpl(final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// A timeout, cancellation or unconverted failure yields 0, which callers cannot tell apart
		// from an empty source.
		Future<Integer> future = executorService.submit(new Callable<Integer>() {
			public Integer call() throws Exception {
				DatabankDataSourceThread thread = (DatabankDataSourceThread) Thread.currentThread();
				long totalNanoUnits = unit.toNanos(units);
				long startNanos;

				startNanos = System.nanoTime();
				DatabankDataSource dds = thread.getDataSource();
				totalNanoUnits -= System.nanoTime() - startNanos;
				return dds.sizeImpl(TimeUnit.NANOSECONDS, totalNanoUnits);
			}
		});

		try {
			return future.get(units, unit);
		} catch (TimeoutException e) {
			future.cancel(false);
			return 0;
		} catch (CancellationException e) {
			return 0;
		} catch (ExecutionException e) {
			convertExecutionException(e);
			return 0;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean writeImpl(final DatabankDataSourceRecord record,
			final int position, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// Writes the record at the given position in one pooled source, chosen by the worker that
		// runs the task, and returns false on timeout or cancellation.
		Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				DatabankDataSourceThread thread = (DatabankDataSourceThread) Thread.currentThread();
				long totalNanoUnits = unit.toNanos(units);
				long startNanos;

				startNanos = System.nanoTime();
				DatabankDataSource dds = thread.getDataSource();
				totalNanoUnits -= System.nanoTime() - startNanos;
				return dds.writeImpl(record, position, TimeUnit.NANOSECONDS, totalNanoUnits);
			}
		});

		try {
			return future.get(units, unit);
		} catch (TimeoutException e) {
			future.cancel(false);
			return false;
		} catch (CancellationException e) {
			return false;
		} catch (ExecutionException e) {
			convertExecutionException(e);
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int writeImpl(final DatabankDataSourceRecord[] buffer,
			final int offset, final int len, final int position,
			final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// Bulk positioned write through the pool, returning the count from one source, or 0 on
		// timeout or failure.
		Future<Integer> future = executorService.submit(new Callable<Integer>() {
			public Integer call() throws Exception {
				DatabankDataSourceThread thread = (DatabankDataSourceThread) Thread.currentThread();
				long totalNanoUnits = unit.toNanos(units);
				long startNanos;

				startNanos = System.nanoTime();
				DatabankDataSource dds = thread.getDataSource();
				totalNanoUnits -= System.nanoTime() - startNanos;
				return dds.writeImpl(buffer, offset, len, position, TimeUnit.NANOSECONDS, totalNanoUnits);
			}
		});

		try {
			return future.get(units, unit);
		} catch (TimeoutException e) {
			future.cancel(false);
			return 0;
		} catch (CancellationException e) {
			return 0;
		} catch (ExecutionException e) {
			convertExecutionException(e);
			return 0;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean writeNextImpl(final DatabankDataSourceRecord next,
			final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// Cursor writes go to the first source on the caller's thread, under the saved class
		// loader, which is restored in finally.
		Thread t = Thread.currentThread();
		ClassLoader oldCl = t.getContextClassLoader();
		t.setContextClassLoader(contextCl);
		try {
			return firstDataSource.writeNextImpl(next, unit, units);
		} finally {
			t.setContextClassLoader(oldCl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int writeNextImpl(final DatabankDataSourceRecord[] buffer,
			int offset, final int len, final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// Same pattern as the single-record writeNextImpl, returning the count written by the
		// first source.
		Thread t = Thread.currentThread();
		ClassLoader oldCl = t.getContextClassLoader();
		t.setContextClassLoader(contextCl);
		try {
			return firstDataSource.writeNextImpl(buffer, offset, len, unit,
					units);
		} finally {
			t.setContextClassLoader(oldCl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean writePrevImpl(final DatabankDataSourceRecord record,
			final TimeUnit unit, final long units)
			throws DatabankDataSourceException, InterruptedException {
		// Backward cursor writes also use only the first source.
		Thread t = Thread.currentThread();
		ClassLoader oldCl = t.getContextClassLoader();
		t.setContextClassLoader(contextCl);
		try {
			return firstDataSource.writePrevImpl(record, unit, units);
		} finally {
			t.setContextClassLoader(oldCl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int writePrevImpl(final DatabankDataSourceRecord[] buffer,
			final int offset, final int len, final TimeUnit unit,
			final long units) throws DatabankDataSourceException,
			InterruptedException {
		// Bulk backward write to the first source, with the same class-loader swap and restore.
		Thread t = Thread.currentThread();
		ClassLoader oldCl = t.getContextClassLoader();
		t.setContextClassLoader(contextCl);
		try {
			return firstDataSource.writePrevImpl(buffer, offset, len, unit,
					units);
		} finally {
			t.setContextClassLoader(oldCl);
		}
	}
}
