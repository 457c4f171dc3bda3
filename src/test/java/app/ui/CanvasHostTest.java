/*
 * Boots the emulated game, checks that the current displayable is a CanvasHost acting as its own
 * canvas and sizing the screen, and checks that it stays current after a hide and show.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.Emulator;
import app.GameSession;
import app.sprite.SpriteRenderer;

import org.junit.Test;

public class CanvasHostTest {
    @Test
    public void theGameRunsOnItsCanvasThroughTheHostContract() throws Exception {
        Emulator.world();
        CanvasHost host = (CanvasHost) Emulator.display().getCurrent();
        assertSame(host, host.getCanvas());
        Emulator.frame(0);
        assertEquals(host.getWidth(), GameSession.getScreen().width);
        assertEquals(320, GameSession.getScreen().height);
        assertArrayEquals(new int[] {0, 0, 0, 240, 320}, SpriteRenderer.currentRect);
        host.hide();
        host.show();
        // The pause gives the show call time to take effect before the current displayable is
        // read.
        Thread.sleep(200);
        assertSame(host, Emulator.display().getCurrent());
    }
}
