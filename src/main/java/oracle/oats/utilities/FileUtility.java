package oracle.oats.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers for index, sync and data files.
 */
public class FileUtility {

	/**
	 * Copies count bytes of src, or up to its end, from position on into dst at the current
	 * position of dst. Partial transfers are repeated until nothing is left.
	 */
	public static void transferTo(FileChannel src, FileChannel dst, long position, long count) throws IOException {
		long size = src.size();
		while (count > 0 && position < size) {
			long transferred = src.transferTo(position, Math.min(count, size - position), dst);
			if (transferred <= 0)
				break;
			position += transferred;
			count -= transferred;
		}
	}

	/**
	 * Writes text in UTF-8. With overwrite the file then holds exactly text; otherwise text is
	 * appended to it.
	 */
	public static void writeStringToFile(File file, String text, boolean overwrite) throws IOException {
		FileOutputStream out = new FileOutputStream(file, !overwrite);
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the whole file as UTF-8 text.
	 */
	public static String fileToString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
