/*
 * Checks Cipher's UTF-8 codec against Java's own charsets, and its XOR byte step; utf8 builds the
 * one-byte-per-char form that encode should produce and decode should read back.
 */
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CipherTest {

    /** The bytes of text in UTF-8, one per char, as a MIDP String made from bytes holds them. */
    private static String utf8(String text) {
        // Reading UTF-8 bytes as ISO-8859-1 gives one char per byte with the same value, so ü
        // becomes the two chars 0xC3 0xBC.
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void textRoundTripsThroughUtf8WithNonAsciiLetters() {
        String text = "Grüße, Ålesund, Привет, 日本, \uD83D\uDE00";
        assertEquals(utf8(text), Cipher.encode(text));
        assertEquals(text, Cipher.decode(utf8(text)));
        assertEquals(text, Cipher.decode(utf8(text), 2));
    }

    @Test
    public void bytesThatAreNotUtf8AreKeptAsTheyAre() {
        assertEquals("plain ASCII", Cipher.decode("plain ASCII"));
        // é is 0xE9, a three-byte lead, but a space follows it, so the é is kept; the final Ã
        // (0xC3) has no byte after it and is kept too.
        assertEquals("caf\u00e9 \u00c3", Cipher.decode("caf\u00e9 \u00c3"));
    }

    @Test
    public void resourceByteStepIsXorKeepingTheLowByte() {
        assertEquals(0x5A, Cipher.finish(Cipher.mix(0xFF, 0xA5)));
        // (byte) 0x99 is -103, which is sign-extended to 0xFFFFFF99; XOR with 0x55 gives
        // 0xFFFFFFCC, and finish keeps 0xCC.
        assertEquals(0xCC, Cipher.finish(Cipher.mix((byte) 0x99, 0x55)));
    }
}
