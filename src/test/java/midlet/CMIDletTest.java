/*
 * Checks the MIDlet lifecycle on the emulated device: a confirm press brings up the screen the
 * test identifies by the colour at (5, 5), a second startApp returns to the same canvas without
 * that screen, and destroyApp stops the game loop.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import app.Emulator;
import app.Input;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class CMIDletTest {
    /**
     * Scans every live thread's stack for a GameWorld.run frame, returning true while any thread
     * is inside that method.
     */
    private static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("app.world.GameWorld") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pauseHoldsTheGameAndASecondStartGoesOnUntilDestroy() throws Exception {
        Emulator.world();
        Displayable canvas = Emulator.display().getCurrent();
        Input.press(Input.confirm);
        Input.release(Input.confirm);
        Thread.sleep(300);
        assertEquals(0x283450, Emulator.pixel(Emulator.screen(), 5, 5));
        CMIDlet.instance.startApp();
        Thread.sleep(500);
        assertSame(canvas, Emulator.display().getCurrent());
        assertNotEquals(0x283450, Emulator.pixel(Emulator.screen(), 5, 5));
        CMIDlet.instance.destroyApp(true);
        Thread.sleep(300);
        assertFalse(loopRunning());
    }
}
