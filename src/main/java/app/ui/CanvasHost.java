/*
 * Contract for a canvas that can be shown, hidden and refreshed, and that reports its size.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;

public interface CanvasHost {
   void show();

   void hide();

   void refresh();

   int getWidth();

   int getHeight();

   Canvas getCanvas();
}
