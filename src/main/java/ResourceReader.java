import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A class for treating read byte arrays as a stream.
 *
 */
public final class ResourceReader {

    /**
     * The cached pic.dat.
     */
    public static ResourceReader picArchive;

    /**
     * The byte array that we read.
     */
    private byte[] data;

    /**
     * The position where to start in the stream.
     */
    private int start;

    /**
     * The current position in the stream.
     */
    private int pos;

    /**
     * The byte position where to end in the stream.
     */
    private int end;

    /**
     * Table 1 for expanding a compressed string:
     * the contents of w.dat.
     */
    private static byte[]  wordData;

    /**
     * Table 2 for expanding a compressed string:
     * the number of the first word of each length.
     */
    private static short[] firstWordNumber;

    /**
     * Table 3 for expanding a compressed string:
     * the offset within wordData of the first word of each length.
     */
    private static short[] firstWordOffset;

    /**
     * Read a section of pic.dat.
     *
     * @param p_index the index in pic.dat
     * @return a reader for that section
     */
    public static final ResourceReader fromPicIndex(byte p_index) {

        // Cache pic.dat on first use
        if (picArchive == null) {
            // The archive is read once and shared by every section reader.
            picArchive = new ResourceReader("pic.dat", false);
        }

        // Try to read the relevant section of pic.dat
        return new ResourceReader(picArchive, p_index);
    }

    /**
     * Get the data from pic.dat and turn it into an image.
     *
     * @param pIndex the location in pic.dat for it
     * @return the image
     */
    public static final Image loadPicImage(byte pIndex) {

        return fromPicIndex(pIndex).readImage();
    }

    /**
     * Open a resource.
     *
     * @param p_fileName the name of the resource
     * @return the stream of the resource
     */
    private static InputStream openResource(String p_fileName) throws Exception {
        Class ccl;
        InputStream is;

        ccl = SprungMIDP.instance.getClass();
        // Resource names are resolved from the jar root.
        if ((is = ccl.getResourceAsStream("/" + p_fileName)) == null) {
            throw new Exception("getResourceAsStream failed");
        }

        return is;
    }

    /**
     * Creates a stream, with all the data available
     * from the given resource.
     *
     * @param p_fileName the name of the resource
     * @param p_isImage unused
     */
    public ResourceReader(String p_fileName, boolean p_isImage) {

        byte[] bytes;

        // open
        try {
            InputStream is = openResource(p_fileName);

            // Copy the content in a byte array
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length);
            try {
                int n;
                // A read error ends the copy but keeps whatever bytes were read so far.
                while ((n = is.read(buffer)) >= 1) {
                   baos.write(buffer, 0, n);
                }
            } catch (Exception error) {
               // Small error
            }
            bytes = baos.toByteArray();

            is.close();
        } catch (Exception error) {
            // Use an empty stream when the resource can't be read
            bytes = new byte[0];
        }
        data  = bytes;
        start = 0;
        end   = data.length;

        // Asks for garbage collection so the copy buffers can be freed after a large resource.
        System.gc();

    }

    /**
     * Read the pointer from the source stream, but first save its own
     * position, and then reset it.
     *
     * @param p_source the source stream
     * @param p_index the pointer to be read
     */
    public ResourceReader(ResourceReader p_source, int p_index) {
        data = p_source.data;

        // Save the source stream's position
        int position = p_source.pos;

        // Determine where the section begins and ends
        p_source.seek(p_index << 1);
        // The offsets are masked to stay unsigned, so sections can reach up to 65535.
        start = p_source.start + (p_source.readShort() & 0xffff);
        end   = p_source.start + (p_source.readShort() & 0xffff);

        // Restore the position
        p_source.pos = position;
        pos          = start;
    }

    /**
     * @return the data that we haven't taken yet,
     *         as a ByteArrayInputStream
     */
    public final ByteArrayInputStream asStream() {
        return new ByteArrayInputStream(data, pos, end - pos);
    }

    /**
     * @return the data that we haven't taken yet,
     *         as an array of bytes
     */
    public final byte[] toByteArray() {

        // The whole array is returned without a copy only when this reader covers all of the data
        // from position 0, so writes go through to it.
        if (pos == 0 && end == data.length) {
            return data;
        }

        byte[] result = new byte[end - pos];
        System.arraycopy(data, pos, result, 0, end - pos);
        return result;
    }

    /**
     * Reposition the stream.
     *
     * @param p_to the new position, relative to the source stream
     */
    public final void seek(int p_to) {

        // Pos is always absolute;
        // so first correct p_to for the position where this
        // stream begins relative to the source stream!
        pos = start + p_to;

        // Limit the possible values to a range
        if (pos < start) {
            pos = start;
        }
        if (pos > end) {
            pos = end;
        }
    }

    /**
     * @return the position of the stream, relative to the source stream
     */
    public final int position() {
        return pos - start;
    }

    /**
     * Read a single byte from the stream.
     *
     * @return the next byte in the stream, or 0 at the end
     */
    public final byte readByte() {

        if (pos >= end) {
            // Past the end, reads return 0; this also ends strings and counts.
            return 0;
        } else {
            return data[pos++];
        }
    }

    /**
     * Write a single byte to the stream.
     *
     * @param p_byte the byte to write to the stream
     */
    public final void writeByte(int p_byte) {

        if (pos < end) {
            data[pos++] = (byte) p_byte;
        }
    }

    /**
     * Read a little-endian short from the stream.
     *
     * @return the next short in the stream
     */
    public final short readShort() {

        // The low byte is masked so its sign does not spread into the high byte.
        return (short) (readByte() & 0xff | (readByte() << 8));
    }

    /**
     * Read a big-endian short from the stream.
     *
     * @return the next short in the stream
     */
    public final short readShortBigEndian() {
        return (short) ((readByte() << 8) | (readByte() & 0xff));
    }

    /**
     * Read an image from the remaining data of the stream.
     *
     * @return an image with the remaining data from the stream
     */
    public final Image readImage() {

        return readImageLimited(end - pos);
    }

    /**
     * Read an image from the stream.
     *
     * @param p_length the maximum number of bytes to use
     * @return the image from the stream
     */
    public final Image readImageLimited(int p_length) {
        Image result;
        int length = end - pos;
        if (length > p_length) {
            length = p_length;
        }
        try {
            result = Image.createImage(data, pos, length);
        } catch (Exception error) {
            // Can't do much against this one..
            result = ScreenCanvas.createImageChecked(1, 1);
        }
        // The position moves on by the number of bytes offered, even when decoding fails.
        pos += length;
        return result;
    }

    /**
     * Inserts the 3 tables for expanding the strings
     * (see w.dat format)
     */
    public static final void initTextTables() {
        if (wordData != null)
            return;
        // The array is changed in place by buildWordTables and then kept as table 1.
        byte[] b = new ResourceReader("w.dat", false).toByteArray();
        buildWordTables(b);
        wordData = b;
    }

    /**
     * Build the tables 2 and 3 from the words in w.dat.
     *
     * From offset 252 on, the words are grouped by length,
     * each group ending with a 0 byte. A byte of value 1
     * repeats the byte at the same place in the previous word.
     */
    private static final void buildWordTables(byte[] p_words) {

        // Reserve memory for the translation tables 2 and 3
        firstWordNumber = new short[32];
        firstWordOffset = new short[32];

        // Offset of the current word in p_words
        short wordOffset = 252;

        // Number of the current word
        short wordNumber = 0;

        // Walk through the words of each length
        for (byte wordLength = 1; wordLength < 32; wordLength++) {
            // Words of length wordLength start at word number wordNumber and at offset wordOffset.
            firstWordNumber[wordLength] = wordNumber;
            firstWordOffset[wordLength] = wordOffset;
            while (true) {
                // A truncated file stops the scan, and wordOffset is stepped back so the ++ below leaves
                // it at the end.
                if (wordOffset >= p_words.length) {
                    wordOffset--;
                    break;
                }
                if (p_words[wordOffset] == 0) {
                    break;
                }

                wordNumber++;

                // Expand the repeated bytes of the current word
                for (int j = 0; j < wordLength; j++) {
                    if (p_words[wordOffset] == 1) {
                        // Copies the byte at the same place in the previous word of the same
                        // length.
                        p_words[wordOffset] = p_words[wordOffset - wordLength];
                    }
                    wordOffset++;
                }
            }
            // Steps over the 0 byte that ends the group.
            wordOffset++;
        }
    }

    /**
     * Read a null-terminated encoded string from the stream,
     * and convert it to a human-readable string
     * using the tables from w.dat.
     *
     * @return the text
     */
    public final String readText() {

        // Initialize the decoder tables (if necessary)
        initTextTables();

        StringBuffer sb = new StringBuffer(200);

        // Decode bytes as long as necessary
        byte firstByte;
        while ((firstByte = readByte()) != 0) {
            short wordNumber = 0;
            byte code;

            // Codes of 2 and above are looked up in table 1;
            // other codes are followed by their second byte
            if (firstByte >= 2) {
                // A one-byte code looks up its code and low byte in table 1 at firstByte - 2 and firstByte +
                // 124.
                wordNumber = wordData[firstByte + 124];
                code = wordData[firstByte - 2];
            } else {
                // Determine the code and read the next byte
                code = firstByte;
                wordNumber = readByte();
            }

            // Does the string consist of one character only?
            // Then place this character.
            if (code == 1) {
                sb.append((char) (wordNumber & 0xff));
                continue;
            }

            // Determine the word number and its flags
            int upper = 1;
            // The low 4 bits of code give the top bits of the 12-bit word number, e.g. code 0x23
            // with byte 0x10 gives word 0x310.
            wordNumber  = (short) (((code & 0xf) << 8) | (wordNumber & 0xff));
            int flags = ((code >> 4) & 7);
            // Shifting the constant by the flag bits decides, through bit 0 and bit 16, whether to
            // capitalize the first letter and whether a space follows.
            int capMask = 12067894 >> flags;
            
            // Determine the string length
            byte j = 1;
            // Finds the length group holding the word; group j covers numbers from firstWordNumber[j] up to
            // firstWordNumber[j+1].
            while (j < 31 && wordNumber >= firstWordNumber[j + 1]) {
                j++;
            }

            // m is the offset within the table here
            int m = firstWordOffset[j] + (wordNumber - firstWordNumber[j]) * j;

            // Copy the characters of the word
            while (j > 0) {

                // Determine the desired byte
                int c = wordData[m++] & 0xff;

                // Should we convert this character to upper case?
                if ((capMask & upper) != 0 && (c >= 97 && c <= 122 || c >= 224)) {
                    c -= 32;
                    // Moving upper to 256 stops any further capitals, as that bit is never checked
                    // in the mask.
                    upper = 256;
                }

                // Append the character
                sb.append((char) c);
                j--;
            }

            // A period at the end?
            if (flags == 6) {
                sb.append('.');
            }

            // A comma?
            if (flags == 7) {
                sb.append(',');
            }

            // A space at the end?
            if ((capMask & 0x10000) != 0) {
                sb.append(' ');
            }

        }

        return sb.toString();
    }

    /**
     * Create an image from the given source.
     *
     * @param p_path the path to the image
     * @param p_isImage unused
     * @return the image
     */
    public static final Image loadImage(String p_path, boolean p_isImage) {
        Image result;
        try {
            result = Image.createImage("/" + p_path);
        } catch (Exception e) {
            // Cant help it. 
            result = ScreenCanvas.createImageChecked(1, 1);
        }
        return result;
    }

    /**
     * Compute the checksum over the color data starting at
     * offset 41, and store it right after that data.
     *
     * @param data the image data
     */
    public static final void fixChecksum(byte[] data) {
        // The color data runs from offset 41 for a big-endian length held in bytes 35 and 36; the
        // 4-byte checksum is written right after it.
        final int p = 41 + ((data[35] & 0xff) << 8) + (data[36] & 0xff);
        int v = 0x4BA88955;
        for (int x = 41; x < p; x++) {
            byte bit = data[x];
            // Each step handles one bit of the byte, lowest first, eight times per byte.
            v = (v >> 1 | 0x80000000) ^ (((v ^ bit) & 1) != 0 ? 0 : 0xEDB88320);
            bit >>= 1;
            v = (v >> 1 | 0x80000000) ^ (((v ^ bit) & 1) != 0 ? 0 : 0xEDB88320);
            bit >>= 1;
            v = (v >> 1 | 0x80000000) ^ (((v ^ bit) & 1) != 0 ? 0 : 0xEDB88320);
            bit >>= 1;
            v = (v >> 1 | 0x80000000) ^ (((v ^ bit) & 1) != 0 ? 0 : 0xEDB88320);
            bit >>= 1;
            v = (v >> 1 | 0x80000000) ^ (((v ^ bit) & 1) != 0 ? 0 : 0xEDB88320);
            bit >>= 1;
            v = (v >> 1 | 0x80000000) ^ (((v ^ bit) & 1) != 0 ? 0 : 0xEDB88320);
            bit >>= 1;
            v = (v >> 1 | 0x80000000) ^ (((v ^ bit) & 1) != 0 ? 0 : 0xEDB88320);
            bit >>= 1;
            v = (v >> 1 | 0x80000000) ^ (((v ^ bit) & 1) != 0 ? 0 : 0xEDB88320);
        }

        int offset = p;

        // The checksum is stored big-endian.
        data[offset++] = (byte) (v >> 24);
        data[offset++] = (byte) (v >> 16);
        data[offset++] = (byte) (v >> 8);
        data[offset]   = (byte) v;
    }

    public static final void adjustColors(byte[] p_image, int p_rPercent, int p_gPercent, int p_bPercent, int p_rOffset, int p_gOffset, int p_bOffset) {

        int p = 41 + ((p_image[35] & 0xff) << 8) + (p_image[36] & 0xff);
        // Steps 3 bytes per color, so the length must be a multiple of 3.
        for (int x = 41; x < p;) {
            // Fetch the original color components,
            // apply the percentages and set back the new values
            int r = (p_image[x]   & 0xff) * p_rPercent / 100 + p_rOffset;
            if (r > 255) {
                r = 255;
            }
            p_image[x++] = (byte) r;
            int g = (p_image[x]   & 0xff) * p_gPercent / 100 + p_gOffset;
            if (g > 255) {
                g = 255;
            }
            p_image[x++] = (byte) g;
            int b = (p_image[x]   & 0xff) * p_bPercent / 100 + p_bOffset;
            if (b > 255) {
                b = 255;
            }
            p_image[x++] = (byte) b;
        }

        fixChecksum(p_image);
    }

    public static final byte[] toGrayscale(byte[] p_image) {

        int p = 41 + ((p_image[35] & 0xff) << 8) + (p_image[36] & 0xff);
        for (int x = 41; x < p;) {
          // Weighted sum of the color components
          int v = ((p_image[x] & 0xff) >> 2) + ((p_image[x+1] & 0xff) >> 1) + ((p_image[x+2] & 0xff) >> 2);
          p_image[x++] = (byte) v;
          p_image[x++] = (byte) v;
          p_image[x++] = (byte) v;
        }

        fixChecksum(p_image);
        return p_image;
    }

    public static final void swapChannels(byte[] p_image, boolean p_r, boolean p_g, boolean p_b) {

        // Blue alone as the brightest channel also sets green to the average of the largest and
        // smallest values.
        boolean doMix = (!p_r && !p_g && p_b);
        int p = 41 + ((p_image[35] & 0xff) << 8) + (p_image[36] & 0xff);
        for (int x = 41; x < p;) {

           // fetch the three current color values
           int r = (p_image[x] & 0xff);
           int g = (p_image[x+1] & 0xff);
           int b = (p_image[x+2] & 0xff);

           // Sort them in descending order
           int theBigOne = r;
           if (theBigOne < g) {
              // Input = RGB
              int a = theBigOne;
              theBigOne = g;
              g        = a;
           }

           if (theBigOne < b) {
              int a = theBigOne;
              theBigOne = b;
              b = a;
           }
           if (g < b) {
              int a = g;
              g = b;
              b = a;
           }


          // Chosen channels get the largest value and the others the smallest; the middle value is
          // dropped.
          p_image[x++] = (byte) (p_r ? theBigOne : b);
          p_image[x++] = (byte) (p_g ? theBigOne : b);
          p_image[x++] = (byte) (p_b ? theBigOne : b);
          if (doMix) {
              p_image[x-2] = (byte) ((theBigOne + b) >> 1);
          }
        }

        fixChecksum(p_image);
    }

    /**
     * Load the image from the given source and transform it according to the given
     * tint.
     *
     * @param p_fileName the source
     * @param p_isImage passed on to the reader
     * @param p_tint the tint to apply, optionally followed by an offset color
     * @param p_gray if to make a gray image first.
     * @return the image; p_tint[0] holds its first color after this
     */
    public static final Image loadTintedImage(String p_fileName, boolean p_isImage, int[] p_tint, boolean p_gray) {

        // Fetch the image data from the given source
        ResourceReader sourceReader = new ResourceReader(p_fileName, p_isImage);

        // Fetch all the data and change it if necessary
        byte[] data = sourceReader.toByteArray();
        int tint = p_tint[0];
        int offsetColor = (p_tint.length == 2) ? p_tint[1] : 0;
        if (p_gray) {
            data = toGrayscale(data);
        }
        // 0x646464 with no offset means 100% for each part, so the image is left unchanged.
        if (!((tint == 0x646464) && (offsetColor == 0))) {

            // Apply the tint
            adjustColors(data, (tint >> 16) & 0xff, (tint >> 8) & 0xff, tint & 0xff, (offsetColor >> 16) & 0xff, (offsetColor >> 8) & 0xff, offsetColor & 0xff);
        }
        // Gives the caller the first color of the changed data; the image has at least 3 color
        // bytes.
        p_tint[0] = ((data[41] & 0xff) << 16) | ((data[42] & 0xff) << 8) | (data[43] & 0xff);

        // Return the image created from the data
        return sourceReader.readImage();
    }

    /**
     * Return the next line that is not blank and does not start
     * with a # character, as an array of bytes,
     * without the trailing linefeed.
     *
     * @param p_linefeedAllowed  when true, a blank line
     *                           ends the reading with null
     * @return  the next line (without linefeed)
     *          null when there is no next line
     */
    public final byte[] readLine(boolean p_linefeedAllowed ) {

        byte[] result;

        // Continue in a loop
        while ((result = readRawLine()) != null && result.length != 0) {

            // Handle the result:
            // first determine where the actual text begins
            int length = result.length;
            // Byte 10 is the linefeed; a carriage return before it is kept in the line.
            if (result[length - 1] == 10) {
                length--;
            }
            int i = 0;
            while (i < length && ResourceReader.isBlank(result[i])) {
                i++;
            }

            // Look for the next line when there is no text
            if (i >= length) {
                // With p_linefeedAllowed, a blank line ends the block and returns null.
                if (p_linefeedAllowed) {
                    return null;
                }
                continue;
            }

            // When the line starts with a # character,
            // skip it and read the next one
            if (result[i] == '#') {
                continue;
            }

            // Copy the array now to guarantee
            // it exactly fits the result
            byte[] shortened = new byte[length];
            System.arraycopy(result, 0, shortened, 0, shortened.length);
            return shortened;

        }

        return null;
    }

    /**
     * Return the next line, as an array of bytes.
     * It contains the whole line including a trailing linefeed
     * (if there is any) and trailing spaces.
     *
     * @return  the next line as an array of bytes
     *          null when there is no next line
     */
    public final byte[] readRawLine() {

        int start = pos;
        byte s;
        // Stops after the linefeed has been read or at the end, so the linefeed is part of the
        // line.
        for (s = '\0'; s != '\n' && pos < end; s = readByte()) {
        }

        if (pos > start) {

            byte[] result = new byte[pos - start];
            System.arraycopy(data, start, result, 0, result.length);
            return result;

        } else {

            return null;
        }
    }

    /**
     * Check if this byte is blank.
     *
     * Returns true for a space or a TAB:
     * line processing must skip those characters.
     *
     * @param p_char the character code
     * @return true  when the character is blank
     *         false in all other cases.
     */
    public static final boolean isBlank(byte p_char) {
        return (p_char == 32) || (p_char == 9);
    }

}
