import java.io.DataInputStream;
import java.io.InputStream;

public class IndexedImage {

    private int spare, remainder;
    private short[] pixels = null;

    public short posX = 0, posY = 0;
    public short width, rows;
    public int columns, offset;
    public int visible = 1;
    public int manipulation = 0;
    public boolean transparent = true;
    public int frame;
    public int transparentIndex;
    public int frameMode = 1;

    private static byte shortBuf[] = new byte[2];
    private static byte byteBuf[] = new byte[1];

    public static boolean flag = false;

    /*
    IndexedImages load palette-indexed image files into 16-bit pixels.
    
    -each pixel is stored as 4444: a 4-bit alpha plus 12 bits for color.
    The file indices come in 2-, 4- or 16-color modes.
    
    -a pixel's alpha of zero marks it as transparent. The alpha of all
    other pixels can be set to match the alpha setting of the image.
     */
    public IndexedImage(InputStream inputStream) {
        // Layout: mode byte, color count, two-byte palette entries, width, height, two-byte scan
        // length, transparent index, two-byte data size, packed indices. Two-byte fields are low
        // byte first.
        try {
            DataInputStream dataStream = new DataInputStream(inputStream);
            byte bitMode = (byte) inputStream.read();
            byte numColors = (byte) inputStream.read();

            //read the palette
            short[] palette = new short[numColors];

            for (int i = 0; i < numColors; ++i) {
                dataStream.readFully(shortBuf);
                palette[i] = readShort();
            }

            //read in the width
            width = (short) inputStream.read();

            //read in the height
            rows = (short) inputStream.read();

            //read in the scan length of a row, in pixels
            dataStream.readFully(shortBuf);
            columns = readUnsignedShort();

            //read in the transparent index
            transparentIndex = inputStream.read();

            //read the size of the pixel data, in bytes
            dataStream.readFully(shortBuf);
            int pixelBytes = readUnsignedShort();

            //read in the pixel data, in bytes
            byte[] indices = new byte[pixelBytes];
            dataStream.readFully(indices);

            // Each row gets an equal share of the data: 80 bytes over 10 rows is 8 per row.
            int bytesPerRow = pixelBytes / rows;

            //build the pixel data
            pixels = new short[columns * rows];

            remainder = rows / 8;
            remainder *= 8;
            remainder = rows - remainder;

            int index;
            for (int y = 0; y < rows; ++y) {
                //2-color mode
                if (bitMode == 2) {
                    // Eight pixels per byte, high bit first: 0xA0 gives 1,0,1,0,0,0,0,0. Columns
                    // past a multiple of 8 stay 0, which is transparent.
                    for (int x = 0; x < (columns >> 3); ++x) {
                        index = indices[y * bytesPerRow + x] & 0xFF;

                        for (int t = 0; t < 8; ++t) {
                            pixels[(y * columns) + (x << 3) + t] = palette[(index >> (7 - t)) & 1];
                        }
                    }
                } //4-color mode
                else if (bitMode == 4) {
                    // Two bits per pixel, highest pair first.
                    for (int x = 0; x < (columns >> 2); ++x) {
                        index = indices[y * bytesPerRow + x] & 0xFF;

                        for (int t = 0; t < 4; ++t) {
                            pixels[(y * columns) + (x << 2) + t] = palette[(index >> (6 - (t << 1))) & 3];
                        }
                    }
                } //16 color mode
                else if (bitMode == 16) {
                    // High nibble first: 0x3A gives indices 3 then 10.
                    for (int x = 0; x < (columns >> 1); ++x) {
                        index = indices[y * bytesPerRow + x] & 0xFF;

                        for (int t = 0; t < 2; ++t) {
                            pixels[(y * columns) + (x << 1) + t] = palette[(index >> (4 - (t << 2))) & 15];
                        }
                    }
                }
            }

            //don't need anything anymore - free up the memory
            inputStream = null;
            indices = null;

        } catch (Exception e) {
        }

        offset = 0;
        frameMode = 1;
        setFrame(0);
        visible = 1;
        //make sure the gc is running at this point
        System.gc();
    }

    //for images that have more than one frame
    public void setFrame(int number) {
        frame = number;

        //frame mode 0: each frame is a full width x rows block
        if (frameMode == 0) {
            // Stacked frames: width 8, rows 10, frame 2 gives offset 160.
            offset = width * rows * frame;
        } //frame mode 1: frames laid side by side within the rows
        else {
            // Side-by-side frames need columns to span them all: width 8, frame 3 gives offset
            // 24.
            offset = width * frame;
        }
    }

    public void setPosition(short x, short y) {
        posX = x;
        posY = y;
    }

    public void draw() {
        if (visible != 0) {
            SnatchCanvas.directGraphics.drawPixels(pixels, transparent, offset, columns, posX, posY,
                    width, rows, manipulation, 4444);
        }
    }

    /**
     * Low byte first; a negative first byte is mapped to 128..255. Bytes 0xF0, 0x0F give 0x0FF0.
     */
    private short readShort() {
        short tmp;
        if (shortBuf[0] < 0) {
            tmp = (short) ((shortBuf[0] & 127) + 128);
        } else {
            tmp = shortBuf[0];
        }

        return (short) (tmp | (shortBuf[1] << 8));
    }

    /**
     * Same byte order, kept in 0..65535: bytes 0x34, 0x12 give 4660.
     */
    private int readUnsignedShort() {
        int tmp;
        if (shortBuf[0] < 0) {
            tmp = (shortBuf[0] & 127) + 128;
        } else {
            tmp = shortBuf[0];
        }

        if (shortBuf[1] < 0) {
            tmp |= (shortBuf[1] & 255) << 8;
        } else {
            tmp |= (shortBuf[1] << 8);
        }

        return tmp;
    }

    public void setAlpha(byte newAlpha) {
        //force the image alpha into comparable range
        if (newAlpha < 1) {
            // The floor of 1 keeps adjusted pixels from turning transparent.
            newAlpha = 1;
        }
        if (newAlpha > 15) {
            newAlpha = 15;
        }

        //cycle through each pixel, check alpha, adjust
        for (int i = 0; i < (columns * rows); i++) {
            //check if the pixel is entirely transparent. if yes, no alpha adj.
            if ((byte) (pixels[i] >> 12) != 0) {
                // Alpha-0 pixels are skipped, so they stay transparent; alpha 8 turns 0xF123 into
                // 0x8123.
                pixels[i] &= 0xFFF;
                pixels[i] |= ((newAlpha << 12) & 0xFFFF);
            }
        }
    }

}
