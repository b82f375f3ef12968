/*
 * Loads a whole text resource into memory and hands it out line by line. The constructor picks the
 * source: text already fetched by NetworkClient for comment or data files (mode 2); for other
 * URLs, a stream opened on a helper thread by HTTP when the URL has the recordNames[8] prefix, or
 * otherwise by NetworkClient.openResource, which readAll then drains into text. Callers check
 * getStatus, where 1 means loaded and -2 failed with getErrorMessage, then call readLine until
 * isAtEnd, then close.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class LineReader
implements Runnable
{
	private int mode;
	private String text;
	private int position;
	private InputStream stream;
	private HttpConnection connection;
	/**
	 * Volatile because the helper thread writes it while the constructor polls it: 0 pending, 1
	 * ready, -2 failed.
	 */
	private volatile int status;
	private String url;
	private String errorMessage;
	private boolean atEnd;
	
	public LineReader(String url, boolean isCommentFile, boolean isDataFile)
	{
		mode = 1;
		atEnd = false;
		position = 0;
		status = 0;
		errorMessage = new String();
		text = new String();
		// Mode 2 returns before readAll because the fetched text is already complete.
		if (isCommentFile) {
			mode = 2;
			text = NetworkClient.fetchComments(url);
			status = 1;
			return;
		}
		if (isDataFile) {
			mode = 2;
			text = NetworkClient.fetchData(url);
			status = 1;
			return;
		}
		if (!url.toLowerCase().startsWith(GameUi.recordNames[8])) {
			try {
				this.stream = NetworkClient.openResource(url);
				// A null stream fails with message labels[19]; an exception fails with a null
				// message.
				if (this.stream == null) {
					this.status = -2;
					this.errorMessage = GameUi.labels[19];
				} else {
					this.status = 1;
				}
			} catch (Exception e) {
				this.status = -2;
				this.errorMessage = null;
			}
		} else {
			this.url = url;
			new Thread(this).start();
			// Wait until the connection thread has reported a result
			try {
				// run sets stream before status, so once status leaves 0 the stream is ready to
				// read.
				while (this.status == 0) {
					Thread.sleep(10L);
				}
			} catch (InterruptedException e) {}
		}
		// After a failure stream is null, the read throws inside readAll's try and text stays
		// empty.
		readAll();
	}
	
	public final int getMode()
	{
		return this.mode;
	}
	
	public final int getStatus()
	{
		return this.status;
	}
	
	public final String getErrorMessage()
	{
		return this.errorMessage;
	}
	
	public final boolean isAtEnd()
	{
		return this.atEnd;
	}
	
	private void readAll()
	{
		// The buffer is sized at a quarter of free memory, so fewer reads are needed.
		byte[] buffer = new byte[(int)(Runtime.getRuntime().freeMemory() / 4L)];
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try
		{
			int bytesRead;
			while ((bytesRead = this.stream.read(buffer)) > 0) {
				byteStream.write(buffer, 0, bytesRead);
			}
			this.stream.close();
			byteStream.flush();
		}
		catch (Exception e) {}
		// Bytes are decoded with the platform default encoding.
		this.text = new String(byteStream.toByteArray());
		try
		{
			byteStream.close();
		}
		catch (IOException e) {}
		System.gc();
	}
	
	// Returns the next line; CR, LF and CRLF are all treated as line terminators
	public final String readLine()
	{
		int crIndex = this.text.indexOf('\r', this.position);
		int lfIndex = this.text.indexOf('\n', this.position);
		int lineEnd = (crIndex == -1) ? this.text.length() : crIndex;
		// An LF before any CR ends the line there; otherwise the first CR does, or the end of
		// text.
		if ((lfIndex != -1) && (lfIndex < lineEnd) && ((lineEnd == -1) || (lineEnd + 1 != lfIndex))) {
			lineEnd = lfIndex;
		}
		String result;
		if (this.position < lineEnd) {
			result = this.text.substring(this.position, lineEnd);
		} else {
			result = new String();
		}
		this.position = (lineEnd + 1);
		// For "ab\r\ncd", the first call returns "ab" and skips the LF to position 4; the next
		// returns "cd" and sets atEnd. Testing the end first keeps charAt(lineEnd) in range when
		// lineEnd equals the text length.
		if (this.position >= this.text.length() - 1)
		{
			this.atEnd = true;
		}
		else if (this.text.charAt(this.position) == '\n' && this.text.charAt(lineEnd) == '\r')
		{
			this.position += 1;
			if (this.position >= this.text.length() - 1) {
				this.atEnd = true;
			}
		}
		return result;
	}
	
	public final void close()
	{
		if (this.stream != null) {
			try
			{
				this.stream.close();
			}
			catch (IOException e) {}
		}
		if (this.connection != null) {
			try
			{
				this.connection.close();
			}
			catch (IOException e) {}
		}
		this.stream = null;
		// text is null afterwards, so readLine must not be called after close.
		this.text = null;
		System.gc();
	}
	
	public static String transform(String data, int kind)
	{
		return Cipher.decode(data, kind);
	}
	
	public final void run()
	{
		try
		{
			// true asks for timeout exceptions.
			this.connection = ((HttpConnection)Connector.open(this.url, Connector.READ_WRITE, true));
			int responseCode = this.connection.getResponseCode();
			// Any response other than 200 counts as a failure with message labels[18].
			if (responseCode != HttpConnection.HTTP_OK)
			{
				this.status = -2;
				this.errorMessage = GameUi.labels[18];
			}
			else
			{
				this.stream = this.connection.openInputStream();
				this.status = 1;
			}
			System.gc();
		}
		catch (Exception e)
		{
			this.status = -2;
			this.errorMessage = null;
		}
	}
}
