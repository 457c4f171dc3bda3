package engine.unit;

import app.graphics.Graphics2;
import app.sprite.SpriteBank;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A unit's animations, read from a text resource: "image path", "size w h" (one frame), "reach
 * n" (depth of the attack area) and per animation "anim id frames row move hitFrame eventFrame
 * event". Frame f of an animation is the sheet cell at column f of its row; move is the step per
 * frame, hitFrame the frame whose attack area hits (-1 none) and event the state entered on
 * eventFrame (-1 none).
 */
public final class UnitSprite {
    public static final int FRAMES = 0, ROW = 1, MOVE = 2, HIT = 3, EVENT_FRAME = 4, EVENT = 5;

    private Image image;
    public int width;
    public int height;
    public int reach;
    public short[][] anims = new short[0][];

    public static UnitSprite load(String path) {
        UnitSprite sprite = new UnitSprite();
        try {
            Vector lines = SpriteBank.readLines(path);
            for (int i = 0; i < lines.size(); i++) {
                String[] t = SpriteBank.split((String) lines.elementAt(i));
                if (t.length == 0 || t[0].startsWith("#")) {
                    continue;
                }
                if (t[0].equals("image")) {
                    sprite.image = Image.createImage(t[1]);
                } else if (t[0].equals("size")) {
                    sprite.width = Integer.parseInt(t[1]);
                    sprite.height = Integer.parseInt(t[2]);
                } else if (t[0].equals("reach")) {
                    sprite.reach = Integer.parseInt(t[1]);
                } else if (t[0].equals("anim")) {
                    int id = Integer.parseInt(t[1]);
                    if (id >= sprite.anims.length) {
                        short[][] grown = new short[id + 1][];
                        System.arraycopy(sprite.anims, 0, grown, 0, sprite.anims.length);
                        sprite.anims = grown;
                    }
                    sprite.anims[id] = new short[6];
                    for (int k = 0; k < 6; k++) {
                        sprite.anims[id][k] = Short.parseShort(t[k + 2]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return sprite;
    }

    /** Draws frame of the animation centred on (x, y), mirrored when flip is set. */
    public final void draw(Graphics2 g, int animation, int frame, int x, int y, boolean flip) {
        if (animation < 0 || animation >= anims.length || anims[animation] == null) {
            return;
        }
        g.drawImage(image, frame * width, anims[animation][ROW] * height, width, height, x, y,
                Graphics.HCENTER | Graphics.VCENTER, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
    }
}
