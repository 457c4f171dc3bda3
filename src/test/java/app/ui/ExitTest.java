package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Emulator;
import app.Input;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExitTest {
    @Test
    public void confirmedExitShowsTheMoreGamesPromptThatOpensTheAddressAndQuits() throws Exception {
        Emulator.world();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Emulator.frame(4);
            Emulator.frame(Input.confirm);
            Emulator.frame(Input.cancel);
            assertEquals(0x283450, Emulator.pixel(Emulator.screen(), 5, 5));
            Emulator.frame(Input.confirm);
            Emulator.frame(Input.confirm);
            assertEquals(0, Emulator.pixel(Emulator.screen(), 5, 5));
            assertTrue(out.toString().indexOf("more-games") < 0);
            // The step that quits runs the update alone: once the loop thread has destroyed the
            // MIDlet, a repaint is never served, so nothing may wait for one after this.
            Input.press(Input.confirm);
            Input.release(Input.confirm);
            Input.nextFrame();
            Emulator.world().update();
            // The headless device prints the address from a thread of its own, so the two lines
            // may come in either order.
            for (int i = 0; i < 40 && (out.toString().indexOf("notifyDestroyed") < 0
                    || out.toString().indexOf("more-games") < 0); i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(old);
        }
        String log = out.toString();
        assertTrue(log, log.indexOf("http://localhost:8080/more-games") >= 0);
        assertTrue(log, log.indexOf("notifyDestroyed") >= 0);
    }
}
