/*
 * Keeps a 152×128 buffer of 4-4-4 colour shorts holding a ring of 19×16 cells of 8×8 pixels over a
 * tile map, and scrolls it one pixel at a time by redrawing only cells that come into view.
 * loadWalls unpacks a wall tile set into tileAtlas and drops its palettes; loadMap then reads the
 * map's tile set, palettes and cell words, so drawCell can decode a cell and let colour 240 show
 * the atlas through. initView fills the ring, after which the four scroll methods spread each new
 * edge column or row over the eight pixel steps of a tile move and update the band fields
 * drawStrips uses to show the ring unwrapped. fill, drawPattern, blitTile and dimPixels instead
 * paint the top-left 128×128 area that drawRow shows.
 */
import java.io.DataInputStream;

public class TileMap {
	final int viewWidth = 128;
	final int viewHeight = 104;
	final int tileAreaWidth = 144;
	final int clipHeight = 120;
	final int stripLength = 152;
	final int bufferWidth = 128;
	final int tileSize = 16;
	final int tileCount = 13;
	final int tilesPerRow = 18;
	final int tilesPerColumn = 15;
	final int cellCount = 19;
	final int blockSize = 16;
	final int frameHeight = 96;
	final int rowsLimit = 29;
	final int paletteSize = 768;
	final int hudHeight = 232;
	short cellValue;
	int rowCursor;
	int cellCursor;
	int scratchIndex = 0;
	int tileStride;
	/**
	 * Wall pixels from loadWalls: 8 rows of tileStride shorts, tile t starting at column t * 8;
	 * drawCell and blitTile read it, so 8 rows of tileStride must fit in 512.
	 */
	public short tileAtlas[] = new short[512];
	/**
	 * Scroll position in pixels; initView sets it to tile position × 8, and the scroll methods
	 * stop at -4 and 632 horizontally, 1 and 128 vertically.
	 */
	public int pixelX;
	public int pixelY;
	public int tileX;
	public int tileY;
	/**
	 * Progress in cells of the edge row being drawn: stepX for the row above the view (map row
	 * tileY - 1), stepY for the row below it (tileY + 15).
	 */
	public int stepX;
	public int stepY;
	/**
	 * Pixels moved within the current vertical tile move, negative going up; at -8 or 8 the move
	 * commits and it returns to 0.
	 */
	public int phaseY;
	/**
	 * Progress in cells of the edge column being drawn: startCol for map column tileX - 1,
	 * startRow for tileX + 18.
	 */
	public int startCol;
	public int startRow;
	/**
	 * Pixels moved within the current horizontal tile move, negative going left, committed at -8
	 * or 8 like phaseY.
	 */
	public int phase;
	int bandY;
	int bandYB;
	int bandXA;
	int bandXB;
	public int mapPixelWidth;
	public int mapPixelHeight;
	private int bufferStride;
	private int viewOffsetX;
	private int viewOffsetY;
	private int bandHeight;
	private int bandHeightB;
	private int bandOffsetA;
	private int wrapPixelX;
	private int bandWidthA;
	private int bandWidthB;
	public int enabled = 1;
	public int pending = 0;
	byte tileHeight;
	byte tileWidth;
	int bytesPerRow;
	int pixelIndex;
	byte paletteBits;
	short lastIndex;
	/**
	 * anchorRow (0-15) is the spare buffer row receiving the map row about to enter vertically;
	 * anchorCol (0-18) is the spare buffer column for the entering column.
	 */
	int anchorRow;
	int anchorCol;
	/**
	 * rowWrap (0-18) is the buffer column holding map column tileX and colWrap (0-15) the buffer
	 * row holding map row tileY; edge cells go at (index + wrap) mod 19 or mod 16.
	 */
	int rowWrap;
	int colWrap;
	public int mapRows;
	public int mapCols;
	/**
	 * Cell position relative to tileX and tileY that drawCell reads, with pixelIndex as its
	 * destination; -1, 15 and 18 select cells just outside the 18×15 view.
	 */
	public byte slotIndex;
	public byte slotRow;
	public int dataCount;
	private short paletteTable[][] = null;
	/**
	 * 16 bytes per tile when paletteBits is 4, else 32, so up to 300 tiles at the larger size,
	 * matching the one palette byte per tile in cellPalette.
	 */
	private byte tileData[] = new byte[9600];
	private byte cellPalette[] = new byte[300];
	/**
	 * 19456 = 152 × 128: 19 columns by 16 rows of 8×8 cells, row stride 152.
	 */
	public short pixels[] = new short[19456];
	/**
	 * Two bytes per cell: byte 0 is the low 8 bits of the tile number; byte 1 holds tile bit 8,
	 * orientation in bits 1-3 and shade in bits 4-7.
	 */
	private byte mapData[] = new byte[6014];
	private byte header[] = null;
	private byte tmpBuf[] = null;
	int clipLeft;
	int clipRight;
	int clipTop;
	int clipBottom;
	/**
	 * For levels 3 and 4, row levelNo - 3 gives clipLeft, clipRight, clipTop and clipBottom in
	 * cells.
	 */
	int regionTable[][] = {
		{
			54, 62, 17, 19
		},
		{
			86, 93, 17, 19
		}
	};

	/**
	 * Reads mapName.tbg (tile set) and mapName plus levelNo .map (cells), then adds each cell's
	 * shade; an exception is swallowed, leaving what was read so far, yet the stride, sizes and
	 * positions after the catch are still set.
	 */
	public void loadMap(String mapName, int levelNo)
	{
		releaseBuffers();
		try
		{
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream(mapName + ".tbg"));
			// Header: entries per palette, palette count, 16-bit tile total, tile width and height
			// bytes, 16-bit column and row counts, each 16-bit field pulled into header first.
			paletteBits = (byte)input.read();
			int paletteCount = input.read();
			input.readFully(header);
			int tileTotal = readInt();
			tileWidth = (byte)input.read();
			tileHeight = (byte)input.read();
			input.readFully(header);
			mapCols = readInt();
			input.readFully(header);
			mapRows = readInt();
			paletteTable = new short[paletteCount][paletteBits];
			for(int palette = 0; palette < paletteCount; palette++)
			{
				for(int entry = 0; entry < paletteBits; entry++)
				{
					input.readFully(header);
					paletteTable[palette][entry] = readShort();
				}

			}

			System.gc();
			// An entry count of 4 means 2 bits per pixel (16 bytes per tile, shift 4), anything
			// else 4 bits (32 bytes, shift 5); e.g. 100 tiles take 1600 or 3200 bytes.
			input.readFully(tileData, 0, tileTotal << (paletteBits != 4 ? 5 : 4));
			input.readFully(cellPalette, 0, tileTotal);
			input.close();
			System.gc();
			DataInputStream mapInput = new DataInputStream(getClass().getResourceAsStream(mapName + levelNo + ".map"));
			// Cells load after the first mapCols cells, leaving map row 0 zero; (mapCols * mapRows
			// + mapCols) * 2 must fit in 6014 bytes or readFully throws and the shading is
			// skipped.
			mapInput.readFully(mapData, mapCols << 1, (mapCols * mapRows) << 1);
			// Lower levels keep the constructor's clip box.
			if(levelNo > 2)
			{
				clipLeft = regionTable[levelNo - 3][0];
				clipRight = regionTable[levelNo - 3][1];
				clipTop = regionTable[levelNo - 3][2];
				clipBottom = regionTable[levelNo - 3][3];
			}
			// store a per-cell shade level in the high nibble of each cell's second byte
			for(int row = 0; row < mapRows; row++)
			{
				for(int col = 0; col < mapCols; col++)
				{
					int offset = (row * mapCols + col) << 1;
					int shade = 0;
					// Level 1: column parity plus 2 per band of 7 rows, e.g. col 3, row 8 gives 1
					// + 2 * 1 = 3; level 2 adds one step per band of 7 rows.
					if(levelNo == 1)
						shade = (col & 1) + 2 * (((row - 1) / 7));
					else if(levelNo == 2)
						shade += (row - 1) / 7;
					else if(levelNo == 3)
					{
						// Repeats every 3 rows and columns with even values; row 0, col 2 gives 4
						// + 4 = 8, folded to 2, so results stay 0-4.
						shade = 4 - (2 * (row % 3)) + 2 * (col % 3);
						if(shade > 4)
							shade -= 6;
					} else
					if(levelNo == 4)
						if(Level.randomInt(50) > 40)
						{
							shade += 2;
							if(Level.randomInt(50) > 40)
							{
								shade += 2;
								if(Level.randomInt(50) > 40)
									shade += 2;
							}
						}
					// Cells within two of the clip box get one extra step, the same range
					// dimBorder lowers.
					if(levelNo > 2 && col >= clipLeft - 2 && col <= clipRight + 2 && row >= clipTop - 2 && row <= clipBottom + 2)
						shade++;
					// OR keeps tile bit and orientation in the low nibble; the shade must fit 4
					// bits.
					mapData[offset + 1] |= shade << 4;
				}

			}

			mapInput.close();
			System.gc();
			lastIndex = -1;
		}
		catch(Exception ex) { }
		// bytesPerRow selects drawCell's 2-bit or 4-bit decoding to match tileData.
		bufferStride = 152;
		bytesPerRow = paletteBits != 4 ? 4 : 2;
		mapPixelWidth = mapCols * tileWidth;
		mapPixelHeight = mapRows * tileHeight;
		pixelX = 0;
		pixelY = 0;
		tileX = 0;
		tileY = 0;
		System.gc();
	}

	/**
	 * Draws the map from (startTileX, startTileY) into the ring and resets all scroll state; needs
	 * loadMap first for bufferStride, bytesPerRow and tile data.
	 */
	public void initView(int startTileX, int startTileY, int extraRows)
	{
		anchorRow = 103;
		slotIndex = 0;
		bandY = -8;
		bandYB = -8;
		bandXA = -8;
		bandXB = -8;
		stepX = 0;
		stepY = 0;
		phaseY = 0;
		tileX = startTileX;
		tileY = startTileY;
		startCol = 0;
		startRow = 0;
		phase = 0;
		// With extraRows 0 this fills buffer rows 0-14 and columns 0-17, leaving row 15 and column
		// 18 as the spare edges anchorRow and anchorCol name below; cells past the map are
		// skipped.
		for(int row = 0; row < 15 + extraRows; row++)
		{
			if(startTileY + row >= mapRows + 1 + extraRows)
				continue;
			slotRow = (byte)(row + extraRows);
			for(int col = 0; col < 18; col++)
			{
				if(startTileX + col >= mapCols)
					continue;
				// With 8-pixel tiles, row 2, col 5 starts at 2 * 8 * 152 + 5 * 8 = 2472.
				pixelIndex = row * tileHeight * bufferStride + col * tileWidth;
				slotIndex = (byte)col;
				drawCell();
			}

		}

		anchorRow = 15;
		anchorCol = 18;
		rowWrap = 0;
		colWrap = 0;
		viewOffsetX = 0;
		bandHeight = 128;
		bandHeightB = 0;
		// 152 * 8 * 16 = 19456, the whole buffer, and wrapPixelX 152, so drawStrips starts with
		// one full band and nothing wrapped.
		viewOffsetY = bufferStride * tileHeight * 16;
		bandOffsetA = 0;
		bandWidthA = 152;
		bandWidthB = 0;
		wrapPixelX = tileHeight * 19;
		pixelX = tileX * 8;
		pixelY = tileY * 8;
	}

	/**
	 * Loads wall wallIndex (from 1) of Walls.bin into tileAtlas as colours; it overwrites
	 * tileData, cellPalette and tile sizes and drops the palettes, so loadMap must follow before
	 * drawCell runs.
	 */
	public void loadWalls(int wallIndex)
	{
		releaseBuffers();
		wallIndex--;
		try
		{
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("Walls.bin"));
			// A table of 16-bit offsets leads the file; each counts from the byte after its entry,
			// e.g. wall 2 reads bytes 2-3 and skips that many more.
			input.skipBytes(wallIndex << 1);
			input.readFully(header);
			input.skipBytes(readShort());
			paletteBits = (byte)input.read();
			byte paletteCount = (byte)input.read();
			input.readFully(header);
			int tileTotal = readInt();
			tileWidth = (byte)input.read();
			tileHeight = (byte)input.read();
			input.readFully(header);
			mapCols = readInt();
			input.readFully(header);
			mapRows = readInt();
			paletteTable = new short[paletteCount][paletteBits];
			for(int palette = 0; palette < paletteCount; palette++)
			{
				for(int entry = 0; entry < paletteBits; entry++)
				{
					input.readFully(header);
					paletteTable[palette][entry] = readShort();
				}

			}

			System.gc();
			input.readFully(tileData, 0, tileTotal << (paletteBits != 4 ? 5 : 4));
			input.readFully(cellPalette, 0, tileTotal);
			input.close();
			System.gc();
			// Atlas row width comes from the walls header; tile t begins at column t * 8.
			tileStride = tileWidth * mapCols;
			int rowBytes = paletteBits != 4 ? 4 : 2;
			int indices[][] = new int[tileHeight][tileWidth];
			// unpack every tile into the atlas, laid out side by side
			for(int tile = 0; tile < tileTotal; tile++)
			{
				int atlasPos = tile << 3;
				byte palette = cellPalette[tile];
				int dataPos = tile << (paletteBits != 4 ? 5 : 4);
				int packed[] = new int[rowBytes];
				for(int row = 0; row < tileHeight; row++)
				{
					if(rowBytes == 2)
					{
						packed[0] = tileData[dataPos] & 0xff;
						packed[1] = tileData[dataPos + 1] & 0xff;
						dataPos += 2;
						for(int px = 0; px < 4; px++)
						{
							// Leftmost pixel in the top bits: byte 0xE4 (11 10 01 00) yields 3, 2,
							// 1, 0.
							indices[row][px] = packed[0] >> 6 - (px << 1) & 3;
							indices[row][4 + px] = packed[1] >> 6 - (px << 1) & 3;
						}

					} else
					{
						for(int b = 0; b < 4; b++)
							packed[b] = tileData[dataPos + b] & 0xff;

						dataPos += 4;
						for(int px = 0; px < 2; px++)
						{
							// High nibble first: byte 0xA5 yields 10, then 5.
							indices[row][px] = packed[0] >> 4 - (px << 2) & 0xf;
							indices[row][2 + px] = packed[1] >> 4 - (px << 2) & 0xf;
							indices[row][4 + px] = packed[2] >> 4 - (px << 2) & 0xf;
							indices[row][6 + px] = packed[3] >> 4 - (px << 2) & 0xf;
						}

					}
				}

				for(int y = 0; y < 8; y++)
				{
					for(int x = 0; x < 8; x++)
						tileAtlas[atlasPos + x] = paletteTable[palette][indices[y][x]];

					atlasPos += tileStride;
				}

			}

			// drawCell needs the palettes loadMap reads next.
			paletteTable = null;
			System.gc();
		}
		catch(Exception ex) { }
	}

	/**
	 * Covers all 152 columns, including the 24 beyond the 128 that drawRow shows.
	 */
	public void fill(short pixel)
	{
		for(int i = 0; i < 19456; i++)
			pixels[i] = pixel;

	}

	/**
	 * For each of 16×16 cells in the top-left 128×128 area, pattern 0 paints row size of the cell
	 * and pattern 1 a square whose sides sit size / 2 in from each edge, e.g. size 4 gives rows
	 * and columns 2 and 5; other patterns draw nothing.
	 */
	public void drawPattern(short pixel, int size, int pattern)
	{
		for(int row = 0; row < 16; row++)
		{
			for(int col = 0; col < 16; col++)
			{
				pixelIndex = row * tileHeight * bufferStride + col * tileWidth;
				if(pattern == 0)
				{
					pixelIndex += bufferStride * size;
					for(int x = 0; x < 8; x++)
						pixels[pixelIndex + x] = pixel;

				} else
				if(pattern == 1)
				{
					int inset = size >> 1;
					int base = pixelIndex;
					pixelIndex += bufferStride * inset;
					for(int x = 0; x < 8; x++)
						pixels[pixelIndex + x] = pixel;

					pixelIndex = base + bufferStride * 7;
					pixelIndex -= bufferStride * inset;
					for(int x = 0; x < 8; x++)
						pixels[pixelIndex + x] = pixel;

					pixelIndex = base + inset;
					for(int y = 0; y < 8; y++)
					{
						pixels[pixelIndex] = pixel;
						pixelIndex += bufferStride;
					}

					pixelIndex = (base + 7) - inset;
					for(int y = 0; y < 8; y++)
					{
						pixels[pixelIndex] = pixel;
						pixelIndex += bufferStride;
					}

				}
			}

		}

	}

	/**
	 * Like drawPattern but copies from the first 8×8 atlas tile: mode 0 copies its row tileIndex
	 * into that row of every cell, so tileIndex 0 to 7 in turn lays the whole tile; mode 1 copies
	 * the tile's own outline at inset tileIndex / 2.
	 */
	public void blitTile(int tileIndex, int mode)
	{
		int count = 0;
		for(int row = 0; row < 16; row++)
		{
			for(int col = 0; col < 16; col++)
			{
				pixelIndex = row * 8 * bufferStride + col * 8;
				if(mode == 0)
				{
					int source = tileStride * tileIndex;
					pixelIndex += bufferStride * tileIndex;
					for(int x = 0; x < 8; x++)
						pixels[pixelIndex + x] = tileAtlas[source + x];

				} else
				if(mode == 1)
				{
					int inset = tileIndex >> 1;
					int base = pixelIndex;
					pixelIndex += bufferStride * inset;
					int source = tileStride * inset;
					for(int x = 0; x < 8; x++)
						pixels[pixelIndex + x] = tileAtlas[source + x];

					pixelIndex = base + bufferStride * 7;
					pixelIndex -= bufferStride * inset;
					source = tileStride * (7 - inset);
					for(int x = 0; x < 8; x++)
						pixels[pixelIndex + x] = tileAtlas[source + x];

					pixelIndex = base + inset;
					source = inset;
					for(int y = 0; y < 8; y++)
					{
						pixels[pixelIndex] = tileAtlas[source];
						pixelIndex += bufferStride;
						source += tileStride;
					}

					pixelIndex = (base + 7) - inset;
					source = 7 - inset;
					for(int y = 0; y < 8; y++)
					{
						pixels[pixelIndex] = tileAtlas[source];
						pixelIndex += bufferStride;
						source += tileStride;
					}

				}
			}

		}

	}

	/**
	 * Greys the top-left 128×128 area: weights 15, 75, 38 sum to 128, so white stays 15 and pure
	 * red gives 38 * 15 >> 7 = 4; positive amt darkens, clamped at 0, and grey fills all three
	 * nibbles with the top nibble cleared.
	 */
	public void dimPixels(byte amt)
	{
		for(int row = 0; row < 128; row++)
		{
			for(int col = 0; col < 128; col++)
			{
				pixelIndex = row * bufferStride + col;
				// weighted grey level of the 4-4-4 colour
				byte blue = (byte)(pixels[pixelIndex] & 0xf);
				short c = pixels[pixelIndex];
				c >>= 4;
				byte green = (byte)(c & 0xf);
				c >>= 4;
				byte red = (byte)(c & 0xf);
				byte grey = (byte)((15 * blue + 75 * green + 38 * red) >> 7);
				if(amt > 0)
				{
					grey -= amt;
					if(grey < 0)
						grey = 0;
				}
				pixels[pixelIndex] = (short)((grey << 8) | (grey << 4) | grey);
			}

		}

	}

	/**
	 * Lowers by one the shade of each cell within two of the clip box, keeping the low nibble;
	 * only map data changes, so drawn pixels keep their look until redrawn.
	 */
	public void dimBorder()
	{
		for(int row = clipTop - 2; row <= clipBottom + 2; row++)
		{
			for(int col = clipLeft - 2; col <= clipRight + 2; col++)
			{
				int offset = (row * mapCols + col) << 1;
				int shade = mapData[offset + 1];
				shade >>= 4;
				shade &= 0xf;
				shade--;
				mapData[offset + 1] &= 0xf;
				mapData[offset + 1] |= shade << 4;
			}

		}

	}

	/**
	 * Sets the clip box kept by levels that take none from regionTable.
	 */
	public TileMap()
	{
		header = null;
		tmpBuf = null;
		clipLeft = 2;
		clipRight = 10;
		clipTop = 3;
		clipBottom = 5;
		tmpBuf = new byte[1];
		// header stays 2 bytes, because each input.readFully(header) pulls the pair that readShort
		// and readInt decode.
		header = new byte[2];
	}

	/**
	 * drawCell cannot run until loadMap rebuilds the palette table.
	 */
	public void releaseBuffers()
	{
		paletteTable = null;
		System.gc();
	}

	/**
	 * Decodes the cell at (tileY + slotRow, tileX + slotIndex) and writes its 8×8 pixels from
	 * pixelIndex, stepping bufferStride per row; callers set those fields first.
	 */
	public void drawCell()
	{
		int indices[][] = new int[tileHeight][tileWidth];
		int transformed[][] = new int[tileHeight][tileWidth];
		int packed[] = new int[bytesPerRow];
		// E.g. 40 columns, tileY 3, slotRow -1, tileX 5, slotIndex 18: (2 * 40 + 23) * 2 = 206.
		int cellOffset = ((slotRow + tileY) * mapCols + (slotIndex + tileX)) << 1;
		int low = mapData[cellOffset] & 0xff;
		int high = mapData[cellOffset + 1] & 0xff & 1;
		// Bytes 0x2A, 0x35 give tile 256 + 42 = 298, orientation 2 and shade 3.
		int tileNo = low + (high << 8);
		byte paletteByte = cellPalette[tileNo];
		int palette = paletteByte & 0xff;
		// bits 1-3: orientation (flips and rotations), bits 4-7: shade row in the atlas
		int orientation = mapData[cellOffset + 1] & 0xf;
		orientation >>= 1;
		int atlasPos = mapData[cellOffset + 1] & 0xf0;
		atlasPos &= 0xff;
		atlasPos >>= 4;
		// Start is shade * 8, the first column of atlas tile number shade; shade 3 starts at 24.
		atlasPos <<= 3;
		int dataPos = tileNo << (paletteBits != 4 ? 5 : 4);
		int dest = pixelIndex;
		// The fixed 8s below assume tileHeight and tileWidth are both 8, since indices is sized from
		// them.
		for(int row = 0; row < tileHeight; row++)
		{
			if(bytesPerRow == 2)
			{
				packed[0] = tileData[dataPos] & 0xff;
				packed[1] = tileData[dataPos + 1] & 0xff;
				dataPos += 2;
				for(int px = 0; px < 4; px++)
				{
					indices[row][px] = packed[0] >> 6 - (px << 1) & 3;
					indices[row][4 + px] = packed[1] >> 6 - (px << 1) & 3;
				}

			} else
			{
				for(int b = 0; b < 4; b++)
					packed[b] = tileData[dataPos + b] & 0xff;

				dataPos += 4;
				for(int px = 0; px < 2; px++)
				{
					indices[row][px] = packed[0] >> 4 - (px << 2) & 0xf;
					indices[row][2 + px] = packed[1] >> 4 - (px << 2) & 0xf;
					indices[row][4 + px] = packed[2] >> 4 - (px << 2) & 0xf;
					indices[row][6 + px] = packed[3] >> 4 - (px << 2) & 0xf;
				}

			}
		}

		// 1 mirrors left-right, 2 flips top-bottom, 3 does both, 4 turns a quarter clockwise, 5
		// swaps rows and columns, 6 swaps across the other diagonal, 7 turns a quarter
		// anticlockwise.
		switch(orientation)
		{
		case 1:
			for(int y = 0; y < 8; y++)
			{
				for(int x = 0; x < 8; x++)
					transformed[y][7 - x] = indices[y][x];

			}

			break;

		case 2:
			for(int y = 0; y < 8; y++)
			{
				for(int x = 0; x < 8; x++)
					transformed[7 - y][x] = indices[y][x];

			}

			break;

		case 3:
			for(int y = 0; y < 8; y++)
			{
				for(int x = 0; x < 8; x++)
					transformed[7 - y][7 - x] = indices[y][x];

			}

			break;

		case 4:
			for(int y = 0; y < 8; y++)
			{
				for(int x = 0; x < 8; x++)
					transformed[x][7 - y] = indices[y][x];

			}

			break;

		case 5:
			for(int y = 0; y < 8; y++)
			{
				for(int x = 0; x < 8; x++)
					transformed[x][y] = indices[y][x];

			}

			break;

		case 6:
			for(int y = 0; y < 8; y++)
			{
				for(int x = 0; x < 8; x++)
					transformed[7 - x][7 - y] = indices[y][x];

			}

			break;

		case 7:
			for(int y = 0; y < 8; y++)
			{
				for(int x = 0; x < 8; x++)
					transformed[7 - x][y] = indices[y][x];

			}

			break;
		}
		for(int y = 0; y < 8; y++)
		{
			for(int x = 0; x < 8; x++)
			{
				// The atlas is read at the unturned position, so wall texture behind colour 240
				// ignores the cell's orientation.
				if(orientation == 0)
					cellValue = paletteTable[palette][indices[y][x]];
				else
					cellValue = paletteTable[palette][transformed[y][x]];
				// colour 240 shows the wall atlas through
				if(cellValue == 240)
					pixels[dest] = tileAtlas[atlasPos];
				else
					pixels[dest] = cellValue;
				dest++;
				atlasPos++;
			}

			// Next row in the buffer (stride 152) and the atlas (stride tileStride).
			dest += bufferStride - 8;
			atlasPos += tileStride - 8;
		}

	}

	// little-endian 16-bit value from header
	private short readShort()
	{
		// Low byte unsigned, high byte signed: 0x34, 0xFF give 0xFF34 = -204.
		short low;
		if(header[0] < 0)
			low = (short)((header[0] & 0x7f) + 128);
		else
			low = header[0];
		return (short)(low | (short)(header[1] << 8));
	}

	// unsigned little-endian 16-bit value from header
	private int readInt()
	{
		// Both bytes unsigned: 0x90, 0x01 give 144 + 256 = 400; 0xFF, 0xFF give 65535.
		int value;
		if(header[0] < 0)
			value = (header[0] & 0x7f) + 128;
		else
			value = header[0];
		if(header[1] < 0)
			value |= (header[1] & 0xff) << 8;
		else
			value |= header[1] << 8;
		return value;
	}

	/**
	 * While phase is 0 or below, draws map column tileX - 1 into spare column anchorCol at buffer
	 * row (startCol + colWrap) mod 16: 4 cells on the first step, 2 per step after, so all 16 (4 +
	 * 6 × 2) are drawn by the seventh step; later draws stop once tileY + startCol - 1 reaches 29.
	 */
	public void scrollLeft()
	{
		if(pixelX == -4)
			return;
		SnatchCanvas.scrolled = true;
		if(tileX > 0 && phase < 1 && startCol < 16)
		{
			slotIndex = -1;
			if(startCol > 3)
			{
				rowCursor = tileY + startCol - 1;
				if(rowCursor < 29)
				{
					cellCursor = startCol + colWrap;
					if(cellCursor > 15)
						cellCursor -= 16;
					pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
					slotRow = (byte)startCol;
					drawCell();
					startCol++;
					rowCursor++;
					if(startCol < 16 && rowCursor < 29)
					{
						cellCursor++;
						if(cellCursor > 15)
							cellCursor -= 16;
						pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
						slotRow++;
						drawCell();
						startCol++;
					}
				}
			} else
			{
				slotRow = 0;
				cellCursor = colWrap;
				if(cellCursor > 15)
					cellCursor -= 16;
				pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
				drawCell();
				startCol++;
				cellCursor++;
				if(cellCursor > 15)
					cellCursor -= 16;
				pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
				slotRow++;
				drawCell();
				startCol++;
				cellCursor++;
				if(cellCursor > 15)
					cellCursor -= 16;
				pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
				slotRow++;
				drawCell();
				startCol++;
				cellCursor++;
				if(cellCursor > 15)
					cellCursor -= 16;
				pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
				slotRow++;
				drawCell();
				startCol++;
			}
		}
		// Passing back through 0 after a reversal restarts both edge columns from cell 0.
		pixelX--;
		phase--;
		if(phase == 0)
		{
			startCol = 0;
			startRow = 0;
		}
		// The new leftmost column, already drawn in anchorCol, becomes rowWrap, and the old
		// rightmost visible column becomes the spare.
		if(phase < -7)
		{
			tileX--;
			startCol = 0;
			startRow = 0;
			phase = 0;
			anchorCol--;
			if(anchorCol < 0)
				anchorCol = 18;
			rowWrap--;
			if(rowWrap < 0)
				rowWrap = 18;
			// A vertical move under way also needs the cell in the new left column, above when
			// going up and below when going down, counted in stepX or stepY.
			if(phaseY != 0)
				if(phaseY < 0)
				{
					stepY = 0;
					if(tileY > 1)
					{
						pixelIndex = anchorRow * bufferStride * tileHeight + rowWrap * tileWidth;
						slotIndex = 0;
						slotRow = -1;
						stepX++;
						drawCell();
					}
				} else
				{
					stepX = 0;
					if(tileY + 15 < 30)
					{
						pixelIndex = anchorRow * bufferStride * tileHeight + rowWrap * tileWidth;
						slotIndex = 0;
						slotRow = 15;
						stepY++;
						drawCell();
					}
				}
		}
		// From bandXA -8 and width 152, one step shows strip A (buffer x 0-150) at screen x -7 and
		// strip B (buffer x 151) at -8; at wrapPixelX 0 the bands reset to one strip.
		bandXA++;
		bandWidthA--;
		bandWidthB++;
		wrapPixelX--;
		if(wrapPixelX <= 0)
		{
			bandXA = -8;
			bandWidthA = 152;
			bandWidthB = 0;
			wrapPixelX = tileHeight * 19;
		}
	}

	/**
	 * Mirror of scrollLeft: while phase is 0 or above, draws map column tileX + 18 into anchorCol,
	 * 4 cells then 2 per step, counted in startRow.
	 */
	public void scrollRight()
	{
		if(pixelX == 632)
			return;
		SnatchCanvas.scrolled = true;
		if(tileX < 79 && phase > -1 && startRow < 16)
		{
			slotIndex = 18;
			if(startRow > 3)
			{
				rowCursor = tileY + startRow - 1;
				if(rowCursor < 29)
				{
					cellCursor = startRow + colWrap;
					if(cellCursor > 15)
						cellCursor -= 16;
					pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
					slotRow = (byte)startRow;
					drawCell();
					startRow++;
					rowCursor++;
					if(startRow < 16 && rowCursor < 29)
					{
						slotRow++;
						cellCursor++;
						if(cellCursor > 15)
							cellCursor -= 16;
						pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
						drawCell();
						startRow++;
					}
				}
			} else
			{
				slotRow = 0;
				cellCursor = colWrap;
				if(cellCursor > 15)
					cellCursor -= 16;
				pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
				drawCell();
				startRow++;
				slotRow++;
				cellCursor++;
				if(cellCursor > 15)
					cellCursor -= 16;
				pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
				drawCell();
				startRow++;
				cellCursor++;
				if(cellCursor > 15)
					cellCursor -= 16;
				pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
				slotRow++;
				drawCell();
				startRow++;
				cellCursor++;
				if(cellCursor > 15)
					cellCursor -= 16;
				pixelIndex = cellCursor * tileHeight * bufferStride + anchorCol * tileWidth;
				slotRow++;
				drawCell();
				startRow++;
			}
		}
		pixelX++;
		phase++;
		if(phase == 0)
		{
			startCol = 0;
			startRow = 0;
		}
		// A half-done vertical edge row first gets its cell at index stepX or stepY (capped at
		// 18), buffer column (index + rowWrap) mod 19; then the old leftmost column becomes the
		// spare.
		if(phase > 7)
		{
			if(phaseY != 0)
				if(phaseY < 0)
				{
					stepY = 0;
					if(tileY > 1)
					{
						if(stepX < 18)
						{
							cellCursor = stepX + rowWrap;
							slotIndex = (byte)stepX;
						} else
						{
							cellCursor = 18 + rowWrap;
							slotIndex = 18;
						}
						if(cellCursor > 18)
							cellCursor -= 19;
						pixelIndex = anchorRow * bufferStride * tileHeight + cellCursor * tileWidth;
						slotRow = -1;
						drawCell();
					}
				} else
				{
					stepX = 0;
					if(tileY + 15 < 30)
					{
						if(stepY < 18)
						{
							cellCursor = stepY + rowWrap;
							slotIndex = (byte)stepY;
						} else
						{
							cellCursor = 18 + rowWrap;
							slotIndex = 18;
						}
						if(cellCursor > 18)
							cellCursor -= 19;
						pixelIndex = anchorRow * bufferStride * tileHeight + cellCursor * tileWidth;
						slotRow = 15;
						drawCell();
					}
				}
			tileX++;
			startCol = 0;
			startRow = 0;
			phase = 0;
			anchorCol++;
			if(anchorCol > 18)
				anchorCol = 0;
			rowWrap++;
			if(rowWrap > 18)
				rowWrap = 0;
		}
		// From the reset state, one step shows strip A (buffer x 0) at screen 143 and strip B
		// (buffer x 1-151) at -8 to 142.
		bandXA--;
		bandWidthA++;
		bandWidthB--;
		wrapPixelX++;
		if(wrapPixelX >= tileHeight * 19)
		{
			bandXA = 144;
			bandWidthA = 0;
			bandWidthB = 152;
			wrapPixelX = 0;
		}
	}

	/**
	 * While phaseY is 0 or below, draws map row tileY - 1 into spare row anchorRow at buffer
	 * column (stepX + rowWrap) mod 19: 4 cells first, then 2 per step, so all 18 (4 + 7 × 2) are
	 * done on the eighth step, just before the commit.
	 */
	public void scrollUp()
	{
		if(pixelY == 1)
			return;
		SnatchCanvas.scrolled = true;
		if(tileY > 1 && phaseY < 1 && stepX < 18)
		{
			slotRow = -1;
			if(stepX > 3)
			{
				cellCursor = rowWrap + stepX;
				if(cellCursor > 18)
					cellCursor -= 19;
				pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
				slotIndex = (byte)stepX;
				drawCell();
				stepX++;
				if(stepX < 18)
				{
					cellCursor++;
					if(cellCursor > 18)
						cellCursor -= 19;
					pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
					slotIndex++;
					drawCell();
					stepX++;
				}
			} else
			{
				slotIndex = 0;
				cellCursor = rowWrap;
				if(cellCursor > 18)
					cellCursor -= 19;
				pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
				drawCell();
				stepX++;
				cellCursor++;
				if(cellCursor > 18)
					cellCursor -= 19;
				pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
				slotIndex++;
				drawCell();
				stepX++;
				cellCursor++;
				if(cellCursor > 18)
					cellCursor -= 19;
				pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
				slotIndex++;
				drawCell();
				stepX++;
				cellCursor++;
				if(cellCursor > 18)
					cellCursor -= 19;
				pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
				slotIndex++;
				drawCell();
				stepX++;
			}
		}
		pixelY--;
		phaseY--;
		if(phaseY == 0)
		{
			stepX = 0;
			stepY = 0;
		}
		// The row just drawn becomes colWrap, the top of the view, and the old bottom row becomes
		// the spare anchorRow.
		if(phaseY < -7)
		{
			tileY--;
			stepX = 0;
			stepY = 0;
			phaseY = 0;
			anchorRow--;
			if(anchorRow < 0)
				anchorRow = 15;
			colWrap--;
			if(colWrap < 0)
				colWrap = 15;
			// A horizontal move under way also needs its edge column's cell in the new top row, at
			// buffer row colWrap, column anchorCol.
			if(phase != 0)
				if(phase < 0)
				{
					startRow = 0;
					if(tileX > 0)
					{
						pixelIndex = colWrap * bufferStride * tileHeight + anchorCol * tileWidth;
						slotRow = 0;
						slotIndex = -1;
						startCol++;
						drawCell();
					}
				} else
				{
					startCol = 0;
					if(tileX + 18 < 96)
					{
						pixelIndex = colWrap * bufferStride * tileHeight + anchorCol * tileWidth;
						slotRow = 0;
						slotIndex = 18;
						startRow++;
						drawCell();
					}
				}
		}
		bandY++;
		bandHeight--;
		bandHeightB++;
		viewOffsetY -= bufferStride;
		if(viewOffsetY <= 0)
		{
			bandY = -8;
			bandHeight = 128;
			bandHeightB = 0;
			viewOffsetY = bufferStride * tileHeight * 16;
		}
	}

	/**
	 * Mirror of scrollUp: draws map row tileY + 15 into anchorRow with progress in stepY; on
	 * commit a half-done edge column gets its cell (index capped at 15) before tileY and both row
	 * wraps advance.
	 */
	public void scrollDown()
	{
		if(pixelY == 128)
			return;
		SnatchCanvas.scrolled = true;
		if(tileY < 15 && phaseY > -1 && stepY < 18)
		{
			slotRow = 15;
			if(stepY > 3)
			{
				cellCursor = stepY + rowWrap;
				if(cellCursor > 18)
					cellCursor -= 19;
				pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
				slotIndex = (byte)stepY;
				drawCell();
				stepY++;
				if(stepY < 18)
				{
					slotIndex++;
					cellCursor++;
					if(cellCursor > 18)
						cellCursor -= 19;
					pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
					drawCell();
					stepY++;
				}
			} else
			{
				cellCursor = rowWrap;
				if(cellCursor > 18)
					cellCursor -= 19;
				slotIndex = 0;
				pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
				drawCell();
				slotIndex++;
				cellCursor++;
				if(cellCursor > 18)
					cellCursor -= 19;
				pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
				drawCell();
				cellCursor++;
				if(cellCursor > 18)
					cellCursor -= 19;
				pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
				slotIndex++;
				drawCell();
				cellCursor++;
				if(cellCursor > 18)
					cellCursor -= 19;
				pixelIndex = anchorRow * tileHeight * bufferStride + cellCursor * tileWidth;
				slotIndex++;
				drawCell();
				stepY += 4;
			}
		}
		pixelY++;
		phaseY++;
		if(phaseY == 0)
		{
			stepX = 0;
			stepY = 0;
		}
		if(phaseY > 7)
		{
			if(phase != 0)
				if(phase < 0)
				{
					startRow = 0;
					if(tileX > 0)
					{
						if(startCol < 15)
						{
							cellCursor = startCol + colWrap;
							slotRow = (byte)startCol;
						} else
						{
							cellCursor = 15 + colWrap;
							slotRow = 15;
						}
						if(cellCursor > 15)
							cellCursor -= 16;
						pixelIndex = cellCursor * bufferStride * tileHeight + anchorCol * tileWidth;
						slotIndex = -1;
						drawCell();
					}
				} else
				{
					startCol = 0;
					if(tileX + 18 < 96)
					{
						if(startRow < 15)
						{
							cellCursor = startRow + colWrap;
							slotRow = (byte)startRow;
						} else
						{
							cellCursor = 15 + colWrap;
							slotRow = 15;
						}
						if(cellCursor > 15)
							cellCursor -= 16;
						pixelIndex = cellCursor * bufferStride * tileHeight + anchorCol * tileWidth;
						slotIndex = 18;
						drawCell();
					}
				}
			tileY++;
			stepX = 0;
			stepY = 0;
			phaseY = 0;
			anchorRow++;
			if(anchorRow > 15)
				anchorRow = 0;
			colWrap++;
			if(colWrap > 15)
				colWrap = 0;
		}
		// At the full 19456 the bands reset to the lower band only, from offset 0.
		bandY--;
		bandHeight++;
		bandHeightB--;
		viewOffsetY += bufferStride;
		if(viewOffsetY >= bufferStride * tileHeight * 16)
		{
			bandY = 120;
			bandHeight = 0;
			bandHeightB = 128;
			viewOffsetY = 0;
		}
	}

	/**
	 * Shows the top-left 128×128 at (0, rowY) unwrapped, 152 per line; format 444 matches the
	 * 4-4-4 colours.
	 */
	public void drawRow(int rowY)
	{
		SnatchCanvas.directGraphics.drawPixels(pixels, false, 0, bufferStride, 0, rowY, 128, 128, 0, 444);
	}

	/**
	 * Up to four rectangles: the upper band (bandHeight lines) at bandY + 24 and the lower band
	 * (bandHeightB lines from offset viewOffsetY) at bandYB + 24, each split into strip A from
	 * buffer x 0 at bandXA and strip B from buffer x wrapPixelX at bandXB; empty parts are
	 * skipped.
	 */
	public void drawStrips()
	{
		if(bandHeight > 0)
		{
			if(bandWidthA > 0)
				SnatchCanvas.directGraphics.drawPixels(pixels, false, viewOffsetX + bandOffsetA, bufferStride, bandXA, bandY + 24, bandWidthA, bandHeight, 0, 444);
			if(bandWidthB > 0)
				SnatchCanvas.directGraphics.drawPixels(pixels, false, viewOffsetX + wrapPixelX, bufferStride, bandXB, bandY + 24, bandWidthB, bandHeight, 0, 444);
		}
		if(bandHeightB > 0)
		{
			if(bandWidthA > 0)
				SnatchCanvas.directGraphics.drawPixels(pixels, false, viewOffsetY + bandOffsetA, bufferStride, bandXA, bandYB + 24, bandWidthA, bandHeightB, 0, 444);
			if(bandWidthB > 0)
				SnatchCanvas.directGraphics.drawPixels(pixels, false, viewOffsetY + wrapPixelX, bufferStride, bandXB, bandYB + 24, bandWidthB, bandHeightB, 0, 444);
		}
	}
}
