/*
 * Loads a table of strings and wraps text into lines that fit a pixel width. The stream holds an
 * unsigned-short line count, one unsigned byte per line giving its length in characters, an int
 * byte count, then the UTF-8 text of all lines joined. The constructor splits the decoded text at
 * running totals of those lengths, and wrapText measures with GameCanvas.smallFont.
 */
import java.io.DataInputStream;

public final class TextLines
{
	private String[] lines;
	public int lineCount;
	private static String lineBreakChars = ".,;\u3002\uff0c\uff1b\uff1f\uff01?!\u3001)]}>\uff09'`\u201d";

	public TextLines(DataInputStream stream) throws Exception
	{
		lineCount = stream.readUnsignedShort();
		short[] lengths = new short[lineCount + 1];
		for (int index = 1; index <= lineCount; index++)
		{
			// Running totals are kept in a short, so the text must stay under 32768 characters.
			lengths[index] = (short) (lengths[index - 1] + stream.readUnsignedByte());
		}
		int byteCount = stream.readInt();
		byte[] bytes = new byte[byteCount];
		stream.readFully(bytes, 0, byteCount);
		String allText = new String(bytes, 0, byteCount, "UTF-8");
		lines = new String[lineCount];
		for (int index = 0; index < lineCount; index++)
		{
			lines[index] = allText.substring(lengths[index],
					lengths[index + 1]);
		}
		System.gc();
	}

	public final String getLine(int lineIndex)
	{
		if (lineIndex < 0 || lineIndex >= lineCount)
		{
			// An index out of range gives an empty string.
			return "";
		}
		return lines[lineIndex];
	}

	/**
	 * Returns buffer[0] as the line count and the following bytes as line lengths. Ten characters
	 * with wrapChars 4 that first overflow when 7 are measured give {2, 6, 4}.
	 */
	public static byte[] wrapText(String text, int maxWidth, int wrapChars)
	{
		int length = text.length();
		byte[] buffer = new byte[length / wrapChars + 2];
		int count = 0;
		int start = 0;
		int width = wrapChars;
		while (true)
		{
			if (length <= start + width)
			{
				if (length - start != 0)
				{
					++count;
					buffer[count] = ((byte) (length - start));
				}
				buffer[0] = ((byte) count);
				return buffer;
			}
			if (GameCanvas.smallFont.substringWidth(text, start, width + 1) > maxWidth)
			{
				// A break punctuation character right after the line is pulled onto it even though
				// it overflows.
				if (start + width < length
						&& lineBreakChars.indexOf(text.charAt(start + width)) >= 0)
				{
					++width;
				}
				++count;
				buffer[count] = ((byte) width);
				start += width;
				width = wrapChars;
			} else
			{
				++width;
			}
		}
	}
}
