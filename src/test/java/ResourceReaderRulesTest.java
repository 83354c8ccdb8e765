/*
 * Checks ResourceReader on bytes planted straight into its private data and end fields, so only
 * one check needs a real resource. Sections are cut from an archive by a little-endian offset
 * table and read 0 past their end. readText mixes literal characters with dictionary words, using
 * word tables rebuilt for the test and put back afterwards. readLine skips blank and comment
 * lines. The palette edits change the PLTE bytes of a small PNG and must leave a matching CRC in
 * its last four bytes.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** ResourceReader: archive sections, readText, readLine, and the palette edits with their checksum. */
public class ResourceReaderRulesTest {
    /**
     * Runs once, before any test in the class: starts the game and waits for job 15.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        MenuJobsTest.at(15);
    }

    /** A reader over these bytes, as if they were a resource. */
    static ResourceReader reader(byte[] b) throws Exception {
        // A name with no resource gives an empty reader, as the toByteArray check shows. Its data
        // is then replaced, and end is set to the array length so every byte can be read.
        ResourceReader r = new ResourceReader("no such file", false);
        for (String f : new String[] {"data", "end"}) {
            Field field = ResourceReader.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(r, f.equals("data") ? b : (Object) b.length);
        }
        return r;
    }

    @Test
    public void sectionsAreFencePostedAndReadZeroPastTheirEnd() throws Exception {
        // offsets 6, 8, 11: section 0 = 2 bytes, section 1 = 3 bytes
        ResourceReader archive = reader(new byte[] {6, 0, 8, 0, 11, 0, 0x34, 0x12, 7, 8, 9});
        // Section i runs from the offset in bytes 2i..2i+1 to the offset in bytes 2i+2..2i+3.
        // Section 0 is therefore bytes 6..7, and readShort reads 0x34 then 0x12 little-endian as
        // 0x1234.
        ResourceReader s0 = new ResourceReader(archive, 0);
        assertEquals(0x1234, s0.readShort());
        // The section holds only two bytes, so this read is past its end and yields 0.
        assertEquals(0, s0.readByte());
        ResourceReader s1 = new ResourceReader(archive, 1);
        s1.seek(1);
        assertEquals(1, s1.position());
        // toByteArray gives the bytes from the current position to the section end: archive bytes
        // 9..10 after seek(1).
        assertArrayEquals(new byte[] {8, 9}, s1.toByteArray());
        // A negative seek ends on the section's first byte, which is 7.
        s1.seek(-5);
        assertEquals(7, s1.readByte());
        assertEquals(0, archive.position());
        assertEquals(0, new ResourceReader("no such file", false).toByteArray().length);
        byte[] cards = Files.readAllBytes(Paths.get("src/main/resources/cards.dat"));
        // In the real cards.dat, section 2's offsets sit in bytes 4..5 and 6..7, and the section's
        // length must be their difference.
        int from = cards[4] & 0xFF | (cards[5] & 0xFF) << 8, to = cards[6] & 0xFF | (cards[7] & 0xFF) << 8;
        assertEquals(to - from, new ResourceReader(new ResourceReader("cards.dat", true), 2).toByteArray().length);
    }

    @Test
    public void readTextExpandsLiteralsAndWordsWithTheirFlags() throws Exception {
        // Each literal is a 1 followed by the character. The 0 ends the text, so the trailing 1,
        // 'x' is never read.
        assertEquals("Hi", reader(new byte[] {1, 'H', 1, 'i', 0, 1, 'x'}).readText());
        Field[] tables = new Field[3];
        Object[] saved = new Object[3];
        for (int i = 0; i < 3; i++) {
            tables[i] = ResourceReader.class.getDeclaredField(new String[] {"wordData", "firstWordNumber", "firstWordOffset"}[i]);
            tables[i].setAccessible(true);
            // The static word tables are saved here and restored in the finally block, so other
            // tests keep the game's own dictionary.
            saved[i] = tables[i].get(null);
        }
        try {
            // words: length 1 "a"; length 3 "cat", "cot" (the 1 repeats the 'c' and the 't' of "cat")
            byte[] w = new byte[300];
            byte[] words = {'a', 0, 0, 'c', 'a', 't', 1, 'o', 1, 0};
            System.arraycopy(words, 0, w, 252, words.length);
            w[0] = 0x30;     // one-byte code 2: flags 3 (space after), word 0x0 | low
            w[126] = 2;      // ... low byte 2: word 2 = "cot"
            tables[0].set(null, null);
            Method english = ResourceReader.class.getDeclaredMethod("buildWordTables", byte[].class);
            english.setAccessible(true);
            // The private buildWordTables fills firstWordNumber and firstWordOffset from w;
            // wordData is set to w only afterwards.
            english.invoke(null, (Object) w);
            tables[0].set(null, w);
            // flags in bits 4-6: 4 capital + space, 5 capitals + space, 7 comma, 6 period; then code 2 from the table
            byte[] text = {(byte) 0xC0, 1, (byte) 0xD0, 2, (byte) 0xF0, 0, (byte) 0xE0, 1, 2, 0};
            // Trace: 0xC0 1 gives "Cat ", 0xD0 2 gives "COT ", and 0xF0 0 gives "a, ". Then 0xE0 1
            // gives "cat." with no space, so table code 2 follows at once as "cot ".
            assertEquals("Cat COT a, cat.cot ", reader(text).readText());
        } finally {
            for (int i = 0; i < 3; i++) tables[i].set(null, saved[i]);
        }
    }

    @Test
    public void readLineSkipsBlankAndCommentLines() throws Exception {
        ResourceReader r = reader("\n  \n# note\n  M 1\r\nP\n\n  \nQ".getBytes("ISO-8859-1"));
        // Blank, space-only and '#' lines are skipped. The kept line keeps its leading spaces and
        // its '\r'.
        assertEquals("  M 1\r", new String(r.readLine(false), "ISO-8859-1"));
        assertEquals("P", new String(r.readLine(true)));
        // With true, the empty line after "P" ends the read with null instead of being skipped.
        assertNull(r.readLine(true));
        assertEquals("Q", new String(r.readLine(false)));
        assertNull(r.readLine(false));
    }

    /** A PNG head with a 2-colour PLTE chunk at offset 33, as the palette edits expect. */
    static byte[] png(int... rgb) {
        // The layout is 41 header bytes, then the palette from byte 41, then 4 CRC bytes. Byte 36
        // is the low byte of the chunk length, and bytes 37..40 hold the chunk type.
        byte[] b = new byte[41 + rgb.length + 4];
        b[36] = (byte) rgb.length;
        System.arraycopy("PLTE".getBytes(), 0, b, 37, 4);
        for (int i = 0; i < rgb.length; i++) b[41 + i] = (byte) rgb[i];
        return b;
    }

    static long crc(byte[] b) {
        CRC32 c = new CRC32();
        // The PNG CRC covers the chunk type and data: from byte 37, 4 plus the palette length in
        // bytes.
        c.update(b, 37, b.length - 41);
        return c.getValue();
    }

    static long stored(byte[] b) {
        int p = b.length - 4;
        // Reads the last four bytes big-endian. The first byte is widened to long, so a set top
        // bit does not make the result negative.
        return (b[p] & 0xFFL) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | b[p + 3] & 0xFF;
    }

    @Test
    public void paletteEditsRewriteTheColoursAndThePngChecksum() {
        byte[] b = png(200, 100, 40, 10, 250, 0);
        // The arguments are three percentages, then three offsets, one per channel. Red:
        // 200*50/100+10 = 110. Green: 250*100/100+0 = 250. Blue: 40*200/100+20 = 100.
        ResourceReader.adjustColors(b, 50, 100, 200, 10, 0, 20);
        assertArrayEquals(new byte[] {110, 100, 100, 15, (byte) 250, 20}, java.util.Arrays.copyOfRange(b, 41, 47));
        // The stored CRC must equal one computed afresh, so the edit rewrote the checksum.
        assertEquals(crc(b), stored(b));
        b = ResourceReader.toGrayscale(png(200, 100, 40, 0, 0, 255));
        // Grey is (R + 2G + B) / 4, truncated: (200+200+40)/4 = 110 and (0+0+255)/4 = 63.
        assertArrayEquals(new byte[] {110, 110, 110, 63, 63, 63}, java.util.Arrays.copyOfRange(b, 41, 47));
        assertEquals(crc(b), stored(b));
        b = png(200, 100, 40, 0, 0, 255);
        ResourceReader.swapChannels(b, true, false, false);
        assertArrayEquals(new byte[] {(byte) 200, 40, 40, (byte) 255, 0, 0}, java.util.Arrays.copyOfRange(b, 41, 47));
        b = png(200, 100, 40);
        ResourceReader.swapChannels(b, false, false, true);
        assertArrayEquals(new byte[] {40, 120, (byte) 200}, java.util.Arrays.copyOfRange(b, 41, 44));
        assertEquals(crc(b), stored(b));
    }
}
