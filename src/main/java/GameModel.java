/*
 * Holds one game year and draws its screens. select or confirm sets character, quarter and cash,
 * startQuarter rolls a fresh market of five PlayerStats from the character's year and saves the
 * slot, and each draw method reads one key through key() or listKey(), may request the next
 * GameScreen state, then paints. A lot's price comes from price(k, q), and ending a quarter sells
 * every holding at the next quarter's price. The save slot and ranking table are chosen by table()
 * from choice, so choice must be set before select, confirm or finish. The same class also serves
 * as the start-up thread whose run shows the game.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The start-up task of Gamelet (a Thread that shows the game) and the game itself: one year of
 * four quarters, each with a market of five stocks, drawn for GameScreen's states 32-38 and 41-43.
 */
public final class GameModel extends Thread {

	/**
	 * Set only by the start-up constructor; run depends on it.
	 */
	private Gamelet midlet;
	/**
	 * Set only by the game constructor; every draw method reaches fonts and texts through it.
	 */
	private GameScreen screen;

	/**
	 * Assigned from outside; the draw methods use idFont for the order and score, hourFont for
	 * lots and yearFont for the year.
	 */
	public NumberFont idFont;
	public NumberFont hourFont;
	public NumberFont minuteFont;
	public NumberFont dayFont;
	public NumberFont monthFont;
	public NumberFont yearFont;
	public SpriteBank iconSprites;
	public SpriteBank portraitSprites;
	public SpriteBank backgroundSprites;

	// 0 or 5, the main menu entry; its table is 0 for 5 and 1 otherwise
	public int choice;
	// the game's year
	public int eventId;
	/**
	 * The chosen character's index into years and startCash; also saved to the slot and to the
	 * ranking.
	 */
	public int portrait;

	// per character, from /r
	private short[] years;
	private int[] startCash;

	/**
	 * Quarter of the year, 0 to 3; chapter + 1 is used for the next quarter's price, so it reaches
	 * 4 in the last quarter.
	 */
	private int chapter;
	/**
	 * Cash in yuan, the unit a lot's price is counted in; changed by trades and settlement.
	 */
	private int cash;
	private PlayerStats[] stocks = new PlayerStats[5];
	/**
	 * held[k] counts the lots of stocks[k] and is cleared whenever a quarter starts.
	 */
	private int[] held = new int[5];
	/**
	 * The stock shown by the market, report, stock, trade, chart and details screens; wrapped to
	 * 0-4 by listKey and kept across quarters.
	 */
	private int selected;
	// screen-local counters, cleared by reset
	private int scroll;
	/**
	 * Pending trade in lots, negative to sell.
	 */
	private int order;
	private int page;
	// the finished game: score in percent and ranking place, -1 when it did not enter
	private int score;
	private int place;

	/**
	 * Start-up constructor: only midlet is set, so this instance can run but not draw.
	 */
	public GameModel(Gamelet midlet, int task) {
		this.midlet = midlet;
	}

	/**
	 * Game constructor: only screen is set; years and startCash stay null until init.
	 */
	public GameModel(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
		midlet.showGame();
	}

	public final void init(DataInputStream stream) throws Exception {
		// Reads the model section Pack writes: a u8 count, then a short year and an int start cash
		// per character; the arrays are sized by that count, so select and startQuarter need
		// indices below it.
		int count = stream.readUnsignedByte();
		years = new short[count];
		startCash = new int[count];
		for (int index = 0; index < count; index++) {
			years[index] = stream.readShort();
			startCash[index] = stream.readInt();
		}
	}

	public final void reset() {
		scroll = 0;
		order = 0;
		page = 0;
	}

	/**
	 * Mode 5 uses slot and ranking table 0, every other choice table 1.
	 */
	private int table() {
		return choice == 5 ? 0 : 1;
	}

	public final void select(int i) {
		portrait = i;
		// select starts from the first quarter with the character's start cash; confirm instead
		// reloads all three from the slot.
		chapter = 0;
		cash = startCash[i];
		startQuarter();
	}

	public final boolean canEnter(int choice) {
		// Checks the slot mark of the mode passed in, not of the stored choice, so a menu can ask
		// before choice is set.
		return GameCanvas.readPacked(1, choice == 5 ? 0 : 1) != 0;
	}

	public final void confirm() {
		int t = table();
		// Reads portrait, chapter and cash from the positions startQuarter writes them to, so a
		// continued game resumes the saved quarter but rolls a fresh market for it.
		portrait = GameCanvas.readPacked(33, t);
		chapter = GameCanvas.readPacked(65, t);
		cash = GameCanvas.readPacked(100, t);
		startQuarter();
	}

	/** A new market for the current quarter, kept in the mode's slot; then the almanac. */
	private void startQuarter() {
		int t = table();
		// eventId is the character's year, fixed for the game; each quarter rerolls the five
		// stocks from it.
		eventId = years[portrait];
		for (int k = 0; k < 5; k++) {
			stocks[k] = new PlayerStats(true);
			stocks[k].rollStats(eventId);
			held[k] = 0;
		}
		// Marks the slot as used and saves the quarter's state before the almanac is requested;
		// finish clears the mark.
		GameCanvas.writePacked(1, 1, t);
		GameCanvas.writePacked(portrait, 33, t);
		GameCanvas.writePacked(chapter, 65, t);
		GameCanvas.writePacked(cash, 100, t);
		GameCanvas.saveStock();
		GameScreen.requestState(39);
	}

	/** Price of a share in fen at the start of quarter q, which is also what a lot costs in yuan. */
	private int price(int k, int q) {
		// The result is the base value scaled by 1 + growth / 10000: a base of 210 with growth 500
		// gives 210 * 10500 / 10000 = 220, the fraction truncated.
		PlayerStats stock = stocks[k];
		// long, as a year of compounding can push the product past an int
		return (int) ((long) stock.baseValue * (10000 + stock.computeGrowth(q)) / 10000);
	}

	private int assets() {
		// Cash plus every holding valued at the current quarter's price; only the holdings screen
		// shows it.
		int total = cash;
		for (int k = 0; k < 5; k++) {
			total += held[k] * price(k, chapter);
		}
		return total;
	}

	/** The screens' key cases folded into one code each: 1 up, 6 down, 2 left, 5 right, 20 select, 21 back. */
	private static int key() {
		// Each case pair folds two raw codes into one; codes not listed pass through unchanged
		// with no cue, so the callers' switches ignore them.
		int key = GameCanvas.lastKey;
		switch (key) {
		case 1:
		case 50:
			GameCanvas.playLooping(GameScreen.upCue);
			return 1;
		case 6:
		case 56:
			GameCanvas.playLooping(GameScreen.moveCue);
			return 6;
		case 2:
		case 52:
			GameCanvas.playLooping(GameScreen.upCue);
			return 2;
		case 5:
		case 54:
			GameCanvas.playLooping(GameScreen.moveCue);
			return 5;
		case 20:
		case 22:
		case 53:
			GameCanvas.playLooping(GameScreen.enterCue);
			return 20;
		case 21:
			GameCanvas.playLooping(GameScreen.enterCue);
			return 21;
		}
		return key;
	}

	/** key(), with UP/DOWN moving through the stock list as the market and the report do. */
	private int listKey() {
		// UP and DOWN wrap the selection among the five stocks before the caller sees the key, so
		// the caller's switch only handles the rest.
		int key = key();
		if (key == 1) {
			selected = GameCanvas.wrapDecrement(selected, 5, true);
		} else if (key == 6) {
			selected = GameCanvas.wrapIncrement(selected, 5, true);
		}
		return key;
	}

	/** A row of the stock list: the name, red when selected; gives the row's y. */
	private int drawStockRow(Graphics g, int k) {
		// Rows start at y 36 and are 16 apart, so stock 4 sits at y 100.
		int y = 36 + k * 16;
		g.setColor(k == selected ? 16711680 : 0);
		g.drawString(stockName(k), 2, y, 20);
		return y;
	}

	private void drawFrame(Graphics g, int background, String title, String left, String right) {
		// Clears the screen, draws the background and the bottom icon bar at y 119, and leaves the
		// colour black for the caller's text.
		GameCanvas.fillScreen(15464959);
		g.drawImage(backgroundSprites.getImage(background), 0, 0, 20);
		g.drawImage(iconSprites.getImage(18), 0, 119, 20);
		g.setColor(32462);
		g.drawString(title, 2, 2, 20);
		GameScreen.drawLeftSoftkey(left, 32462);
		GameScreen.drawRightSoftkey(right, 32462);
		g.setColor(0);
	}

	private String stockName(int k) {
		// A stock's name is the extraTexts line at its tier, so stocks of equal tier share a name.
		return screen.extraTexts.getLine(stocks[k].tier);
	}

	/** Guide: the last line of extraTexts, wrapped and paged like a catalog body. */
	public final void drawGuide(Graphics g) {
		// Pack writes the guide as the last extra line, after the stock names.
		String text = screen.extraTexts.getLine(screen.extraTexts.lineCount - 1);
		byte[] lineLengths = TextLines.wrapText(text, 114, 6);
		// lineLengths[0] is the number of wrapped lines and the rest are their lengths; six lines
		// a page rounded up, so 13 lines make (13 + 5) / 6 = 3 pages.
		int pages = (lineLengths[0] + 5) / 6;
		switch (key()) {
		case 2:
			page = GameCanvas.wrapDecrement(page, pages, false);
			break;
		case 5:
			page = GameCanvas.wrapIncrement(page, pages, false);
			break;
		case 20:
			// The flag at 3809 marks the guide as seen and is saved before the market opens, so
			// later market requests skip the guide.
			GameCanvas.writePacked(1, 3809, 0);
			GameCanvas.saveStock();
			GameScreen.requestState(32);
		}
		drawFrame(g, 3, "新手指南", "", "开始");
		int start = 0;
		int row = 0;
		for (int line = 1; line <= lineLengths[0]; line++) {
			if (line > page * 6 && row < 6) {
				g.drawSubstring(text, start, lineLengths[line], 2, 20 + row * 16, 20);
				row++;
			}
			start += lineLengths[line];
		}
		// Page and page count share one number, 103 for page 1 of 3.
		screen.numberFont.drawNumber(g, 64, 132, (page + 1) * 100 + pages, 0, false, 17);
		g.drawImage(iconSprites.getImage(61), 64, 132, 17);
	}

	/** Confirm the end of the quarter: every holding is sold at the next quarter's price. */
	public final void drawSettlement(Graphics g) {
		switch (key()) {
		case 20:
			// Every holding becomes cash at the price for chapter + 1, the same price the report
			// then compares against.
			for (int k = 0; k < 5; k++) {
				cash += held[k] * price(k, chapter + 1);
				held[k] = 0;
			}
			GameScreen.requestState(36);
			break;
		case 21:
			GameScreen.requestState(38);
		}
		drawFrame(g, 5, "结算", "返回", "确定");
		g.drawString("结束本季度?", 64, 60, 17);
	}

	/** Market: the quarter's start date, cash and the five stocks. */
	public final void drawMarket(Graphics g) {
		switch (listKey()) {
		case 20:
			GameScreen.requestState(33);
			break;
		case 5:
			GameScreen.requestState(38);
			break;
		case 21:
			GameScreen.requestState(20);
		}
		drawFrame(g, 0, "股市行情", "菜单", "个股");
		yearFont.drawNumber(g, 2, 20, eventId, 0, false, 20);
		// Month of the quarter's first day: quarter 0 shows 1, quarter 3 shows 10.
		screen.monthFont.drawNumber(g, 34, 19, chapter * 3 + 1, 0, false, 20);
		dayFont.drawNumber(g, 50, 17, 1, 0, false, 20);
		screen.numberFont.drawNumber(g, 126, 19, cash, 0, false, 24);
		for (int k = 0; k < 5; k++) {
			int y = drawStockRow(g, k);
			screen.numberFont.drawDecimal(g, 100, y + 2, price(k, chapter), 100, 8);
			hourFont.drawNumber(g, 126, y + 4, held[k], 0, false, 24);
		}
	}

	/** One stock: price, lots held and its three ratings. */
	public final void drawStock(Graphics g) {
		switch (key()) {
		case 20:
			GameScreen.requestState(34);
			break;
		case 5:
			GameScreen.requestState(37);
			break;
		case 21:
			GameScreen.requestState(32);
		}
		drawFrame(g, 1, stockName(selected), "返回", "交易");
		screen.numberFont.drawDecimal(g, 126, 22, price(selected, chapter), 100, 8);
		hourFont.drawNumber(g, 126, 40, held[selected], 0, false, 24);
		stocks[selected].drawRankIcons(g, monthFont, iconSprites, 20, 64);
	}

	/** Trade: an order in lots, negative to sell, kept between selling all and what cash buys. */
	public final void drawTrade(Graphics g) {
		// The price is taken once per frame, before the key, so a confirm uses the price shown.
		int price = price(selected, chapter);
		switch (key()) {
		case 2:
			order--;
			break;
		case 5:
			order++;
			break;
		case 1:
			order += 10;
			break;
		case 6:
			order -= 10;
			break;
		case 20:
			// A positive order spends cash and a negative one returns it: selling 2 lots at 210
			// adds 420.
			cash -= order * price;
			held[selected] += order;
			order = 0;
			GameCanvas.playLooping(GameScreen.selectCue);
			break;
		case 21:
			GameScreen.requestState(33);
		}
		// Clamping after every key keeps the order between selling every lot held and buying all
		// that cash allows: 9580 cash at 210 allows at most 45, and 2 held allows at least -2. A
		// confirm uses the order clamped on the previous frame.
		order = GameCanvas.clamp(order, -held[selected], cash / price);
		drawFrame(g, 4, stockName(selected), "返回", "成交");
		screen.numberFont.drawDecimal(g, 126, 22, price, 100, 8);
		screen.numberFont.drawNumber(g, 126, 40, cash, 0, false, 24);
		hourFont.drawNumber(g, 126, 58, held[selected], 0, false, 24);
		g.drawString("委托(手)", 2, 74, 20);
		idFont.drawNumber(g, 126, 76, order, 0, false, 24);
	}

	/** Chart: the stock's year so far. */
	public final void drawChart(Graphics g) {
		switch (key()) {
		case 2:
		case 21:
			GameScreen.requestState(36);
		}
		drawFrame(g, 7, stockName(selected), "返回", "");
		// The end argument grows by 9 a quarter: 9 in the first quarter, 36 in the fourth.
		stocks[selected].drawGrowthLines(g, 0, (chapter + 1) * 9, 16711680);
	}

	/** Quarter report: each stock's change over the quarter, then the next quarter or the result. */
	public final void drawReport(Graphics g) {
		switch (listKey()) {
		case 5:
			GameScreen.requestState(35);
			break;
		case 20:
			// Quarters 0-2 start the next quarter; the fourth ends the year.
			if (chapter < 3) {
				chapter++;
				startQuarter();
			} else {
				finish();
			}
		}
		drawFrame(g, 7, "季度报告", "", "继续");
		screen.numberFont.drawNumber(g, 126, 19, cash, 0, false, 24);
		for (int k = 0; k < 5; k++) {
			int y = drawStockRow(g, k);
			int now = price(k, chapter);
			// Change over the quarter in hundredths of a percent of the current price: from 210 to
			// 231 gives 21 * 10000 / 210 = 1000; long keeps the product from overflowing.
			screen.numberFont.drawDecimal(g, 126, y + 2, (int) ((long) (price(k, chapter + 1) - now) * 10000 / now), 100, 8);
		}
	}

	/** The year is over: the score enters the mode's ranking when above 0, and the slot is cleared. */
	private void finish() {
		int t = table();
		int start = startCash[portrait];
		// Score is the percent gain over the character's start cash, truncated toward zero: 25000
		// from 10000 gives 150, 9000 gives -10, 10050 gives 0.
		score = (int) ((long) (cash - start) * 100 / start);
		place = -1;
		// Only a positive score is looked up; it takes the first row it beats, so a tie ranks
		// below the older entry.
		for (int i = 0; score > 0 && i < 10; i++) {
			if (score > GameCanvas.readPacked(2532, t * 10 + i)) {
				place = i;
				break;
			}
		}
		if (place >= 0) {
			// Lower entries move down one; the tenth drops out.
			for (int i = t * 10 + 9; i > t * 10 + place; i--) {
				GameCanvas.writePacked(GameCanvas.readPacked(929, i - 1), 929, i);
				GameCanvas.writePacked(GameCanvas.readPacked(1252, i - 1), 1252, i);
				GameCanvas.writePacked(GameCanvas.readPacked(2532, i - 1), 2532, i);
			}
			// The new row stores the character, the final cash in thousands (25000 becomes 25) and
			// the score.
			GameCanvas.writePacked(portrait, 929, t * 10 + place);
			GameCanvas.writePacked(cash / 1000, 1252, t * 10 + place);
			GameCanvas.writePacked(score, 2532, t * 10 + place);
		}
		// Clears the slot mark, so the mode can no longer be continued.
		GameCanvas.writePacked(0, 1, t);
		GameCanvas.saveStock();
		GameScreen.requestState(41);
	}

	/** Details: the stock's stats, scrolled. */
	public final void drawDetails(Graphics g) {
		switch (key()) {
		case 1:
			// Scroll runs from 0 down to -96 in steps of 12, UP moving it back toward 0.
			scroll = Math.min(scroll + 12, 0);
			break;
		case 6:
			scroll = Math.max(scroll - 12, -96);
			break;
		case 2:
		case 21:
			GameScreen.requestState(33);
		}
		drawFrame(g, 1, stockName(selected), "返回", "");
		// Drawing is clipped to y 18-118, between the title and the icon bar, then widened again
		// to 128x149 so later drawing is not cut.
		g.setClip(0, 18, 128, 101);
		stocks[selected].drawStats(g, minuteFont, iconSprites, 100, 116, scroll - 56);
		g.setClip(0, 0, 128, 149);
	}

	/** Holdings: each held stock with lots and value, cash and total assets. */
	public final void drawHoldings(Graphics g) {
		switch (key()) {
		case 20:
			GameScreen.requestState(43);
			break;
		case 2:
			GameScreen.requestState(32);
			break;
		case 21:
			GameScreen.requestState(20);
		}
		drawFrame(g, 5, "我的持仓", "菜单", "结算");
		int y = 20;
		for (int k = 0; k < 5; k++) {
			// Only stocks with lots get a row, so rows close up from y 20.
			if (held[k] != 0) {
				g.drawString(stockName(k), 2, y, 20);
				hourFont.drawNumber(g, 70, y + 4, held[k], 0, false, 24);
				screen.numberFont.drawNumber(g, 126, y + 2, held[k] * price(k, chapter), 0, false, 24);
				y += 16;
			}
		}
		g.drawString("现金", 2, 100, 20);
		screen.numberFont.drawNumber(g, 126, 102, cash, 0, false, 24);
		g.drawString("总资产", 2, 84, 20);
		screen.numberFont.drawNumber(g, 126, 86, assets(), 0, false, 24);
	}

	/** Result: final cash, score and the ranking place. */
	public final void drawResult(Graphics g) {
		if (key() == 20) {
			GameScreen.requestState(19);
		}
		// The title is the first of the character's three ui texts.
		drawFrame(g, 8, screen.uiTexts.getLine(portrait * 3), "", "确定");
		g.drawString("最终资金", 2, 24, 20);
		screen.numberFont.drawNumber(g, 126, 26, cash, 0, false, 24);
		g.drawString("收益率%", 2, 44, 20);
		idFont.drawNumber(g, 126, 44, score, 0, false, 24);
		// place is 0-based, so the screen shows place + 1.
		g.drawString(place < 0 ? "未能进入排行榜" : new StringBuffer().append("排行榜第").append(place + 1).append("名").toString(), 64, 80, 17);
	}
}
