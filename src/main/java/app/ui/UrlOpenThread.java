/*
 * Reads the gplus-url application property and passes it to platformRequest, using a fixed string
 * when the property is absent; any exception is only printed.
 */
package app.ui;

import javax.microedition.midlet.MIDlet;

import midlet.CMIDlet;

final class UrlOpenThread extends Thread {
   public final void run() {
      try {
         String url;
         if((url = CMIDlet.instance.getAppProperty("gplus-url")) == null) {
            url = "  ";
         }

         CMIDlet.instance.platformRequest(url);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
