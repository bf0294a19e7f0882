/*
 * Reads a packed resource named by one character: an unsigned-byte entry count, that many int
 * offsets, then entry data. With a positive segment, the entries before it are read into memory
 * and decoded on demand by getImage, optionally through a small least-recently-used cache. Later
 * entries are taken in order from the still-open stream by readImage or getStream, and cursor
 * tracks the next one.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteBank
{
	public int count = 0;
	private int segment = 0;
	/**
	 * Index of the next entry to be read from the stream.
	 */
	private int cursor;
	private DataInputStream stream;
	private byte[] data;
	private int[] offsets;
	private short cacheSize = 0;
	private Image[] imageCache;
	private short[] cacheKeys;
	/**
	 * Recency rank per slot, kept as a permutation of 0 to cacheSize-1, where 0 is the least
	 * recently used.
	 */
	private short[] cacheAge;
	public Image currentImage;

	public SpriteBank(char fileId, int segment, int slots) throws Exception
	{
		this.segment = segment;
		this.cacheSize = ((short) slots);
		// Absolute resource path: fileId 'a' gives "/a".
		String path = new StringBuffer().append("/").append(fileId).toString();
		stream = new DataInputStream("".getClass().getResourceAsStream(path));
		readHeader();
	}

	private void readHeader() throws Exception
	{
		cursor = 0;
		count = stream.readUnsignedByte();
		offsets = new int[count];
		for (int index = 0; index < count; index++)
		{
			offsets[index] = stream.readInt();
		}
		if (segment <= 0)
		{
			return;
		}
		// Offsets count from the end of the header, so offsets[segment] is the byte length of
		// entries 0 to segment-1.
		data = new byte[offsets[segment]];
		stream.readFully(data);
		if (cacheSize > 0)
		{
			imageCache = new Image[cacheSize];
			cacheKeys = new short[cacheSize];
			cacheAge = new short[cacheSize];
			// The cache is allocated only when a segment is loaded into memory.
			clearCache();
		}
		cursor = segment;
	}

	public final void close()
	{
		try
		{
			stream.close();
		} catch (Exception e)
		{
		}
		stream = null;
	}

	/**
	 * The caller reads the current entry straight from the stream and must consume exactly its
	 * bytes, or later readImage calls start in the wrong place.
	 */
	public final DataInputStream getStream()
	{
		cursor++;
		return stream;
	}

	public final Image readImage() throws Exception
	{
		// Needs cursor+1 < count, since an entry's length is the next offset minus its own.
		byte[] bytes = new byte[offsets[cursor + 1] - offsets[cursor]];
		stream.readFully(bytes);
		Image image = Image.createImage(bytes, 0, bytes.length);
		cursor++;
		return image;
	}

	private short findCacheSlot(int imageIndex)
	{
		for (short index = 0; index < cacheSize; index++)
		{
			if (cacheKeys[index] == imageIndex)
			{
				return index;
			}
		}
		// not cached: reuse the least recently used slot
		short oldestIndex = 0;
		for (short index = 0; index < cacheSize; index++)
		{
			// Age 0 always exists because the ages stay a permutation.
			if (cacheAge[index] == 0)
			{
				oldestIndex = index;
				break;
			}
		}
		imageCache[oldestIndex] = decodeImage(imageIndex);
		cacheKeys[oldestIndex] = ((short) imageIndex);
		return oldestIndex;
	}

	public final void clearCache()
	{
		currentImage = null;
		for (short index = 0; index < cacheSize; index++)
		{
			cacheKeys[index] = -1;
			// Distinct starting ages, and key -1, which no image index matches.
			cacheAge[index] = index;
			imageCache[index] = null;
		}
	}

	public final Image getImage(int imageIndex)
	{
		return loadImage(imageIndex, null, -1);
	}

	private Image loadImage(int imageIndex, byte[] data, int length)
	{
		currentImage = null;
		if (cacheSize > 0)
		{
			short cacheIndex = findCacheSlot(imageIndex);
			// Gives this slot age cacheSize-1 and moves each more recent slot down one: ages
			// [0,1,2] after using slot 0 become [2,0,1].
			short oldAge = cacheAge[cacheIndex];
			cacheAge[cacheIndex] = cacheSize;
			short index = 0;
			while (index < cacheSize)
			{
				if (cacheAge[index] > oldAge)
				{
					cacheAge[index]--;
				}
				index++;
			}
			currentImage = imageCache[cacheIndex];
		} else
		{
			// Without a cache, every call decodes again.
			currentImage = decodeImage(imageIndex);
		}
		return currentImage;
	}

	private Image decodeImage(int imageIndex)
	{
		Image image = null;
		try
		{
			int i = offsets[imageIndex];
			int len = offsets[imageIndex + 1] - offsets[imageIndex];
			// An empty entry, like any decode failure, yields null.
			if (len == 0)
			{
				return null;
			}
			image = Image.createImage(data, i, len);
		} catch (Exception exception)
		{
		}
		return image;
	}
}
