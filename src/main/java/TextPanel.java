import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Word-wraps a string to a pixel width using BaseCanvas font metrics and paints a scrollable
 * window of the resulting lines. init wraps the text and measures the line height. It then picks
 * how many lines fit and precomputes each line's horizontal offset and the block's vertical offset
 * from the align bits. paintLines draws lines from firstLine onward plus optional up/down markers,
 * and scroll moves firstLine within bounds. setFonts is called with the panel's sprites before
 * wrapping and again before drawing.
 */
public class TextPanel
{
    /**
     * Greedy wrap that tracks the latest break point and cuts there once the width is exceeded.
     * E.g. with every glyph 6 wide and width 30, "ab cd ef" overflows at the second space and
     * yields "ab cd" and "ef".
     */
    public String[] wrapText(Sprite[] images, int width, String txt)
    {
        font.setFonts(images);
        Vector v = new Vector();
        
        int lineWidth = 0;
        int breakPos = -1;
        int lineStart = 0;
        int keepBreakChar = 0;
        int lineNum = 0;
        
        for(int pos = 0; pos < txt.length(); pos++)
        {
            // A space is a break point dropped from both lines, unless it is the last character or
            // comes before ?, ! or :, which keeps those marks from starting a new line.
            if((txt.charAt(pos) == ' ') && (pos < txt.length() - 1) && (txt.charAt(pos + 1) != '?') && (txt.charAt(pos + 1) != '!') && (txt.charAt(pos + 1) != ':'))
            {
                breakPos = pos;
                keepBreakChar = 0;
            }
            
            // Periods, slashes and @ are break points that stay at the end of the current line.
            if(((txt.charAt(pos) == '.') || (txt.charAt(pos) == '/') || (txt.charAt(pos) == '@')) && (pos < txt.length() - 1) && (txt.charAt(pos + 1) != '?') && (txt.charAt(pos + 1) != '!') && (txt.charAt(pos + 1) != ':'))
            {
                breakPos = pos;
                keepBreakChar = 1;
            }
            
            lineWidth += font.charWidth(txt.charAt(pos));
            
            // A newline forces a break at itself and is left out of both lines.
            if(txt.charAt(pos) == '\n')
            {
                lineWidth = width + 1;
                breakPos = pos;
                keepBreakChar = 0;
            }
            
            if(lineWidth > width)
            {
                // A line with no break point is split before the character that overflows it, or
                // after that character when it is the line's first.
                if(breakPos < lineStart)
                {
                    breakPos = Math.max(pos - 1, lineStart);
                    keepBreakChar = 1;
                }
                if(keepBreakChar != 0)
                {
                    breakPos += 1;
                }
                
                String s = txt.substring(lineStart, breakPos);
                // Drops a trailing carriage return so CRLF text breaks like LF.
                if((s.length() > 0) && (s.charAt(s.length() - 1) == '\r'))
                {
                    s = s.substring(0, s.length() - 1);
                }
                
                v.addElement(s);
                
                lineNum++;
                
                if(keepBreakChar != 0)
                {
                    lineStart = breakPos;
                }
                else
                {
                    lineStart = breakPos + 1;
                }
                // The loop's pos++ then resumes scanning at the next line's first character.
                pos = lineStart - 1;
                lineWidth = 0;
                breakPos = -1;
                keepBreakChar = 0;
            }
        }
        
        // The remainder is always appended, so the result has at least one entry, which is empty
        // for empty text; lineCount equals its length.
        v.addElement(txt.substring(lineStart, txt.length()));
        lineCount = lineNum + 1;
        String ret[] = new String[v.size()];
        
        for(int n = 0; n < v.size(); n++)
        {
            ret[n] = (String)v.elementAt(n);
        }
        
        return ret;
    }

    public TextPanel(BaseCanvas font, Sprite images[], String txt, int x, int y, int width, int height, int align)
    {
    	lineCount = 0;
    	lineHeight = 0;
    	visibleLines = 0;
    	firstLine = 0;
        init(font, images, txt, x, y, width, height, align, true);
    }

    public void init(BaseCanvas fnt, Sprite images[], String txt, int px, int py, int width, int height, int align, boolean isPanel)
    {
        font = fnt;
        this.isPanel = isPanel;
        x = px;
        y = py;
        this.width = width;
        this.height = height;
        fontSprites = images;
        lines = wrapText(images, width, txt);
        lineHeight = font.getLineHeight();
        // Panels show only the lines that fit in the height, while other uses show every line.
        visibleLines = Math.min(height / lineHeight, lines.length);
        if(!isPanel)
            visibleLines = lines.length;
        lineX = new int[lines.length];
        // Bit 2 centres the block vertically, e.g. height 100 with three lines of 20 gives offsetY
        // 20; bit 0x20 instead lifts it by the block height. With neither bit, offsetY keeps its
        // previous value.
        if((align & 2) != 0)
            offsetY = height - visibleLines * lineHeight >> 1;
        else
        if((align & 0x20) != 0)
            offsetY -= visibleLines * lineHeight;
        for(int n = 0; n < lines.length; n++)
        {
            // Bit 1 centres each line and bit 8 right-aligns it; otherwise lineX stays 0 for left
            // alignment.
            if((align & 1) != 0)
                lineX[n] = width - font.measureText(lines[n]) >> 1;
            else
            if((align & 8) != 0)
                lineX[n] = width - font.measureText(lines[n]);
        }

    }

    public void paint(Graphics g)
    {
        paintLines(g, null, null);
    }

    public void paintLines(Graphics g, Sprite up, Sprite down)
    {
        // Centres a 240-pixel layout on wider screens, e.g. screen width 320 gives 40.
        int offset = Viewport.screenWidth - 240 >> 1;
        font.setFonts(fontSprites);
        for(int n = firstLine; n < visibleLines + firstLine; n++)
            font.drawString(g, lines[n], x + lineX[n] + offset, y + offsetY + (n - firstLine) * lineHeight, 0);

        // The up and down markers appear only when lines are hidden above or below the window.
        if(firstLine > 0 && up != null)
            up.draw(g, x + width / 2 + offset, y, 0);
        if(firstLine + visibleLines < lines.length && down != null)
            down.draw(g, x + width / 2 + offset, y + height, 0);
    }

    public void scroll(int direction)
    {
        // Direction 1 scrolls up and 2 down, each stopping at the first or last full window.
        if(direction == 1 && firstLine > 0)
            firstLine--;
        if(direction == 2 && firstLine + visibleLines < lines.length)
            firstLine++;
    }

    public int x;
    public int y;
    public int width;
    public int height;
    public String lines[];
    public int lineX[];
    public int lineCount;
    public int lineHeight;
    public int offsetY;
    public int visibleLines;
    public int firstLine;
    public boolean isPanel;
    public Sprite fontSprites[];
    private BaseCanvas font;
    private static Vector cache = new Vector();

}
