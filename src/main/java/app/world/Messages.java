/*
 * Holds one message at a time: show replaces it and starts a 30-frame countdown, update lowers the
 * countdown once per frame, and draw paints only while frames remain.
 */
package app.world;

import app.graphics.Graphics2;

/** The line of text shown over play for a while. */
public final class Messages {
    private String text;
    private String detail;
    private int ticks;

    /** Type 0 shows the given text; 8, 9 and 15 their own. */
    public final void show(byte type, byte icon, String text, String detail) {
        switch (type) {
        case 8:
            text = "武功冷却中";
            break;
        case 9:
            text = "内力不足";
            break;
        case 15:
            text = "此处不能施展武功";
            break;
        default:
            break;
        }
        // For types 8, 9 and 15 the given text is replaced, but detail is still kept.
        this.text = text;
        this.detail = detail;
        ticks = 30;
    }

    public final void update() {
        if (ticks > 0) {
            ticks--;
        }
    }

    public final void draw(Graphics2 g) {
        if (ticks > 0) {
            int lineH = Graphics2.lineHeight();
            g.setColor(0);
            // The box fits two text lines plus 4 px, and both lines are centred at x 120 with
            // TOP|HCENTER (17).
            g.fillRect(20, 40, 200, lineH * 2 + 4, 160);
            g.drawString(text, 120, 42, 17, 16776960, -1);
            g.drawString(detail, 120, 42 + lineH, 17, 16777215, -1);
        }
    }
}
