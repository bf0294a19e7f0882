/*
 * Rolls one stock's figures from the static tables and a year, scores them into three ranks and
 * generates a 37-step series of changes that the growth methods compound and plot. Every draw
 * comes from GameCanvas's shared generator, so the order of draws in rollStats fixes each result.
 * The draw methods show the figures as numbers, and the ranks and flag bit pairs as icons.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Randomly rolled stats for one stock. The per-year and per-tier tables are static and shared,
 * and are filled by loadTables.
 */
public final class PlayerStats
{
	public int tier;
	public int baseValue;
	public int cost;
	public int minValue;
	public int maxValue;
	public int midValue;
	public int rate;
	public int penalty;
	public int ratio;
	public int bonus;
	public int offset;
	public int rankA;
	public int rankB;
	public int rankC;
	/**
	 * Packed two-bit pairs, pair n at bits 2n and 2n+1. Pairs 4, 5, 7 and 10 change the scores,
	 * and drawStats shows pairs 0 to 10.
	 */
	public int flags;
	public boolean playable;
	/**
	 * Per-step changes in tenths of a percent, clamped to the byte range; the growth methods start
	 * reading at index 1.
	 */
	private byte[] values;
	private static int count;
	/**
	 * Parallel to tierLimits, count entries each: a year and how many tiers it may roll.
	 */
	private static short[] years;
	private static short[] tierLimits;
	private static int tableSize;
	private static short[] baseTable;
	private static short[] costTable;
	private static int[] rateTable;
	private static int[] modifierTable;

	/**
	 * Zero for a non-positive penalty, which avoids dividing by zero; otherwise 500*20/(50*100)
	 * gives 2.
	 */
	private int getRatio()
	{
		if (penalty <= 0)
		{
			return 0;
		}
		return baseValue * cost / (penalty * 100);
	}

	/**
	 * bonus against the mean of min and max, times 100: bonus 20, min 50 and max 150 give
	 * 20*200/200 = 20. minValue+maxValue must be nonzero.
	 */
	private int getBonusPercent()
	{
		return bonus * 200 / (maxValue + minValue);
	}

	public PlayerStats(boolean playable)
	{
		this.playable = playable;
		values = new byte[37];
	}

	public final void rollStats(int year)
	{
		short tierLimit = 0;
		for (int index = 0; index < count; ++index)
		{
			if (years[index] == year)
			{
				tierLimit = tierLimits[index];
				break;
			}
		}
		// A year with no entry leaves tierLimit at 0. tier indexes the tier tables, so it must
		// stay below tableSize.
		tier = GameCanvas.randomRange(0, tierLimit - 1);
		// Advances the shared generator without using the value; removing it shifts every later
		// draw.
		GameCanvas.nextRandom();
		// 30 to 110 percent of the tier base: a roll of 50 on a base of 1000 gives 500.
		baseValue = GameCanvas.randomRange(30, 110) * baseTable[tier] / 100;
		cost = costTable[tier];
		minValue = GameCanvas.randomRange(50, 100) * baseValue / 100;
		maxValue = GameCanvas.randomRange(100, 300) * baseValue / 100;
		midValue = GameCanvas.randomRange(minValue, maxValue);
		// rangeOffset feeds both rate and penalty, so they scale together. Penalty's range,
		// rangeOffset-100 to rangeOffset+50, lets it go negative when rangeOffset is low.
		int rangeOffset = GameCanvas.randomRange(50, 200);
		rate = rangeOffset * rateTable[tier] / 10000;
		penalty = GameCanvas.randomRange(-100 + rangeOffset, 50 + rangeOffset)
				* modifierTable[tier] / 10000;
		// costTable entries must be nonzero.
		ratio = penalty * 100 / cost;
		if (penalty > 0)
		{
			bonus = GameCanvas.randomRange(0, 20) * baseValue / 100;
			offset = GameCanvas.randomRange(100, 30000);
		} else
		{
			bonus = 0;
			offset = GameCanvas.randomRange(-10000, 10000);
		}
		flags = GameCanvas.nextRandom();
		// 12288 sets bits 12 and 13, so pair 6 starts at 3, which drawStats draws as no icon; the
		// pair-5 switch below may clear one bit.
		flags |= 12288;

		// Scores are in tens of percent. percentChange divides by midValue and minValue, so both
		// must be nonzero.
		int scoreA = percentChange(baseValue, midValue) / 10;
		int scoreB = percentChange(maxValue, midValue) / 10;
		int scoreCDiff = 20 - percentChange(maxValue, minValue) / 10;
		switch ((flags >> 8) & 3)
		{
			case 1:
				scoreA -= 10;
				break;
			case 2:
				scoreA += 10;
				break;
		}
		int scoreD = scoreCDiff - bitLength(rate, 3);
		switch ((flags >> 10) & 3)
		{
			case 1:
				scoreA -= 10;
				// Clears bit 13, leaving pair 6 at 1.
				flags -= 8192;
				break;
			case 2:
				scoreA += 20;
				// Clears bit 12, leaving pair 6 at 2.
				flags -= 4096;
				break;
		}
		int scoreC;
		if (penalty > 0)
		{
			scoreA += 10;
			scoreB += 5;
			scoreC = scoreD - bitLength(penalty, 3);
			int ratio = getRatio();
			// A ratio up to 40 adds points for its gap below 40: ratio 10 adds bitLength(30, 1) =
			// 5.
			if (ratio <= 40)
			{
				scoreA += bitLength(40 - ratio, 1);
			} else
			{
				scoreA -= bitLength(ratio - 40, 2);
				scoreB -= 10;
				scoreC += 10;
			}
		} else
		{
			scoreA -= 20;
			scoreC = scoreD + bitLength(-penalty, 2);
			scoreB -= 20;
		}
		switch ((flags >> 14) & 3)
		{
			case 2:
				scoreA += 5;
				break;
		}
		if (bonus > 0)
		{
			scoreB += 5;
			scoreC -= 5;
		} else
		{
			scoreB -= 10;
			scoreC += 5;
		}
		switch ((flags >> 20) & 3)
		{
			case 1:
				scoreA -= 5;
				break;
			case 2:
				scoreA += 10;
				break;
		}
		if (offset > 0)
		{
			scoreB += 5;
			scoreC -= 10;
			scoreA += bitLength(offset, 1);
		} else
		{
			scoreC += 10;
		}
		// rankA and rankB fall as their scores rise, while rankC rises with its score: scoreA 50
		// gives -1 and scoreC -40 gives -1.
		rankA = (scoreA < 0) ? 1 : (scoreA < 40 ? 0 : -1);
		rankB = (scoreB < 0) ? 1 : (scoreB < 30 ? 0 : -1);
		rankC = (scoreC < -30) ? -1 : (scoreC < 0 ? 0 : 1);
		// The draw window is centered on scoreA/2: scoreA 20 gives -90 to 110.
		int randomBase = -100 + scoreA / 2;
		int randomLimit = 100 + scoreA / 2;
		int baseOffset = 0;
		// divA halves the drift on the lower bound when rankA is -1, and divB halves it on the
		// upper bound when rankA is 1.
		int divA = (rankA == -1) ? 2 : 1;
		int divB = (rankA == 1) ? 2 : 1;
		for (int index = 0; index < 37; ++index)
		{
			int adjustedLimit = randomLimit;
			int adjustedBase = randomBase;
			// A positive scoreB is the percent chance of doubling the upper limit and halving the
			// lower. A negative one is compared with a draw in -100..0 and may halve both.
			if (scoreB > 0)
			{
				if (scoreB > GameCanvas.randomRange(0, 100))
				{
					adjustedLimit *= 2;
					adjustedBase /= 2;
				}
			} else if (scoreB < GameCanvas.randomRange(-100, 0))
			{
				adjustedLimit /= 2;
				adjustedBase /= 2;
			}
			if (scoreC < 0 && scoreC < GameCanvas.randomRange(-100, 0))
			{
				adjustedBase /= 4;
			}
			// baseOffset moves 10 against each step's sign, pulling later windows back after a run
			// of rises or falls.
			int normalizedBase = adjustedBase - baseOffset / divA;
			int normalizedLimit = adjustedLimit - baseOffset / divB;
			// Drift can invert the window; it then narrows to mid-1 to mid+1.
			if (normalizedBase >= normalizedLimit)
			{
				int mid = (normalizedBase + normalizedLimit) / 2;
				normalizedBase = mid - 1;
				normalizedLimit = mid + 1;
			}
			int value = GameCanvas.randomRange(normalizedBase, normalizedLimit);
			// Clamped because the value is stored in a byte.
			int clampedValue = GameCanvas.clamp(value, -128, 127);
			baseOffset += (clampedValue > 0) ? 10 : -10;
			values[index] = ((byte) clampedValue);
		}
	}

	/**
	 * Counts right shifts by shift bits until the value reaches zero, and gives 0 for zero or
	 * negative input: bitLength(40, 3) is 2 (40, 5, 0).
	 */
	private static int bitLength(int value, int shift)
	{
		int bits = 0;
		while (value > 0)
		{
			++bits;
			value >>= shift;
		}
		return bits;
	}

	/**
	 * Integer percent difference relative to baseValue, truncated toward zero: 150 against 100
	 * gives 50.
	 */
	private static int percentChange(int newValue, int baseValue)
	{
		return (newValue - baseValue) * 100 / baseValue;
	}

	/**
	 * Each rank selects glyph row 13+rank (12 to 14) of the number strip, 7 pixels per row, and
	 * sprite 35+rank (34 to 36).
	 */
	public final void drawRankIcons(Graphics g, NumberFont numberFont,
			SpriteBank sprites, int x1, int x2)
	{
		GameCanvas.drawClipped(numberFont.image, x1, 69, 0,
				7 * (13 + rankA), 6, 7);
		g.drawImage(sprites.getImage(35 + rankA), x2, 67, 17);
		GameCanvas.drawClipped(numberFont.image, x1, 81, 0,
				7 * (13 + rankB), 6, 7);
		g.drawImage(sprites.getImage(35 + rankB), x2, 79, 17);
		GameCanvas.drawClipped(numberFont.image, x1, 93, 0,
				7 * (13 + rankC), 6, 7);
		g.drawImage(sprites.getImage(35 + rankC), x2, 91, 17);
	}

	public final void drawStats(Graphics g, NumberFont numberFont,
			SpriteBank sprites, int x1, int x2, int yOffset)
	{
		numberFont.drawDecimal(g, x1, 78 + yOffset, baseValue, 100, 24);
		numberFont.drawDecimal(g, x1, 90 + yOffset, minValue, 100, 24);
		numberFont.drawDecimal(g, x1, 102 + yOffset, maxValue, 100, 24);
		numberFont.drawDecimal(g, x1, 114 + yOffset, midValue, 100, 24);
		numberFont.drawNumber(g, x1, 128 + yOffset, rate, 0, false, 24);
		numberFont.drawNumber(g, x1, 140 + yOffset, penalty, 0, false, 24);
		numberFont.drawDecimal(g, x1, 152 + yOffset, ratio, 100, 24);
		numberFont.drawDecimal(g, x1, 164 + yOffset, bonus, 100, 24);
		numberFont.drawNumber(g, x1, 178 + yOffset, getRatio(), 0, false, 24);
		numberFont.drawDecimal(g, x1, 190 + yOffset, getBonusPercent(), 100,
				24);
		numberFont.drawDecimal(g, x1, 202 + yOffset, offset, 100, 24);
		// Pair value 1 shows sprite 26 and 2 shows sprite 79, while 0 and 3 draw nothing. Pairs go
		// four to a group in 12-pixel rows, groups 50 pixels apart: pair 5 lands at 78+12+50-2 =
		// 138 plus yOffset.
		for (int index = 0; index < 11; ++index)
		{
			int bits = (flags >> 2 * index) & 3;
			if (bits == 1)
			{
				g.drawImage(sprites.getImage(26), x2, 78 + yOffset + (index & 3)
						* 12 + (index >> 2) * 50 - 2, 17);
			}
			if (bits == 2)
			{
				g.drawImage(sprites.getImage(79), x2, 78 + yOffset + (index & 3)
						* 12 + (index >> 2) * 50 - 2, 17);
			}
		}
	}

	/**
	 * Compounds values[1] to values[chapter*9] from 10000 and returns the change, truncating each
	 * step: one step of 50 adds 5 percent, 10000 to 10500, and returns 500. chapter*9 must stay at
	 * most 36.
	 */
	public final int computeGrowth(int chapter)
	{
		int growth = 10000;
		for (int idx = 1; idx <= chapter * 9; ++idx)
		{
			growth += growth * values[idx] / 1000;
		}
		return growth - 10000;
	}

	public final void drawGrowthLines(Graphics g, int chapter, int maxPoints,
			int color)
	{
		// Repeats computeGrowth's compounding to find the level this chapter starts from.
		int growth = 10000;
		for (int idx = 1; idx <= chapter * 9; ++idx)
		{
			growth += growth * values[idx] / 1000;
		}
		for (int row = 0; row < 4; ++row)
		{
			for (int col = 0; col < 3; ++col)
			{
				for (int pt = 0; pt < 3; ++pt)
				{
					// Plots up to 36 further steps, 3 per column and 3 columns per row block.
					// maxPoints caps the index and must not exceed 36 to stay inside values.
					int idx = (chapter + row) * 9 + col * 3 + pt + 1;
					if (idx > maxPoints)
					{
						return;
					}
					int newGrowth = growth + growth * values[idx] / 1000;

					int x1 = 12 + row * 28 + col * 9 + pt * 3;
					int y1 = 81 - growth * 12 / 5000 + 24;
					int x2 = 12 + row * 28 + col * 9 + pt * 3 + 3 + 1;
					int y2 = 81 - newGrowth * 12 / 5000 + 24;
					g.setColor(color);
					g.drawLine(x1, y1, x2, y2);

					growth = newGrowth;
				}
			}
		}
	}

	/**
	 * Format: a signed byte of year entries, each a year short and a tier-limit short. Then an
	 * unsigned short of tiers, each a base short, a cost short, a rate int and a modifier int.
	 * Must run before rollStats.
	 */
	public static void loadTables(DataInputStream stream) throws Exception
	{
		count = stream.readByte();
		years = new short[count];
		tierLimits = new short[count];
		for (int index = 0; index < count; ++index)
		{
			years[index] = stream.readShort();
			tierLimits[index] = stream.readShort();
		}
		tableSize = stream.readUnsignedShort();
		baseTable = new short[tableSize];
		costTable = new short[tableSize];
		rateTable = new int[tableSize];
		modifierTable = new int[tableSize];
		for (int index = 0; index < tableSize; ++index)
		{
			baseTable[index] = stream.readShort();
			costTable[index] = stream.readShort();
			rateTable[index] = stream.readInt();
			modifierTable[index] = stream.readInt();
		}
	}
}
