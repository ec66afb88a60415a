/*
 * Holds helpers for four facing codes, 0 to 3, and the small system font used to lay out text. The
 * direction methods are lookup switches: flipDirection swaps 0 with 1 and 2 with 3,
 * rotateDirection and rotateDirectionBack undo each other, and any code outside 0 to 3 gives -1.
 */
import javax.microedition.lcdui.Font;

public final class Direction
{
    public static byte dirNone = -1;
    public static byte dirZero = 0;
    public static byte dirDefault = 5;
    //一个小字体
    public static final Font smallFont = Font.getFont(0, 0, 8);
    //一个小字体的高度-1
    public static final short fontHeight = (short)(smallFont.getHeight() - 1);

    static
    {
	smallFont.stringWidth("\u5bbd");
    }

    //小字体的基线位置
    private static final short baseline = (short)smallFont.getBaselinePosition();
    //基线减去半个字高
    public static final short textOffset = (short)(baseline - (fontHeight >> 1));

    //反向旋转方向
    public static final byte rotateDirectionBack(int curDir)
    {
	// Inverse of rotateDirection: that maps 0 to 2, and this maps 2 back to 0.
	switch(curDir) {
	case 0: // '\0'
	    return 3;

	case 1: // '\001'
	    return 2;

	case 2: // '\002'
	    return 0;

	case 3: // '\003'
	    return 1;
	}
	return -1;
    }
    //旋转方向
    public static final byte rotateDirection(int curDir)
    {
	switch(curDir) {
	case 0: // '\0'
	    return 2;

	case 1: // '\001'
	    return 3;

	case 2: // '\002'
	    return 1;

	case 3: // '\003'
	    return 0;
	}
	return -1;
    }
    //取得方向
    public static final short directionOf(int deltaX, int deltaY)
    {
	// Ties count as horizontal. |dx| >= |dy| gives 1 when dx > 0 and 0 otherwise; a vertical delta
	// gives 3 when dy > 0 and 2 otherwise. Example: (3, -3) gives 1, and (0, 0) gives 0.
	boolean horizontal = Math.abs(deltaX) >= Math.abs(deltaY);
	if(deltaX > 0)
	    if(deltaY > 0)
	    {
		if(horizontal == true)
		    return 1;
		return 3;
	    }
	else
	    if(horizontal == true)
		return 1;
	    else
		return 2;
	if(deltaY > 0)
	    if(horizontal == true)
		return 0;
	    else
		return 3;
	if(horizontal == true)
	    return 0;
	return 2;
    }
    //翻转方向
    public static final byte flipDirection(int curDir)
    {
	switch(curDir) {
	case 0: // '\0'
	    return 1;

	case 1: // '\001'
	    return 0;

	case 2: // '\002'
	    return 3;

	case 3: // '\003'
	    return 2;
	}
	return -1;
    }
}
