/*
 * Drives whole games through Phone: each test starts from a fresh MIDlet that newGame takes to the
 * first almanac of character 0 in mode 5, then presses keys, waits for the expected states and
 * checks GameModel's fields and the save bytes. Private fields and methods are reached by
 * reflection on the model's own class, since that class comes from the MIDlet's class loader.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The game itself, played through the MIDlet: mode 5 (ranking table 0) unless said otherwise. */
public class GameTest {

	/**
	 * The running GameModel, fetched after newGame's keys so it is the instance select filled.
	 */
	private Object model;

	@Before
	public void newGame() throws Exception {
		Phone.start();
		// prompt, title, menu (on entry 5), option menu, character select, then character 0
		Phone.keys("SELECT:0", "5:2", "SELECT:6", "SELECT:22", "SELECT:39");
		model = Phone.model();
	}

	private int get(String name) throws Exception {
		return Phone.get("GameModel", model, name);
	}

	private int held(int k) throws Exception {
		Field field = model.getClass().getDeclaredField("held");
		field.setAccessible(true);
		return ((int[]) field.get(model))[k];
	}

	private int price(int k, int quarter) throws Exception {
		// Calls the private price so expected cash follows the same truncation the model uses.
		Method price = model.getClass().getDeclaredMethod("price", int.class, int.class);
		price.setAccessible(true);
		return (Integer) price.invoke(model, k, quarter);
	}

	@Test
	public void selectStartsANewGameInTheModesSlot() throws Exception {
		assertEquals(0, get("portrait"));
		assertEquals(1992, get("eventId"));
		assertEquals(10000, get("cash"));
		// Mode 5 marks slot 0 and leaves the other mode's slot 1 untouched.
		assertEquals(1, Phone.saved(1, 0));
		assertEquals(0, Phone.saved(1, 1));
		assertEquals(10000, Phone.saved(100, 0));
	}

	@Test
	public void theGuideShowsOnceThenTheMarket() throws Exception {
		Phone.keys("SOFT2:42", "SELECT:32");
		assertEquals(1, Phone.saved(3809, 0));
		// With the flag saved, SOFT2 from the almanac now reaches the market (32) without the
		// guide.
		Phone.keys("SOFT1:20", "SOFT1:39", "SOFT2:32");
	}

	@Test
	public void aTradeIsKeptBetweenHoldingsAndCash() throws Exception {
		Phone.keys("SOFT2:42", "SELECT:32", "SELECT:33", "SELECT:34");
		int price = price(0, 0);
		// selling is bounded by the lots held, none yet
		Phone.keys("LEFT");
		assertEquals(0, get("order"));
		Phone.keys("RIGHT", "RIGHT", "SELECT");
		assertEquals(2, held(0));
		assertEquals(10000 - 2 * price, get("cash"));
		// buying is bounded by the cash
		for (int i = 0; i < 10; i++) {
			Phone.keys("UP");
		}
		assertEquals(get("cash") / price, get("order"));
		// the cheapest first stock of 1992 costs 210, so cash buys at most 45 lots and five steps
		// of -10 reach the bound of selling all
		Phone.keys("DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
		assertEquals(-2, get("order"));
		Phone.keys("SELECT");
		assertEquals(0, held(0));
		assertEquals(10000, get("cash"));
	}

	@Test
	public void aQuarterEndsByHoldingsSoldAtTheNextPrice() throws Exception {
		// DOWN selects stock 1, one lot of it is bought, and the test backs out to the market.
		Phone.keys("SOFT2:42", "SELECT:32", "DOWN", "SELECT:33", "SELECT:34", "RIGHT", "SELECT", "SOFT1:33", "SOFT1:32");
		int cash = get("cash");
		// Read before settlement, because starting the next quarter rerolls the stocks.
		int next = price(1, 1);
		Phone.keys("RIGHT:38", "SELECT:43", "SELECT:36");
		assertEquals(cash + next, get("cash"));
		assertEquals(0, held(1));
		// The chart and back, then select starts quarter 1 and saves it.
		Phone.keys("RIGHT:35", "LEFT:36", "SELECT:39");
		assertEquals(1, get("chapter"));
		assertEquals(1, Phone.saved(65, 0));
		assertEquals(cash + next, Phone.saved(100, 0));
	}

	/** Ends the year with the given cash: the fourth quarter's report, then its select. */
	private void finishWith(int cash) throws Exception {
		Phone.keys("SOFT2:42", "SELECT:32");
		// Jumping to the last quarter by reflection makes the report's select call finish.
		Phone.set("GameModel", model, "chapter", 3);
		Phone.keys("RIGHT:38", "SELECT:43", "SELECT:36");
		// Cash is set after settlement, which sold nothing, so finish scores exactly this amount.
		Phone.set("GameModel", model, "cash", cash);
		Phone.keys("SELECT:41");
		assertEquals(0, Phone.saved(1, 0));
	}

	@Test
	public void aWinningYearEntersTheRankingThenTheEndScreen() throws Exception {
		finishWith(25000);
		assertEquals(150, Phone.saved(2532, 0));
		assertEquals(25, Phone.saved(1252, 0));
		assertEquals(0, Phone.saved(929, 0));
		assertEquals(0, get("place"));
		// the end screen, then back to the main menu
		Phone.keys("SELECT:19", "SOFT1:2");
	}

	@Test
	public void aLosingYearDoesNotEnterTheRanking() throws Exception {
		finishWith(9000);
		assertEquals(-10, get("score"));
		assertEquals(-1, get("place"));
		assertEquals(0, Phone.saved(2532, 0));
	}

	@Test
	public void anEntryPushesLowerOnesDownAndTheTenthOut() throws Exception {
		for (int i = 0; i < 10; i++) {
			// Table 0 gets 200 down to 20 in steps of 20; a score of 150 first beats row 3, which
			// holds 140.
			Phone.save(200 - i * 20, 2532, i);
			Phone.save(i % 8, 929, i);
		}
		finishWith(25000);
		assertEquals(3, get("place"));
		int[] expected = {200, 180, 160, 150, 140, 120, 100, 80, 60, 40};
		for (int i = 0; i < 10; i++) {
			assertEquals(expected[i], Phone.saved(2532, i));
		}
		assertEquals(0, Phone.saved(929, 3));
		assertEquals(3, Phone.saved(929, 4));
		// table 1, the other mode's, is untouched
		assertEquals(0, Phone.saved(2532, 10));
	}

	@Test
	public void continueResumesTheSlotOnlyWhenThereIsOne() throws Exception {
		// Writes a saved quarter into slot 0 over the one newGame began; the slot mark is already
		// set.
		Phone.save(3, 33, 0);
		Phone.save(2, 65, 0);
		Phone.save(12345, 100, 0);
		// game menu, its main menu entry, then the other mode (entry 0), which has no save
		Phone.keys("SOFT1:20", "RIGHT", "RIGHT", "RIGHT", "SELECT:2", "RIGHT", "SELECT:6");
		assertEquals(0, Phone.get("GameScreen", Phone.screen(), "selectedIndex"));
		Phone.keys("RIGHT", "SELECT");
		// Continue on a mode without a save must leave the menu in place; the sleep gives any
		// state change time to show.
		Thread.sleep(300);
		assertEquals(6, Phone.state());
		// mode 5 has the slot: the cursor starts on continue
		Phone.keys("SOFT1:2", "SELECT:6");
		assertEquals(1, Phone.get("GameScreen", Phone.screen(), "selectedIndex"));
		Phone.keys("SELECT:39");
		assertEquals(3, get("portrait"));
		assertEquals(2, get("chapter"));
		assertEquals(12345, get("cash"));
		// eventId comes from character 3's year, not from the save.
		assertEquals(2001, get("eventId"));
	}
}
