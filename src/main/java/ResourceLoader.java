/*
 * Reads a whole resource stream into memory and decrypts it in two stages. The first
 * keyData.length bytes are decrypted with the key given to setKey, and the result becomes the key
 * for the rest of the file. The rest is a count byte followed by that many blocks, each a short
 * length, a flag byte, an optional block key and the data. Block 0 becomes the image, block 3
 * becomes the strings, and the others are read and dropped. setKey must be called before load,
 * because parse reads keyData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Resource loader and decryption utility
public final class ResourceLoader
{
	private byte[] rawData;
	private byte[] keyData;
	private Image image;
	public String[] strings;

	public ResourceLoader()
	{
		rawData = null;
		keyData = null;
		image = null;
	}

	// load(byte[] fileName)
	public final void load(byte[] fileName)
	{
		InputStream stream = NetworkClient.openResource(new String(fileName));

		try
		{
			// The read buffer is a quarter of the free heap; the loop ends when read returns 0 or
			// -1.
			byte[] data = new byte[(int)Runtime.getRuntime().freeMemory() / 4];
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int bytesRead;

			while ((bytesRead = stream.read(data)) > 0)
				output.write(data, 0, bytesRead);

			stream.close();
			output.flush();
			output.close();

			rawData = output.toByteArray();
		}

		catch (Exception e)
		{
			rawData = null;
		}

		// parse runs even when reading failed and rawData is null.
		parse();
	}

	// xorDecrypt(byte[] block, byte[] keyBytes)
	private static void xorDecrypt(byte[] bytes, byte[] keys)
	{
		// The key index wraps around, so with a 3-byte key, bytes 0 to 5 use key bytes 0, 1, 2, 0,
		// 1, 2. Each key byte has 0x30 subtracted before it goes through Cipher.
		for (int i = 0, k = 0; i < bytes.length; ++i)
		{
			// initial decoding
			bytes[i] = (byte)Cipher.finish(Cipher.mix(bytes[i], keys[k] - 0x30));

			// advance key index cyclically
			k = (k < keys.length - 1) ? (k + 1) : 0;
		}
	}

	// parse()
	private void parse()
	{
		int i;

		// decrypt masterbyte
		byte[] masterbyte = new byte[keyData.length];
		// The file-specific key is stored at the start of the file, with the same length as the
		// configured key.
		System.arraycopy(rawData, 0, masterbyte, 0, masterbyte.length);
		xorDecrypt(masterbyte, keyData);

		// decrypt data
		byte[] buffer = new byte[rawData.length - masterbyte.length];
		System.arraycopy(rawData, masterbyte.length, buffer, 0, buffer.length);
		// The undecrypted copy is dropped here so it can be reclaimed while the blocks are parsed.
		rawData = null;
		xorDecrypt(buffer, masterbyte);

		try
		{
			ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(inputStream);

			// The count is read as a signed byte.
			int count = dataInputStream.readByte();

			for (i = 0; i < count; ++i)
			{
				int decLength = dataInputStream.readShort();
				// A flag byte of 1 means a block key of keyData.length bytes comes before the
				// data.
				boolean hasDecodeBlock = (dataInputStream.read() == 1);
				byte[] keyBytes = null;

				if (hasDecodeBlock)
				{
					keyBytes = new byte[keyData.length];
					dataInputStream.read(keyBytes);
				}

				byte[] block = new byte[decLength];
				dataInputStream.read(block);

				if (hasDecodeBlock)
					xorDecrypt(block, keyBytes);

				switch (i)
				{
					// image
					case 0: image = Image.createImage(block, 0, block.length);
							break;

					// strings
					case 3: Vector vector = new Vector();
							inputStream = new ByteArrayInputStream(block);
							DataInputStream resList = new DataInputStream(inputStream);
							byte[] strBytes;
							int length;

							for (;;)
							{
								try
								{
									// Each string is stored as a short length followed by its
									// bytes. The loop ends when readShort runs past the end of the
									// block and throws EOFException.
									strBytes = new byte[length = (resList.readShort())];
									resList.read(strBytes, 0, length);
									vector.addElement(Cipher.decode(new String(strBytes)));
								}

								catch (EOFException eof)
								{
									break;
								}
							}

							// end of stream
							resList.close();

							// write to array
							strings = new String[vector.size()];
							vector.copyInto(strings);

							break;
				}
			}
		}

		catch (IOException ex) {}
	}

	// setKey(byte[] keyBytes)
	public final void setKey(byte[] key)
	{
		keyData = key;
	}

	// getImage() - Return decoded image
	public final Image getImage()
	{
		return image;
	}

	/**
	 * Only the key and the raw bytes are dropped; the image and the strings stay available.
	 */
	public final void release()
	{
		keyData = null;
		rawData = null;
	}
}
