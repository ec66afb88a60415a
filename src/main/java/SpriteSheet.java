/*
 * Loads a sprite sheet from a stream and draws frames from it, using either one decoded image or
 * PNG data recoloured per palette. readFrom reads optional frame rectangles, then either raw image
 * bytes or a palette table plus PNG bytes. setPalette writes one palette into the PNG, decodes it
 * and caches the image by palette index. srcRects holds each frame's width and height, and
 * dstRects its position in the image, at two shorts per frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    public final void setPalette(int pPalette)
    {
	
	// A sheet without palettes ignores this call, as does a request for the current palette; an
	// index outside 0 to paletteCount - 1 throws.
	if(paletteSize <= 0)
	    return;
	if(pPalette == currentPalette)
	    return;
	if(pPalette < 0 || pPalette >= paletteCount)
	    throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
	if(pPalette != currentPalette)
	{
	    currentPalette = pPalette;
	    currentImage = null;
	    if(preload)
		return;
	    if(paletteImages[currentPalette] != null)
	    {
		currentImage = paletteImages[currentPalette];
		return;
	    }
	    // The palette is written into pngData in place, and then the image is decoded from
	    // that buffer.
	    injectPalette(pngData, palettes, currentPalette, paletteSize);
	    currentImage = paletteImages[currentPalette] = Image.createImage(pngData, 0, pngData.length);
	    // Until every palette has its image, pngData is kept and overwritten for each palette.
	    // Once all are cached, the source bytes are dropped and later calls only read the cache.
	    for(int f = 0; f < paletteCount; f++)
	    {
		if(paletteImages[f] == null)
		    return;
	    }

	    palettes = null;
	    pngData = null;
	}
    }
    
    // 将选定的调色板数据写入PNG的PLTE块并重算其CRC
    private void injectPalette(byte pHeader[], byte pPalettes[], int pWhich, int pPaletteSize)
    {
	// Chunks start after the 8-byte PNG signature. Each holds a 4-byte big-endian length, 4 type
	// bytes, the data and a 4-byte CRC, so skipping from the type is length + 8. Each palette
	// block must hold at least chunkLen bytes, because that many bytes are copied over the chunk
	// data.
	int pos = 8;
	for(;;)
	{
	    int chunkLen = (pHeader[pos] & 0xff) << 24;
	    chunkLen += (pHeader[++pos] & 0xff) << 16;
	    chunkLen += (pHeader[++pos] & 0xff) << 8;
	    chunkLen += pHeader[++pos] & 0xff;
	    pos++;
	    if(pHeader[pos] == 80 && pHeader[pos + 1] == 76 && pHeader[pos + 2] == 84 && pHeader[pos + 3] == 69)
	    {
		System.arraycopy(pPalettes, pWhich * pPaletteSize, pHeader, pos + 4, chunkLen);
		// The CRC covers the type and the data, chunkLen + 4 bytes counted from the type, and is
		// stored right after the data.
		appendCrc(pHeader, pos, chunkLen + 4);
		return;
	    }
	    pos += chunkLen + 8;
	}

    }
    
    private static void initCrcTable()
    {
	crcTable = new int[256];
	for(int i = 0; i < 256; i++)
	{
	    int c = i;
	    for(int k = 0; k < 8; k++)
	    {
		if((c & 1) == 1)
		    c = 0xedb88320 ^ c >>> 1;
		else
		    c >>>= 1;
	    }
	    crcTable[i] = c;
	}

    }
    
    private static void appendCrc(byte pData[], int commentIndex, int commentLen)
    {
	// CRC-32 as PNG uses it: start at all ones, do one table lookup per byte, invert at the end,
	// and store the result big-endian in the four bytes after the range.
	int crc = -1;
	int commentEnd = commentIndex + commentLen;
	if(crcTable == null)
	    initCrcTable();
	for(int i = commentIndex; i < commentEnd; i++)
	    crc = crcTable[(crc ^ pData[i]) & 0xff] ^ crc >>> 8;

	crc = ~crc;
	pData[commentEnd] = (byte)((crc & 0xff000000) >> 24);
	pData[commentEnd + 1] = (byte)((crc & 0xff0000) >> 16);
	pData[commentEnd + 2] = (byte)((crc & 0xff00) >> 8);
	pData[commentEnd + 3] = (byte)(crc & 0xff);
    }
    
    public final void shareFrom(SpriteSheet reference, int pPalette)
    {
	// Only sheets that read no rectangles borrow them from the reference; the arrays are shared,
	// not copied.
	if(!useFrames)
	{
	    srcRects = reference.srcRects;
	    dstRects = reference.dstRects;
	    setPalette(pPalette);
	}
    }
    
    public final void draw(Graphics g, int pIndex, int pAX, int pAY, int pClipW, int pClipH, int pAnchor, int pTransform)
    {
	// A negative clip size means the frame's full width or height from srcRects; frame i uses
	// entries 2i and 2i + 1.
	if(pClipW < 0)
	    pClipW = srcRects[pIndex << 1];
	if(pClipH < 0)
	    pClipH = srcRects[(pIndex << 1) + 1];
	// Without a decoded image, frames come from frameImages, laid out as columns entries per
	// palette. Example: frame 3 with palette 1 and 10 columns is entry 13.
	if(currentImage == null)
	    Game.drawFrame(g, frameImages[pIndex + columns * currentPalette], 0, 0, pClipW, pClipH, pAX, pAY, pAnchor, pTransform);
	else
	{
	    short x = dstRects[pIndex << 1];
	    short y = dstRects[(pIndex << 1) + 1];
	    Game.drawFrame(g, currentImage, x, y, pClipW, pClipH, pAX, pAY, pAnchor, pTransform);
	}
    }
    
    public final int getFrameWidth(int pIndex)
    {
	return srcRects[pIndex << 1];
    }
    
    public final int getFrameHeight(int pIndex)
    {
	return srcRects[(pIndex << 1) + 1];
    }
    
    public static final SpriteSheet readFrom(DataInputStream dis)
	throws Exception
    {
	SpriteSheet ss = new SpriteSheet();
	ss.useFrames = dis.readByte() == 0;
	ss.columns = dis.readShort();
	if(ss.useFrames)
	{
	    ss.srcRects = new short[ss.columns << 1];
	    for(int i = 0; i < ss.columns; i++)
	    {
		ss.srcRects[i << 1] = dis.readShort();
		ss.srcRects[(i << 1) + 1] = dis.readShort();
	    }

	    ss.dstRects = new short[ss.columns << 1];
	    for(int i = 0; i < ss.columns; i++)
	    {
		ss.dstRects[i << 1] = dis.readShort();
		ss.dstRects[(i << 1) + 1] = dis.readShort();
	    }

	}
	ss.paletteCount = dis.readByte();
	ss.paletteImages = new Image[ss.paletteCount];
	ss.paletteSize = dis.readShort();
	if(ss.paletteSize > 0)
	{
	    // palettes holds paletteCount blocks of paletteSize bytes. Palette p starts at byte p *
	    // paletteSize.
	    ss.palettes = new byte[ss.paletteSize * ss.paletteCount];
	    dis.readFully(ss.palettes);
	    int pngSize = dis.readInt();
	    ss.pngData = new byte[pngSize];
	    dis.readFully(ss.pngData);
	    ss.frameImages = new Image[ss.columns * ss.paletteCount];
	    // -1 lets the following setPalette(0) pass the same-palette check and decode palette 0.
	    ss.currentPalette = -1;
	    ss.setPalette(0);
	} else
	{
	    int imageLen = dis.readInt();
	    byte buf[] = new byte[imageLen];
	    dis.readFully(buf);
	    ss.currentImage = Image.createImage(buf, 0, buf.length);
	}
	return ss;
    }
    
    public final void release()
    {
	srcRects = null;
	dstRects = null;
	palettes = null;
	pngData = null;
	paletteImages = null;
	frameImages = null;
	currentImage = null;
    }
    
    private boolean useFrames;
    private short columns;
    private short srcRects[];
    private short dstRects[];
    private byte paletteCount;
    private short paletteSize;
    private byte palettes[];
    private byte pngData[];
    private Image paletteImages[];
    private Image frameImages[];
    private int currentPalette;
    private Image currentImage;
    private boolean preload;
    private static int crcTable[];
}
