/*
 * Talks to a server over MIDP HttpConnection and returns the text found between the "[ndge]" and
 * "[/ndge]" markers of each reply. postComment, fetchData and addName share one pattern: add an
 * act parameter to the URL, POST a form body with headers built from byte arrays plus the body
 * length, and require status 200. postComment and addName pass user text through Cipher.encode and
 * then urlEncode. On failure the text methods return GameUi.labels[18] and addName returns false;
 * streams and the connection are closed afterwards, with close errors ignored. userAgent should be
 * set first, since every request sends it as a header.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkClient {

    /**
     * Opening and closing markers. Only the text between them is returned, and a reply without the
     * opening marker is treated as a failure.
     */
    private static final String[] markers = {"[ndge]", "[/ndge]"};
    public static String userAgent;

    /**
     * Form-encodes text: runs of unreserved characters are copied as they are, each space becomes
     * '+', and each run of other characters is turned into bytes with the platform default
     * encoding and written as %XX with upper-case hex. For example "hi there!" becomes
     * "hi+there%21". An empty string gives an empty string.
     */
    private static String urlEncode(String buffer) {

        int len = buffer.length();
        int i, j;
        char c;

        // i scans ahead while j marks the start of the run not yet appended.
        i = j = 0;

        StringBuffer buf = new StringBuffer(len);

        while (true) {

            while (i < len && isUnreserved(buffer.charAt(i))) {

                ++i;
            }

            // Append Unreserved Characters
            buf.append(buffer.substring(j, i));

            // Need anything else?
            if (i >= len) {

                break;
            }

            if (buffer.charAt(i) == ' ') {

                buf.append('+');
                // Moving j past the space keeps it out of the next unreserved run.
                j = ++i;

            } else {

                // Encode Special Characters
                j = i;

                // The run also stops at a space, so that the space takes the '+' branch on the
                // next pass.
                while (i < len && (c = buffer.charAt(i)) != ' ' && !isUnreserved(c)) {

                    ++i;
                }

                String s = buffer.substring(j, i);

                // Converting the whole run at once keeps the bytes of multi-byte characters
                // together.
                byte[] bytes = s.getBytes();

                String hex;

                // Percent Encode
                for (int k = 0; k < bytes.length; ++k) {

                    buf.append('%');

                    // Masking with 0xFF maps negative bytes to 0..255, so -1 prints as FF; a
                    // one-digit result such as a newline's A gets a leading zero, giving %0A.
                    hex = Integer.toHexString(bytes[k] & 0xFF).toUpperCase();

                    if (hex.length() == 1) {

                        buf.append('0');
                    }

                    buf.append(hex);
                }
            }

            j = i;
        }

        return buf.toString();
    }

    /**
     * Letters, digits and '-', '_', '.', '*' pass through urlEncode unchanged; every other
     * character is escaped or, for a space, turned into '+'.
     */
    private static boolean isUnreserved(char ch) {

        if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '-' || ch == '_' || ch == '.' || ch == '*') {

            return true;
        }

        return false;
    }

    /**
     * Posts a name and a message with act=addpost. Returns the marked part of the reply,
     * GameUi.labels[18] on any failure, or null when the marked part is empty.
     */
    public static String postComment(String url, String name, String msg) {

        final String key = "act=addpost";

        // url must not already contain a query, since "?" is appended directly.
        url = url.concat("?").concat(key);

        // encode params

        name = urlEncode(Cipher.encode(name));
        // Cipher.encode runs first, so its output is what gets escaped for the form body.
        msg = urlEncode(Cipher.encode(msg));

        final String params = "name=".concat(name).concat("&msg=").concat(msg);

        String buffer = new String();

        HttpConnection conn = null;

        DataOutputStream output = null;
        DataInputStream input = null;

        byte[] postData = params.getBytes();

        try {

            // open the connection
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

            conn.setRequestMethod(HttpConnection.POST);

            // Header names and values here come from byte arrays; the last value is the byte
            // length of postData, which must match what is written below.
            conn.setRequestProperty(new String(new byte[]{0x55, 0x73, 0x65, 0x72, 0x2d, 0x41, 0x67, 0x65, 0x6e, 0x74}), userAgent);
            conn.setRequestProperty(new String(new byte[]{0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x54, 0x79, 0x70, 0x65}), new String(new byte[]{0x61, 0x70, 0x70, 0x6c, 0x69, 0x63, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x2f, 0x78, 0x2d, 0x77, 0x77, 0x77, 0x2d, 0x66, 0x6f, 0x72, 0x6d, 0x2d, 0x75, 0x72, 0x6c, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x65, 0x64}));
            conn.setRequestProperty(new String(new byte[]{0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x43, 0x68, 0x61, 0x72, 0x73, 0x65, 0x74}), new String(new byte[]{0x55, 0x54, 0x46, 0x2d, 0x38}));
            conn.setRequestProperty(new String(new byte[]{0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x4c, 0x65, 0x6e, 0x67, 0x74, 0x68}), Integer.toString(postData.length));

            output = conn.openDataOutputStream();

            // write POST data
            output.write(postData);

            // connect
            int ret = conn.getResponseCode();

            // Any status other than 200 is turned into an exception, so the shared fallback text
            // is returned.
            if (ret != HttpConnection.HTTP_OK) {

                throw new IOException();
            }

            input = conn.openDataInputStream();

            // get the data
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];

            // Reads in 1 KB chunks until read reports end of stream.
            while ((ret = input.read(data)) > 0) {

                baos.write(data, 0, ret);
            }

            baos.flush();
            data = null;

            // The reply bytes are decoded with the platform default encoding.
            buffer = new String(baos.toByteArray());

            // clear memory
            baos.close();
            baos = null;

            // decode data
            if (buffer.indexOf(markers[0]) != -1) {

                // Keeps what follows the first opening marker, so "x[ndge]ok[/ndge]y" becomes
                // "ok"; without a closing marker the rest of the reply is kept.
                buffer = buffer.substring(buffer.indexOf(markers[0]) + markers[0].length());

                if (buffer.indexOf(markers[1]) != -1) {

                    buffer = buffer.substring(0, buffer.indexOf(markers[1]));
                }
            } else {

                // Jumps to the catch below, so a reply without the marker gives the same result as
                // a network error.
                throw new Exception();
            }
        } catch (Exception err) {
            buffer = GameUi.labels[18];
        }

        // Each close has its own try, so a failure in one does not skip the others.
        if (output != null) {

            try {
                output.close();

            } catch (IOException err) {
            }
        }

        if (input != null) {

            try {
                input.close();

            } catch (IOException err) {
            }
        }

        if (conn != null) {

            try {
                conn.close();

            } catch (IOException err) {
            }
        }

        // an empty reply means no result
        if (buffer.length() == 0) {

            // Callers must therefore handle null as well as the fallback label.
            buffer = null;
        }

        return buffer;
    }

    /**
     * Posts number=GameUi.mode with act=get and returns the marked part of the reply, or
     * GameUi.labels[18] on failure. Unlike postComment, an empty marked part is returned as an
     * empty string, not null.
     */
    public static String fetchData(String url) {

        final String DOWNLOAD_CONTEXT = "act=get";

        String buffer = new String();

        final String params = new StringBuffer("number=").append(GameUi.mode).toString();

        url = url.concat("?").concat(DOWNLOAD_CONTEXT); // set the submit URL

        HttpConnection conn = null;

        DataOutputStream output = null;
        DataInputStream input = null;

        byte[] postData = params.getBytes();

        try {

            // open the connection
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

            conn.setRequestMethod(HttpConnection.POST);

            conn.setRequestProperty(new String(new byte[]{0x55, 0x73, 0x65, 0x72, 0x2d, 0x41, 0x67, 0x65, 0x6e, 0x74}), userAgent);
            conn.setRequestProperty(new String(new byte[]{0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x54, 0x79, 0x70, 0x65}), new String(new byte[]{0x61, 0x70, 0x70, 0x6c, 0x69, 0x63, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x2f, 0x78, 0x2d, 0x77, 0x77, 0x77, 0x2d, 0x66, 0x6f, 0x72, 0x6d, 0x2d, 0x75, 0x72, 0x6c, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x65, 0x64}));
            conn.setRequestProperty(new String(new byte[]{0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x43, 0x68, 0x61, 0x72, 0x73, 0x65, 0x74}), new String(new byte[]{0x55, 0x54, 0x46, 0x2d, 0x38}));
            conn.setRequestProperty(new String(new byte[]{0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x4c, 0x65, 0x6e, 0x67, 0x74, 0x68}), Integer.toString(postData.length));

            output = conn.openDataOutputStream();

            // write POST data
            output.write(postData);
            // The body is flushed before getResponseCode asks for the status.
            output.flush();

            // connect
            int ret = conn.getResponseCode();

            if (ret != HttpConnection.HTTP_OK) {

                throw new IOException();
            }

            input = conn.openDataInputStream();

            // get the data
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];

            while ((ret = input.read(data)) > 0) {

                baos.write(data, 0, ret);
            }

            baos.flush();
            data = null;

            buffer = new String(baos.toByteArray());

            // clear memory
            baos.close();
            baos = null;

            // decode data
            if (buffer.indexOf(markers[0]) != -1) {

                buffer = buffer.substring(buffer.indexOf(markers[0]) + markers[0].length());

                if (buffer.indexOf(markers[1]) != -1) {

                    buffer = buffer.substring(0, buffer.indexOf(markers[1]));
                }
            } else {

                throw new Exception();
            }
        } catch (Exception err) {
            buffer = GameUi.labels[18];
        }

        if (output != null) {

            try {
                output.close();

            } catch (IOException err) {
            }
        }

        if (input != null) {

            try {
                input.close();

            } catch (IOException err) {
            }
        }

        if (conn != null) {

            try {
                conn.close();

            } catch (IOException err) {
            }
        }

        return buffer;
    }

    /**
     * Reads a resource packaged with the application through the MIDlet's class. NDGE.instance
     * must already be set by startApp, and the result is null when no resource has that path.
     */
    public static InputStream openResource(String path) {

        return NDGE.instance.getClass().getResourceAsStream(path);
    }

    /**
     * Requests url with act=getcomments without setting a method, so HttpConnection's default GET
     * is used. Returns the marked text or GameUi.labels[18].
     */
    public static String fetchComments(String url) {

        final String context = "act=getcomments";

        url = url.concat("?").concat(context);

        HttpConnection conn = null;

        DataInputStream input = null;

        String output = new String();

        try {

            // open the connection
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

            conn.setRequestProperty(new String(new byte[]{0x55, 0x73, 0x65, 0x72, 0x2d, 0x41, 0x67, 0x65, 0x6e, 0x74}), userAgent);

            // open input stream
            input = conn.openDataInputStream();

            // connect
            int ret = conn.getResponseCode();

            // Opening the input stream above already sends the request, so the status read here
            // belongs to that response.
            if (ret != HttpConnection.HTTP_OK) {

                throw new IOException();
            }

            // get comments
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] data = new byte[1024];

            while ((ret = input.read(data)) > 0) {

                baos.write(data, 0, ret);
            }

            baos.flush();
            data = null;

            output = new String(baos.toByteArray());

            // clear memory
            baos.close();
            baos = null;

            // decode data
            if (output.indexOf(markers[0]) != -1) {

                output = output.substring(output.indexOf(markers[0]) + markers[0].length());

                if (output.indexOf(markers[1]) != -1) {

                    output = output.substring(0, output.indexOf(markers[1]));
                }
            } else {

                throw new Exception();
            }

        } catch (Exception err) {
            output = GameUi.labels[18]; // get static string    
        }

        // clear memory
        if (input != null) {

            try {
                input.close();

            } catch (IOException err) {
            }
        }

        if (conn != null) {

            try {
                conn.close();

            } catch (IOException err) {
            }
        }

        return output;
    }

    /**
     * Posts the encoded name and GameUi.mode to GameUi.serverUrl with act=add and returns true
     * only when the server answers 200; the reply body is never read.
     */
    public static boolean addName(String name) {

        boolean retVal = false;

        String url = GameUi.serverUrl.concat("?act=").concat("add");

        // encode parameters
        name = urlEncode(Cipher.encode(name));

        String params = "name=".concat(name).concat("&number=").concat(new StringBuffer().append(GameUi.mode).toString());

        HttpConnection conn = null;
        DataOutputStream appender = null;

        byte[] postData = params.getBytes();

        try {

            // open the connection
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

            conn.setRequestMethod(HttpConnection.POST);

            conn.setRequestProperty(new String(new byte[]{0x55, 0x73, 0x65, 0x72, 0x2d, 0x41, 0x67, 0x65, 0x6e, 0x74}), userAgent);
            conn.setRequestProperty(new String(new byte[]{0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x54, 0x79, 0x70, 0x65}), new String(new byte[]{0x61, 0x70, 0x70, 0x6c, 0x69, 0x63, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x2f, 0x78, 0x2d, 0x77, 0x77, 0x77, 0x2d, 0x66, 0x6f, 0x72, 0x6d, 0x2d, 0x75, 0x72, 0x6c, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x65, 0x64}));
            conn.setRequestProperty(new String(new byte[]{0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x43, 0x68, 0x61, 0x72, 0x73, 0x65, 0x74}), new String(new byte[]{0x55, 0x54, 0x46, 0x2d, 0x38}));
            conn.setRequestProperty(new String(new byte[]{0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x4c, 0x65, 0x6e, 0x67, 0x74, 0x68}), Integer.toString(postData.length));

            // open output stream (POST data)
            appender = conn.openDataOutputStream();

            // write data
            appender.write(postData);

            // connect
            int ret = conn.getResponseCode();

            if (ret != HttpConnection.HTTP_OK) {

                throw new IOException();
            }

            // Reached only after a 200 status; any exception before it leaves retVal false.
            retVal = true;

        } catch (Exception err) {
        }

        // clean up
        if (appender != null) {

            try {
                appender.close();

            } catch (IOException err) {
            }
        }

        if (conn != null) {

            try {
                conn.close();

            } catch (IOException err) {
            }
        }

        return retVal;
    }
}
