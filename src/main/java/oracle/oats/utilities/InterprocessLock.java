package oracle.oats.utilities;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A non-blocking lock on a file, held against other processes by a file lock and against other
 * threads of this JVM by the file's path. Releasing the lock leaves the file in place.
 */
public class InterprocessLock {

	public enum LockState {
		NOT_LOCKED, THIS_LOCKED, ALREADY_LOCKED, ANOTHER_LOCKED
	}

	/**
	 * Paths locked by any instance in this JVM.
	 */
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

	private final File m_lockFile;
	private final String m_path;
	private RandomAccessFile m_raf = null;
	private FileLock m_lock = null;

	public InterprocessLock(File lockFile) {
		m_lockFile = lockFile;
		m_path = lockFile.getAbsolutePath();
	}

	/**
	 * Tries once to take the lock and never waits.
	 */
	public synchronized LockState lock() {
		if (m_lock != null || !HELD.add(m_path))
			return LockState.ALREADY_LOCKED;
		LockState state = LockState.NOT_LOCKED;
		try {
			m_raf = new RandomAccessFile(m_lockFile, "rw");
			FileChannel channel = m_raf.getChannel();
			m_lock = channel.tryLock();
			if (m_lock != null)
				return LockState.THIS_LOCKED;
			state = LockState.ANOTHER_LOCKED;
		} catch (OverlappingFileLockException e) {
			state = LockState.ALREADY_LOCKED;
		} catch (IOException e) {
			state = LockState.NOT_LOCKED;
		}
		closeFile();
		HELD.remove(m_path);
		return state;
	}

	/**
	 * Releases the lock if this instance holds it.
	 */
	public synchronized void release() {
		if (m_lock == null)
			return;
		try {
			m_lock.release();
		} catch (IOException e) {
			// the lock goes with the closed channel anyway
		}
		m_lock = null;
		closeFile();
		HELD.remove(m_path);
	}

	public File getLockFile() {
		return m_lockFile;
	}

	private void closeFile() {
		if (m_raf != null) {
			try {
				m_raf.close();
			} catch (IOException e) {
			}
			m_raf = null;
		}
	}
}
