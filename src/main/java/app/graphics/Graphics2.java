package app.graphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Graphics with the calls the screens use: strings at any anchor (VCENTER included),
 * outlined strings, translucent fills, image regions and wrapped text.
 */
public final class Graphics2 {
    private final Graphics g;

    public Graphics2(Graphics g) {
        this.g = g;
    }

    public final Graphics getGraphics() {
        return g;
    }

    public final void setColor(int color) {
        g.setColor(color);
    }

    public final int getColor() {
        return g.getColor();
    }

    public final void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Fills with the current colour at the given alpha, 0 (clear) to 255 (opaque). */
    public final void fillRect(int x, int y, int w, int h, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        int argb = alpha << 24 | g.getColor() & 0xffffff;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public final void drawImage(Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    public final void drawImage(Image img, int sx, int sy, int w, int h, int dx, int dy, int anchor, int transform) {
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
    }

    /** MIDP refuses VCENTER for text, so it is turned into TOP half a line higher. */
    public final void drawString(String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= lineHeight() / 2;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    /** Draws the text in color, outlined one pixel around in outlineColor unless that is -1. */
    public final void drawString(String text, int x, int y, int anchor, int color, int outlineColor) {
        if (outlineColor != -1) {
            g.setColor(outlineColor);
            drawString(text, x - 1, y, anchor);
            drawString(text, x + 1, y, anchor);
            drawString(text, x, y - 1, anchor);
            drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        drawString(text, x, y, anchor);
    }

    /**
     * Draws text wrapped at width w inside the box, '&' starting a new line, moved scroll pixels
     * down (negative scrolls up) and clipped to the box. Returns the height of all the lines.
     */
    public final int drawWrapped(String text, int scroll, int x, int y, int w, int h, int style) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int lineH = lineHeight();
        int lines = 0;
        int start = 0;
        int width = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '&';
            int cw = c == '&' ? 0 : charWidth(c);
            if (c == '&' || width + cw > w && i > start) {
                g.drawString(text.substring(start, i), x, y + scroll + lines * lineH, Graphics.TOP | Graphics.LEFT);
                lines++;
                start = c == '&' ? i + 1 : i;
                width = 0;
            }
            width += cw;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        return lines * lineH;
    }

    public static int charWidth(char c) {
        return Font.getDefaultFont().charWidth(c);
    }

    public static int lineHeight() {
        return Font.getDefaultFont().getHeight();
    }
}
