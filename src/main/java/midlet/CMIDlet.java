/*
 * Lifecycle entry: the first startApp builds a GameWorld and a GameCanvas over it, every startApp
 * shows that canvas, and pause and destroy forward to the world.
 */
package midlet;

import app.ui.GameCanvas;
import app.world.GameWorld;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
   private static GameWorld gameThread;
   private static GameCanvas gameCanvas;
   /**
    * Set in the constructor; UrlOpenThread reaches the running MIDlet through it.
    */
   public static CMIDlet instance;
   private AppState state = new AppState();
   public Displayable currentDisplayable;

   public CMIDlet() {
      instance = this;
   }

   public void startApp() {
      System.out.println("Hack KEmulator (Disable memory view)");
      // Null only before the first start, so a resume reuses the existing world and canvas.
      if(this.currentDisplayable == null) {
         gameThread = new GameWorld(this);
         gameCanvas = new GameCanvas(this, gameThread);
         this.currentDisplayable = gameCanvas;
      }

      Display.getDisplay(instance).setCurrent(this.currentDisplayable);
   }

   public void pauseApp() {
      gameThread.hideNotify();
   }

   public void destroyApp(boolean unconditional) {
      gameThread.shutdown();
      gameThread = null;
   }
}
