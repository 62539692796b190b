package oracle.oats.utilities;

import java.io.File;

/**
 * The library's folder for temporary files, under java.io.tmpdir, with a sub-folder per session.
 */
public class OatsTempFolder {

	private static final String FOLDER_NAME = "oats";

	/**
	 * @return the temp folder, created on demand, or null if it cannot be made
	 */
	public static File getFolder() {
		return ensureFolder(new File(System.getProperty("java.io.tmpdir"), FOLDER_NAME));
	}

	/**
	 * @return the sub-folder named by the session id, created on demand, or null if it cannot be
	 *         made
	 */
	public static File getFolderForSession(String id) {
		File folder = getFolder();
		if (folder == null)
			return null;
		return ensureFolder(new File(folder, id));
	}

	private static File ensureFolder(File folder) {
		if (folder.isDirectory() || folder.mkdirs() || folder.isDirectory())
			return folder;
		return null;
	}
}
