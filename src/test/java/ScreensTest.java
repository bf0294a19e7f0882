/*
 * Walks the menus and screens that GameScreen and GameCanvas own: each test restarts the MIDlet
 * through Phone and checks fields such as selectedIndex, pageIndex, volume and eventIndex after
 * each key. Fields are read by name through reflection on the running instances, so a renamed
 * field fails these tests only at run time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** GameScreen's and GameCanvas's own screens, driven through the MIDlet. */
public class ScreensTest {

	/**
	 * Reads an int field of the running GameScreen instance, while canvas reads a static of
	 * GameCanvas.
	 */
	private static int screen(String name) throws Exception {
		return Phone.get("GameScreen", Phone.screen(), name);
	}

	private static int canvas(String name) throws Exception {
		return Phone.get("GameCanvas", null, name);
	}

	/** From the sound prompt (sound on) to the main menu, which opens on entry 5. */
	private static void toMenu() throws Exception {
		Phone.start();
		Phone.keys("SELECT:0", "5:2");
	}

	@Test
	public void theSoundPromptSetsTheVolume() throws Exception {
		Phone.start();
		Phone.keys("SOFT1:0");
		assertEquals(0, canvas("volume"));
		Phone.start();
		// Volume is zeroed first so the check shows SELECT sets it rather than leaving an earlier
		// value.
		Phone.set("GameCanvas", null, "volume", 0);
		Phone.keys("SELECT:0");
		assertEquals(255, canvas("volume"));
	}

	@Test
	public void theMainMenuWrapsAndOpensEachEntry() throws Exception {
		toMenu();
		// The main menu wraps: RIGHT from entry 5 goes to 0 and LEFT back to 5.
		Phone.keys("RIGHT");
		assertEquals(0, screen("selectedIndex"));
		Phone.keys("LEFT");
		assertEquals(5, screen("selectedIndex"));
		Phone.keys("SELECT:6");
		assertEquals(5, Phone.get("GameModel", Phone.model(), "choice"));
		Phone.keys("SOFT1:2", "RIGHT", "SELECT:6");
		assertEquals(0, Phone.get("GameModel", Phone.model(), "choice"));
		Phone.keys("SOFT1:2", "RIGHT", "RIGHT", "SELECT:9", "SOFT1:2");
		Phone.keys("RIGHT", "RIGHT", "RIGHT", "SELECT:4", "SOFT1:2");
		// entry 4 toggles the sound
		Phone.keys("LEFT", "SELECT");
		assertEquals(0, canvas("volume"));
		Phone.keys("SELECT");
		assertEquals(255, canvas("volume"));
	}

	@Test
	public void helpPagesStopAtTheEnds() throws Exception {
		toMenu();
		Phone.keys("RIGHT", "RIGHT", "RIGHT", "SELECT:4");
		assertEquals(3, screen("pageCount"));
		// Three pages with presses past each end: the index stops at 2 and at 0 rather than
		// wrapping.
		Phone.keys("RIGHT", "RIGHT", "RIGHT");
		assertEquals(2, screen("pageIndex"));
		Phone.keys("LEFT", "LEFT", "LEFT");
		assertEquals(0, screen("pageIndex"));
		Phone.keys("SOFT1:2");
	}

	@Test
	public void theCatalogClampsItsMovesAndReturnsToItsOpener() throws Exception {
		toMenu();
		Phone.keys("RIGHT", "RIGHT", "SELECT:9", "UP");
		assertEquals(0, screen("selectedIndex"));
		// 7 entries: the second page holds 5 and 6
		Phone.keys("RIGHT", "RIGHT");
		assertEquals(6, screen("selectedIndex"));
		Phone.keys("DOWN", "LEFT");
		assertEquals(1, screen("selectedIndex"));
		Phone.keys("SELECT");
		assertEquals(1, Phone.get("GameScreen", null, "slideOffset"));
		Phone.keys("SOFT1");
		assertEquals(0, Phone.get("GameScreen", null, "slideOffset"));
		Phone.keys("SOFT1:2");
		// opened from the game menu, it returns there
		Phone.keys("SELECT:6", "SELECT:22", "SELECT:39", "SOFT1:20", "RIGHT", "SELECT:9", "SOFT1:20");
	}

	@Test
	public void theOptionMenuWithoutASaveStartsOnNewGame() throws Exception {
		toMenu();
		Phone.keys("SELECT:6");
		assertEquals(0, screen("selectedIndex"));
		Phone.keys("LEFT", "SELECT:8", "SOFT1:6", "LEFT", "LEFT", "SELECT:2", "SELECT:6", "SELECT:22");
	}

	/** Fills the mode-5 ranking table with n entries and opens it. */
	private static void ranking(int n) throws Exception {
		toMenu();
		for (int i = 0; i < n; i++) {
			// Scores 100, 99 and down go into table 0 so the ranking has n rows.
			Phone.save(100 - i, 2532, i);
		}
		Phone.keys("SELECT:6", "LEFT", "SELECT:8");
	}

	@Test
	public void theRankingScrollsPastTheThirdRow() throws Exception {
		ranking(5);
		// With five rows DOWN stops at 4, the last row.
		for (int i = 1; i <= 5; i++) {
			Phone.keys("DOWN");
			assertEquals(Math.min(i, 4), screen("selectedIndex"));
		}
		Phone.keys("UP");
		assertEquals(3, screen("selectedIndex"));
		ranking(2);
		Phone.keys("DOWN");
		assertEquals(0, screen("selectedIndex"));
	}

	@Test
	public void theCharacterSelectWrapsAndStartsTheGame() throws Exception {
		toMenu();
		Phone.keys("SELECT:6", "SELECT:22", "LEFT");
		assertEquals(7, screen("selectedIndex"));
		Phone.keys("SELECT:39");
		assertEquals(7, Phone.get("GameModel", Phone.model(), "portrait"));
		assertEquals(2010, Phone.get("GameModel", Phone.model(), "eventId"));
	}

	@Test
	public void theAlmanacCyclesThroughItsYearsEventsOnly() throws Exception {
		toMenu();
		Phone.keys("SELECT:6", "SELECT:22", "SELECT:39");
		assertEquals(0, screen("eventIndex"));
		// 1992's events are records 0-2; record 3 is 1996's
		for (int expected : new int[] {1, 2, 0, 1}) {
			// Moving textX far left lets the scroll reach its end at once, and the sleep gives the
			// screen time to advance a record.
			Phone.set("GameScreen", null, "textX", -10000);
			Thread.sleep(300);
			assertEquals(expected, screen("eventIndex"));
		}
		// the game menu over it keeps the scroll where it was
		Phone.keys("SOFT1:20", "SOFT1:39");
		assertEquals(1, screen("eventIndex"));
		Phone.keys("SOFT1:20", "LEFT", "SELECT:2");
	}

	@Test
	public void aShownCanvasRestartsItsLoopingSound() throws Exception {
		Phone.start();
		Phone.keys("SELECT:0");
		Field current = Phone.cls("GameCanvas").getDeclaredField("currentSound");
		current.setAccessible(true);
		Field player = Phone.cls("SoundPlayer").getDeclaredField("player");
		player.setAccessible(true);
		Player title = (Player) player.get(current.get(null));
		assertEquals(Player.STARTED, title.getState());
		// pauseApp and startApp are called as the host calls them when the MIDlet is hidden and
		// shown again.
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		// a phone stops the sound of a hidden MIDlet
		title.stop();
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
		// After startApp the same Player must be started again, not replaced.
		assertEquals(Player.STARTED, title.getState());
		assertTrue(Phone.running());
	}
}
