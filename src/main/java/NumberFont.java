/*
 * Draws integers and fixed-point decimals from one vertical strip image in which glyph n sits
 * n*digitHeight pixels down: rows 0 to 9 are digits, row 11 is drawn for a minus and row 10
 * between integer and fraction parts. Each draw clips to a band one glyph high and shifts the
 * strip up so only the wanted glyph shows, then sets a fixed 128x149 clip. drawDecimal uses
 * drawNumber for the integer part, right-aligned at the separator position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberFont
{
	public Image image;
	public int digitWidth;
	public int digitHeight;

	public NumberFont(Image image, int digitWidth, int digitHeight)
	{
		this.image = image;
		this.digitWidth = digitWidth;
		this.digitHeight = digitHeight;
	}

	public final int drawNumber(Graphics g, int x, int y, int value,
			int minDigits, boolean padZeros, int anchor)
	{
		// The sign is kept out of the string; a minus takes an extra leading cell.
		String str = Long.toString(Math.abs(value));
		int digitCount = str.length();
		if (minDigits > digitCount)
		{
			// Left padding to minDigits comes from a 16-character string, so a gap above 16
			// throws. Zero padding draws row 0, while '@' gives '@' - 48 = 16 and selects row 16.
			str = new StringBuffer()
					.append((padZeros ? "0000000000000000" : "@@@@@@@@@@@@@@@@")
							.substring(0, minDigits - digitCount)).append(str)
					.toString();
			digitCount = minDigits;
		}
		// Masks the Graphics horizontal anchors (HCENTER 1, LEFT 4, RIGHT 8); LEFT or no flag
		// leaves x alone. Centering and right alignment count the minus as one more cell: 3 digits
		// of width 6 right-aligned at x=60 start at 42.
		switch (anchor & 13)
		{
			case 1:
				x -= (digitWidth * (value < 0 ? digitCount + 1
						: digitCount)) >> 1;
				break;
			case 8:
				x -= digitWidth * (value < 0 ? digitCount + 1 : digitCount);
				break;
		}
		if (value < 0)
		{
			g.setClip(x, y, digitWidth * digitCount + digitWidth, digitHeight);
			// The clip was widened by one cell so the minus glyph fits.
			g.drawImage(image, x, y - 11 * digitHeight, 20);
			x += digitWidth;
		} else
		{
			g.setClip(x, y, digitWidth * digitCount, digitHeight);
		}
		int startX = x;
		for (int i = 0; i < digitCount; i++)
		{
			int digit = str.charAt(i) - 48;
			// Anchor 20 is TOP|LEFT, so raising the strip by digit*digitHeight puts that glyph
			// inside the clip.
			g.drawImage(image, x, y - digit * digitHeight, 20);
			x += digitWidth;
		}
		// Sets a fixed 128x149 clip instead of restoring the caller's clip.
		g.setClip(0, 0, 128, 149);
		// Returns the x of the first digit, after any minus cell.
		return startX;
	}

	/**
	 * Lays digits out as drawNumber does, but clips to the field from fieldX to fieldX+fieldW, so
	 * digits outside the field are cut off.
	 */
	public final int drawNumberInField(Graphics g, int x, int y, int value,
			int minDigits, boolean padZeros, int anchor, int fieldX, int fieldW)
	{
		String str = Long.toString(Math.abs(value));
		int digitCount = str.length();
		if (minDigits > digitCount)
		{
			str = new StringBuffer()
					.append((padZeros ? "0000000000000000" : "@@@@@@@@@@@@@@@@")
							.substring(0, minDigits - digitCount)).append(str)
					.toString();
			digitCount = minDigits;
		}
		switch (anchor & 13)
		{
			case 1:
				x -= (digitWidth * (value < 0 ? digitCount + 1
						: digitCount)) >> 1;
				break;
			case 8:
				x -= digitWidth * (value < 0 ? digitCount + 1 : digitCount);
				break;
		}
		if (value < 0)
		{
			g.setClip(fieldX, y, fieldW, digitHeight);
			g.drawImage(image, x, y - 11 * digitHeight, 20);
			x += digitWidth;
		} else
		{
			g.setClip(fieldX, y, fieldW, digitHeight);
		}
		int startX = x;
		for (int i = 0; i < digitCount; i++)
		{
			int digit = str.charAt(i) - 48;
			g.drawImage(image, x, y - digit * digitHeight, 20);
			x += digitWidth;
		}
		g.setClip(0, 0, 128, 149);
		return startX;
	}

	/**
	 * Draws value/divisor with fracDigits-1 fraction digits, where fracDigits is the length of
	 * divisor, so 100 gives two fraction digits. x is moved to the separator cell, and the integer
	 * part is drawn right-aligned ending there.
	 */
	public final void drawDecimal(Graphics g, int x, int y, int value,
			int divisor, int anchor)
	{
		int fracDigits = Long.toString(divisor).length();
		String valStr = Long.toString(value);
		// Width in cells: the fraction cells plus one integer cell (two with a minus), or the
		// value's own characters plus the separator, whichever is larger.
		int totalWidth = Math.max(value < 0 ? fracDigits + 2
				: fracDigits + 1, valStr.length() + 1);
		int intDigits = Long.toString(Math.abs(value)).length();
		switch (anchor & 13)
		{
			case 0:
				x -= digitWidth >> 1;
				break;
			case 1:
				x = x + ((digitWidth * totalWidth) >> 1) - digitWidth
						* fracDigits;
				break;
			case 4:
				x = x + digitWidth * totalWidth - digitWidth * fracDigits;
				break;
			case 8:
				x -= digitWidth * fracDigits;
				break;
		}
		drawNumber(g, x, y, value / divisor, 0, false, 24);
		// Integer division loses the sign for values between -divisor and 0 (-5/100 is 0), so the
		// minus is drawn two cells left of x, before the lone 0.
		if (value < 0 && -value < divisor)
		{
			g.setClip(x - digitWidth * 2, y, digitWidth, digitHeight);
			g.drawImage(image, x - digitWidth * 2, y - 11 * digitHeight, 20);
		}
		g.setClip(x, y, digitWidth * fracDigits, digitHeight);
		g.drawImage(image, x, y - 10 * digitHeight, 20);
		x += digitWidth;
		// Leading fraction zeros when the value has fewer digits than the fraction: 5 over 100 has
		// intDigits 1, so one 0 precedes the 5.
		for (int i = 0; i < fracDigits - intDigits - 1; i++)
		{
			g.drawImage(image, x, y, 20);
			x += digitWidth;
		}
		int digits = ((fracDigits - intDigits - 1 > 0) ? intDigits + 1
				: fracDigits);
		// Reads the last digits-1 characters of valStr. For 1234 over 100, digits is 3, reading
		// charAt(2) and charAt(3), so the output is 12, separator, 34.
		for (int i = digits; i >= 2; i--)
		{
			int digit = valStr.charAt(valStr.length() + 1 - i) - 48;
			g.drawImage(image, x, y - digit * digitHeight, 20);
			x += digitWidth;
		}
		g.setClip(0, 0, 128, 149);
	}
}
