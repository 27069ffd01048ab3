package kz.belsavio.iola.applet.utis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Reads whole files. File access runs as a privileged action, so it works from the signed applet
 * when the page's JavaScript calls it.
 */
public class FileUtils {

	public static byte[] getBytesFromFile(final String fileName) throws IOException, PrivilegedActionException {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<byte[]>() {
			public byte[] run() throws IOException {
				return Files.readAllBytes(Paths.get(fileName));
			}
		});
	}

	public static byte[] readFileData(String fileName) throws IOException, PrivilegedActionException {
		return getBytesFromFile(fileName);
	}
}
