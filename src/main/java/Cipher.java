// Byte steps of the resource file and the program's text codec. On MIDP a String made from bytes
// holds one byte per char; decoding reads such a String as UTF-8 and encoding writes one back.
public final class Cipher
{
	// mix(int value, int key) - the byte step of the resource file
	public static int mix(int value, int key)
	{
		// XOR, so mixing with the same key twice gives back the value.
		return value ^ key;
	}

	// finish(int value) - keeps the low byte
	public static int finish(int value)
	{
		// A sign-extended byte keeps its high bits through mix; this drops them. (byte)0x99 is
		// 0xFFFFFF99, ^ 0x55 gives 0xFFFFFFCC, and finishing gives 0xCC.
		return value & 0xFF;
	}

	// decode(String bytes) - UTF-8 bytes, one per char, to text; a byte that does not start a
	// valid sequence is kept as the char of the same value
	public static String decode(String bytes)
	{
		int length = bytes.length();
		StringBuffer text = new StringBuffer(length);

		for (int i = 0; i < length; )
		{
			int c = bytes.charAt(i) & 0xFF;
			// F0-F7 lead three continuation bytes, E0-EF two and C2-DF one. Bytes below C2 (ASCII,
			// stray continuations, C0 and C1) stand alone.
			int extra = (c >= 0xF0 && c < 0xF8) ? 3 : (c >= 0xE0) ? 2 : (c >= 0xC2) ? 1 : 0;

			// A lead byte past F7, or a sequence cut off by the end of the string, is kept as a
			// single char.
			if (c < 0xC2 || c >= 0xF8 || i + extra >= length)
				extra = 0;

			// Keeps the lead byte's payload bits: 0x1F, 0x0F or 0x07. For example, C3 A9 gives
			// (0x03 << 6) | 0x29 = 0xE9.
			int code = (extra == 0) ? c : c & (0x3F >> extra);

			for (int k = 1; k <= extra; ++k)
			{
				int next = bytes.charAt(i + k) & 0xFF;

				// not a continuation byte: keep the lead byte as it is
				if ((next & 0xC0) != 0x80)
				{
					extra = 0;
					code = c;
					break;
				}

				code = (code << 6) | (next & 0x3F);
			}

			// Above the BMP becomes a surrogate pair. F0 9F 98 80 gives 0x1F600, which becomes
			// D83D DE00.
			if (code > 0xFFFF)
			{
				code -= 0x10000;
				text.append((char)(0xD800 | (code >> 10)));
				text.append((char)(0xDC00 | (code & 0x3FF)));
			}

			else text.append((char)code);

			// A broken sequence consumes only its lead, so the following byte is read afresh.
			i += extra + 1;
		}

		return text.toString();
	}

	// decode(String bytes, int kind) - kind is LineReader.getMode(): 1 a file, 2 the server's text
	public static String decode(String bytes, int kind)
	{
		// Both kinds decode alike; kind is not used.
		return decode(bytes);
	}

	// encode(String text) - text to UTF-8 bytes, one per char
	public static String encode(String text)
	{
		int length = text.length();
		StringBuffer bytes = new StringBuffer(length);

		for (int i = 0; i < length; ++i)
		{
			int c = text.charAt(i);

			// a surrogate pair is one code point of four bytes
			if (c >= 0xD800 && c < 0xDC00 && i + 1 < length && text.charAt(i + 1) >= 0xDC00 && text.charAt(i + 1) < 0xE000)
			{
				// For example, D83D DE00 gives 0x1F600 and the bytes F0 9F 98 80.
				c = 0x10000 + ((c - 0xD800) << 10) + (text.charAt(++i) - 0xDC00);
				bytes.append((char)(0xF0 | (c >> 18)));
				bytes.append((char)(0x80 | ((c >> 12) & 0x3F)));
				bytes.append((char)(0x80 | ((c >> 6) & 0x3F)));
			}

			else if (c >= 0x800)
			{
				bytes.append((char)(0xE0 | (c >> 12)));
				bytes.append((char)(0x80 | ((c >> 6) & 0x3F)));
			}

			else if (c >= 0x80)
				bytes.append((char)(0xC0 | (c >> 6)));

			// The last byte. A char below 0x80 is this one byte alone.
			bytes.append((char)((c >= 0x80) ? (0x80 | (c & 0x3F)) : c));
		}

		return bytes.toString();
	}
}
