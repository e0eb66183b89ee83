/*
 * Builds a FileStarter in-process with start false, then checks that startRemoteFile only saves
 * the bytes and that the status from clickedOnce reports no started file.
 */
package se.su.dsv.fk.filestarter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;

import org.junit.Test;

import se.su.dsv.fk.util.Logger;

public class FileStarterTest {

	/** start false only saves the bytes, under the starter's directory, by the file's own name. */
	@Test
	public void startRemoteFileWithoutStart() throws Exception {
		File dir = new File(Files.createTempDirectory("fs").toFile(), "saved");
		FileStarter fs = new FileStarter("bob", "lab", dir, false, new Logger());
		try {
			String path = fs.startRemoteFile("notes/a.txt", "abc".getBytes(), false);
			assertEquals(new File(dir, "a.txt").getPath(), path);
			assertArrayEquals("abc".getBytes(), Files.readAllBytes(new File(path).toPath()));
			String status = (String) fs.clickedOnce("bob");
			assertTrue(status, status.contains(": 0 file(s) started"));
		} finally {
			// The join manager and the RMI export are both undone, so nothing from this test stays
			// registered or exported.
			fs.myJoinManager.terminate();
			UnicastRemoteObject.unexportObject(fs, true);
		}
	}
}
