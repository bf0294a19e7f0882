/*
 * Plays into the market with character 1 on file-backed record stores, restarts the MIDlet, and
 * checks that the slot mark, character, start cash and guide flag are read back from the files.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class PersistenceTest {

	@Test
	public void theSaveBytesSurviveARestart() throws Exception {
		// record stores in files under a fresh home, as the window keeps them
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Phone.start("--rms", "file");
		Phone.keys("SELECT:0", "5:2", "SELECT:6", "SELECT:22", "RIGHT", "SELECT:39", "SOFT2:42", "SELECT:32");
		Phone.start("--rms", "file");
		assertEquals(1, Phone.saved(1, 0));
		assertEquals(1, Phone.saved(33, 0));
		assertEquals(20000, Phone.saved(100, 0));
		assertEquals(1, Phone.saved(3809, 0));
	}
}
