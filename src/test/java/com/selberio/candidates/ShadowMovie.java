/*
 * Decodes just enough of a GIF for Robolectric. decodeStream buffers the whole stream, checks the
 * signature, and walks the blocks after the header and global colour table until the 0x3B trailer,
 * adding up graphic control delays. It then builds a Movie through its long constructor by
 * reflection and stores the width, height and duration on that movie's shadow. The accessor
 * methods read back those fields; setTime ignores its time and returns true.
 */
package com.selberio.candidates;

import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Host part for Robolectric, which decodes no GIF: a Movie read from a GIF's header and blocks,
 * giving its size and its duration (the sum of its frame delays). Registered in
 * robolectric.properties.
 */
@Implements(Movie.class)
public class ShadowMovie
{
	private int mWidth;
	private int mHeight;
	private int mDuration;

	@Implementation
	protected static Movie decodeStream(InputStream is) throws IOException
	{
		if (is == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1)
			out.write(buffer, 0, len);
		byte[] b = out.toByteArray();
		// 13 bytes is the 6-byte signature with version plus the 7-byte logical screen descriptor.
		// Shorter input, or input without the GIF signature, yields null.
		if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F')
			return null;
		int duration = 0;
		// Byte 10 is the screen descriptor's packed field. Its global colour table, when flagged,
		// starts at offset 13.
		int p = 13 + colorTableSize(b[10]);
		while (p < b.length && b[p] != 0x3B)
		{
			if (b[p] == 0x21)
			{
				if ((b[p + 1] & 0xFF) == 0xF9)
					duration += ((b[p + 4] & 0xFF) | (b[p + 5] & 0xFF) << 8) * 10;
				// Each extension is passed over: its label byte is skipped, then its data
				// sub-blocks.
				p = skipSubBlocks(b, p + 2);
			}
			else if (b[p] == 0x2C)
			{
				// An image descriptor is 10 bytes long, and its packed byte at p+9 sizes the local
				// colour table.
				p += 10 + colorTableSize(b[p + 9]);
				// The +1 passes the LZW minimum code size byte that precedes the image data
				// sub-blocks.
				p = skipSubBlocks(b, p + 1);
			}
			else
			{
				// Any other block byte makes the whole decode return null.
				return null;
			}
		}
		Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
		ShadowMovie shadow = Shadow.extract(movie);
		shadow.mWidth = (b[6] & 0xFF) | (b[7] & 0xFF) << 8;
		shadow.mHeight = (b[8] & 0xFF) | (b[9] & 0xFF) << 8;
		shadow.mDuration = duration;
		return movie;
	}

	private static int colorTableSize(byte packed)
	{
		// Bit 0x80 flags a table of 3 × 2^(n+1) bytes, where n is the low three bits. For example,
		// packed 0xF7 gives 3 << 8 = 768 bytes.
		return (packed & 0x80) != 0 ? 3 << ((packed & 0x07) + 1) : 0;
	}

	private static int skipSubBlocks(byte[] b, int p)
	{
		while (p < b.length && b[p] != 0)
			p += (b[p] & 0xFF) + 1;
		return p + 1;
	}

	@Implementation
	protected int width()
	{
		return mWidth;
	}

	@Implementation
	protected int height()
	{
		return mHeight;
	}

	@Implementation
	protected int duration()
	{
		return mDuration;
	}

	@Implementation
	protected boolean setTime(int time)
	{
		return true;
	}
}
