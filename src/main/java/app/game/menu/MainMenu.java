/*
 * Runs the title menu: handleInput moves the selection and turns a confirm press into a return
 * code or an overlay flag, and drawMenu paints the menu plus whatever overlay those flags select.
 * The overlay flags are tested in a fixed order in handleInput, so only the first set one receives
 * input in a frame. Help and about are closed from drawMenu through showDialog, whose static
 * scroll state loadPanel resets. The constructor and unload acquire and release sprite bank 0,
 * while loadTips, drawLoading and unloadTips form a separate static sequence for a loading screen
 * with a tip and a progress bar.
 */
package app.game.menu;

import app.GameSession;
import app.Input;
import app.game.Audio;
import app.graphics.Graphics2;
import app.sprite.MenuCursor;
import app.sprite.SpriteBank;
import app.sprite.SpriteRenderer;
import app.ui.GameCanvas;
import app.util.Probability;

import javax.microedition.lcdui.Image;

public final class MainMenu extends SpriteRenderer {
   private static final int layoutId;
   private int[][] layout;
   private boolean showNoSave;
   private boolean showHelp;
   private boolean showAbout;
   private boolean showExitConfirm;
   private boolean hasSave;
   private boolean showMoreGames;
   // Display order of the menu entries; each value selects the action in handleInput
   private static byte[] menuOrder;
   private short tick;
   private byte selectedIndex;
   private Image background;
   private static final int panelResId;
   private static final int arrowUpId;
   private static final int arrowDownId;
   private static int[][] panelFrames;
   private static int scrollOffset;
   private static final int tipsPanelId;
   private static final int animBaseId;
   private static int[][] tipsLayout;
   private static int tipIndex;
   private static short animFrame;
   private static String[] tips;

   public MainMenu() {
      SpriteBank.load(0, -1, -1);
      this.layout = SpriteRenderer.getCells(layoutId);
      this.background = MenuCursor.loadImage("/fengmian.png");
   }

   /**
    * Must run before the menu is shown, so that continue knows whether a record exists.
    */
   public final void loadSaveState() {
      this.selectedIndex = 0;
      this.tick = 0;
      this.hasSave = GameSession.current().hasRecord("ARPG_GAME", 1);
   }

   /**
    * Drops the layout and background and releases the bank loaded in the constructor, so drawMenu
    * must not be called afterwards.
    */
   public final void unload() {
      this.layout = null;
      SpriteBank.release(0, -1, -1);
      this.background = null;
   }

   /**
    * Returns 1 to start a new game, 2 to continue from a save, and 0 in every other case,
    * including while any overlay is open.
    */
   public final byte handleInput() {
      // Help and about ignore input here because showDialog, called from drawMenu, handles their
      // scrolling and closing.
      if (this.showHelp) {
         return 0;
      } else if (this.showAbout) {
         return 0;
      } else if (this.showMoreGames) {
         if (Input.isPressed(Input.confirm)) {
            Input.consume();
            GameSession.current().exit();
            GameCanvas.open();
         }

         if (Input.isPressed(Input.cancel)) {
            Input.consume();
            GameSession.current().exit();
         }

         return 0;
      } else if (this.showExitConfirm) {
         // Confirming exit does not leave at once; it swaps to the showMoreGames overlay, whose
         // confirm or cancel then exits the session.
         if (Input.isPressed(Input.confirm)) {
            Input.consume();
            this.showExitConfirm = false;
            this.showMoreGames = true;
         }

         if (Input.isPressed(Input.cancel)) {
            Input.consume();
            this.showExitConfirm = false;
         }

         return 0;
      } else if (this.showNoSave) {
         if (Input.isPressed(Input.confirm)) {
            Input.consume();
            this.showNoSave = false;
         }

         return 0;
      } else {
         // Key code 4 moves back with wraparound: from index 0 it goes to -1 and is reset to 7,
         // the last slot, which maps to action 6.
         if (Input.isPressed(4)) {
            Input.consume();
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
               this.selectedIndex = (byte)(menuOrder.length - 1);
            }
         }

         // Key code 8 moves forward, wrapping from index 7 back to 0.
         if (Input.isPressed(8)) {
            Input.consume();
            ++this.selectedIndex;
            if (this.selectedIndex >= menuOrder.length) {
               this.selectedIndex = 0;
            }
         }

         if (Input.isPressed(Input.confirm)) {
            Input.consume();
            switch(menuOrder[this.selectedIndex]) {
            case 0:
               return 1;
            case 1:
               // Without a save the call stays on the menu and raises the no-save notice, which
               // only confirm dismisses.
               if (this.hasSave) {
                  return 2;
               }

               this.showNoSave = true;
               break;
            case 2:
               this.showHelp = true;
               // Resets scrollOffset and loads panelFrames, which showDialog reads on its first
               // frame.
               loadPanel();
               break;
            case 3:
               this.showAbout = true;
               loadPanel();
               break;
            case 4:
               if (Audio.isMusicOn()) {
                  Audio.disableMusic();
               } else {
                  Audio.enableMusic();
               }
               break;
            case 5:
               if (Audio.isSoundOn()) {
                  Audio.disableSound();
               } else {
                  Audio.enableSound();
               }
               break;
            case 6:
               this.showExitConfirm = true;
               break;
            case 7:
               GameSession.current().exit();
               GameCanvas.open();
            }
         }

         return 0;
      }
   }

   public final void drawMenu(Graphics2 g) {
      // Points the inherited frameTable at this menu's layout before drawing, since the base
      // renderer draws from it.
      this.frameTable = this.layout;
      if (this.background != null) {
         g.drawImage(this.background, 120, 160, 3);
      }

      SpriteRenderer.drawLayout(g, layoutId);
      this.offsets = this.frameTable[0];
      String label = "";
      g.setColor(16777215);
      // The label reflects the current action, and the music and sound entries show their live on
      // or off state each frame.
      switch(menuOrder[this.selectedIndex]) {
      case 0:
         label = "<开始新游戏>";
         break;
      case 1:
         label = "<继续游戏>";
         break;
      case 2:
         label = "< 帮助 >";
         break;
      case 3:
         label = "< 关于 >";
         break;
      case 4:
         label = Audio.isMusicOn() ? "< 音乐 开 >" : "< 音乐 关 >";
         break;
      case 5:
         label = Audio.isSoundOn() ? "< 音效 开 >" : "< 音效 关 >";
         break;
      case 6:
         label = "<退出游戏>";
         break;
      case 7:
         label = "<更多精彩>";
         // This entry alone is drawn in a different color, which drawText picks up through
         // g.getColor().
         g.setColor(16711680);
      }

      SpriteRenderer.drawText(g, label, this.offsets, 3, g.getColor(), 0, 0);
      ++this.tick;
      if (this.showNoSave) {
         g.setColor(0);
         g.fillRect(40, 152, 160, 16, 160);
         g.drawString("没有有效的存档", 120, 160, 3, 16777215, 0);
      }

      if (this.showExitConfirm) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("确认退出游戏？", 120, 160, 3);
         g.drawString("确认", 0, 320, 36);
         g.drawString("取消", 240, 320, 40);
      }

      if (this.showExitConfirm) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("确认退出游戏？", 120, 160, 3);
         g.drawString("确认", 0, 320, 36);
         g.drawString("取消", 240, 320, 40);
      }

      if (this.showMoreGames) {
         GameCanvas.paint(g.getGraphics(), 240, 320);
      }

      // showDialog returns 1 only on a cancel press, which clears the flag so input returns to the
      // main menu next frame.
      if (this.showHelp && showDialog(g, "帮助", "<战斗操作>&方向键或数字2、4、6、8键控制主角移动&中间键或数字5键攻击&游戏中左软键调出系统菜单&<菜单操作>&方向键或数字2、4、6、8键移动光标；&左软键确认，右软键返回；", 1) == 1) {
         this.showHelp = false;
      }

      if (this.showAbout && showDialog(g, "关于", "&游戏名称：&傲武天劫&游戏发行商：示例互动娱乐&游戏提供商：样例数字工作室&客服电话：&000-00000000&EMAIL：&support@publisher.example", 1) == 1) {
         this.showAbout = false;
      }

   }

   /**
    * Help and about share this static panel data and scroll offset, so opening either starts
    * scrolled to the top.
    */
   public static void loadPanel() {
      panelFrames = SpriteRenderer.getCells(panelResId);
      scrollOffset = 0;
   }

   // Draws a scrollable text panel; returns 1 once the user backs out
   public static byte showDialog(Graphics2 g, String title, String text, int style) {
      g.setColor(16050123);
      g.fillRect(0, 0, 240, 320);
      int[] cell = panelFrames[0];
      SpriteRenderer.drawPanel(g, cell[1], cell[2], cell[3], cell[4], -1, 0, 15714188, 0);
      cell = panelFrames[1];
      g.setColor(0);
      SpriteRenderer.drawText(g, title, cell, 3, 0, -1, 0);
      cell = panelFrames[2];
      g.setColor(0);
      int textHeight = g.drawWrapped(text, scrollOffset, cell[1], cell[2], cell[3], cell[4], 1);
      if (Input.isHeld(1)) {
         scrollOffset += 4;
         if (scrollOffset > 0) {
            scrollOffset = 0;
         }
      } else if (Input.isHeld(2)) {
         scrollOffset -= 4;
         // When the text fits inside the area there is nothing to scroll, so the offset is pinned
         // at 0.
         if (textHeight < cell[4]) {
            scrollOffset = 0;
         } else if (scrollOffset < cell[4] - textHeight) {
            scrollOffset = cell[4] - textHeight;
         }
      } else if (Input.isPressed(Input.cancel)) {
         Input.consume();
         return 1;
      }

      // The down arrow appears while text remains below the area, the up arrow while the view is
      // scrolled away from the top.
      if (scrollOffset > cell[4] - textHeight) {
         SpriteRenderer.drawSprite(g, arrowDownId, panelFrames[4]);
      }

      if (scrollOffset < 0) {
         SpriteRenderer.drawSprite(g, arrowUpId, panelFrames[3]);
      }

      g.setColor(0);
      g.drawString("返回", 240, 320, 40);
      return 0;
   }

   /**
    * Must run before drawLoading, which reads tipsLayout and tipIndex; the tip is chosen once per
    * load, not per frame.
    */
   public static void loadTips() {
      SpriteBank.load(4, -1, -1);
      tipsLayout = SpriteRenderer.getCells(tipsPanelId);
      tipIndex = Probability.nextInt(tips.length);
   }

   public static void unloadTips() {
      SpriteBank.release(4, -1, -1);
      tipsLayout = null;
   }

   /**
    * Draws one frame of the loading screen; percent is expected in 0 to 100, since it directly
    * scales the clip width.
    */
   public static void drawLoading(Graphics2 graphics, int percent) {
      SpriteRenderer.drawPanel(graphics, 0, 0, 240, 320, 0, -1, -1, -1);
      SpriteRenderer.drawLayout(graphics, tipsPanelId);
      SpriteRenderer.drawText(graphics, "小提示", tipsLayout[1], 6, 11927040, 3801132, 0);
      int[] cell = tipsLayout[2];
      graphics.setColor(11927040);
      graphics.drawWrapped(tips[tipIndex], 0, cell[1], cell[2], cell[3], cell[4], 1);
      cell = tipsLayout[3];
      // Clip the progress animation to the loaded fraction of the bar
      graphics.setClip(cell[1], cell[2], cell[3] * percent / 100, cell[4]);
      // animFrame is wrapped by the cell count before use, so the sprite id stays within the
      // animation's cells as the counter grows.
      SpriteRenderer.drawSprite(graphics, animBaseId + (animFrame %= SpriteRenderer.cellCount(animBaseId)), cell);
      ++animFrame;
      // Restores the full-screen clip so the percentage text and later drawing are not cut off.
      graphics.setClip(0, 0, 240, 320);
      SpriteRenderer.drawText(graphics, percent + "%", cell, 3, 16776960, 0, 0);
   }

   static {
      // Resource ids are built by packRgb from three parts; ids sharing their first part come from
      // the same sprite bank loaded or released elsewhere in this class.
      layoutId = SpriteRenderer.packRgb(0, 1, 0);
      menuOrder = new byte[]{0, 1, 7, 2, 3, 4, 5, 6};
      panelResId = SpriteRenderer.packRgb(0, 3, 0);
      arrowUpId = SpriteRenderer.packRgb(0, 3, 1);
      arrowDownId = SpriteRenderer.packRgb(0, 3, 2);
      tipsPanelId = SpriteRenderer.packRgb(4, 1, 0);
      animBaseId = SpriteRenderer.packRgb(4, 2, 0);
      tips = new String[]{"护体罩可以吸收敌人的攻击，按“0”键可以开启护体罩。", "要先把轻功设置为快捷键，才能使用。轻功有一定几率闪避敌人进攻 和双击方向键瞬移。", "游戏有五个境界，达到境界边缘时，内力强度就不会在增长，需要突 破境界才能继续增长！突破境界需要服用对应的丹药。", "想提升实力？多增加内力强度，和锻炼装备吧！", "达到真罡境后，武功就能打出剑气、剑光了。", "在每个境界都达到大圆满时，突破到下一个境界，实力会更强！", "每种武功都有一定几率产生暴击，暴击伤害跟主角的内力强度相关。 内力强度越高，暴击伤害越大！", "不要给敌人围起来，不然你会死的很难看。通过轻功闪避、瞬移和开 启护体罩会很好的解决问题。"};
   }
}
