/*
 * Runs a level-based game on a MIDP Canvas. A loop thread latches key events into per-frame bit
 * masks, updates whichever screen gameState selects, then repaints and waits for that paint before
 * pacing the frame. Screens hand over through setState, which clears key input, and several
 * screens change state from their draw methods because paint also reads keys. During play the
 * sprites vector holds the hud and the level objects; it is sorted by zOrder each frame and
 * updated in that order until no Obstacle is left. Purchase menus send SMS messages through
 * SmsSender on separate threads that write back into this canvas's fields. The sent counts and the
 * highest level reached persist in the smscount record, and the music and effects flags in the
 * sound record.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import com.game5u.action.AnimPlayer;
import com.game5u.util.GameUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and main loop. A background thread updates the current state about every 33 ms and
 * then repaints. gameState selects the state: 0 logo, 1 face, 2 main menu, 3 playing, 5 settings, 6
 * paged help, 8 game over, 9 win, 10 scrolling text, 11 send menu, 12 level select. run has no
 * case for states 8, 9, 11 and 12, so those states read their keys inside paint.
 */
public final class FrogCanvas extends Canvas implements Runnable {
   /**
    * Set by the exit menu entry; run then leaves its loop and calls notifyDestroyed on the MIDlet.
    */
   public boolean finished = false;
   /**
    * Cleared for the whole of paint and set again at its end; run skips its update step while it
    * is false, so state does not change halfway through a frame being drawn.
    */
   public boolean ready = true;
   public static boolean debugMode = false;
   /**
    * Counts updated frames, not painted ones; scrollText uses its parity to move the text only
    * every second frame.
    */
   public static long frameCount;
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Row pitch for wrapped text and the height of the soft key strip: the font height plus two
    * pixels of spacing.
    */
   public static final int lineHeight = font.getHeight() + 2;
   /**
    * keysHeld follows the keys currently down. The two buffers collect press and release events
    * from the platform callbacks until latchKeys copies all three into the State fields once per
    * frame and clears the buffers.
    */
   private static int keysHeld = 0;
   private static int keysPressedBuffer = 0;
   private static int keysReleasedBuffer = 0;
   private static int keysHeldState = 0;
   private static int keysPressedState = 0;
   private static int keysReleasedState = 0;
   /**
    * Chooses which raw key codes keyToMask treats as soft keys, fire and directions, and which
    * corner each label goes to in drawButtons; values 0 and 2 behave the same in both.
    */
   public static int keyLayout = 2;
   public boolean soundOn = true;
   public boolean effectsOn = true;
   public static int titleY = 20;
   AnimPlayer logoAnim;
   /**
    * Built by startLevel on first use and reused for every later level through setLevel.
    */
   protected static LevelStage stage;
   /**
    * Holds the hud and the level's sprites; sortSprites reorders it each play frame, so drawing
    * and updating both run in ascending zOrder.
    */
   public static Vector sprites = new Vector();
   public static Hud hud;


   public Image dialogImage;
   SmsSender smsSender;
   /**
    * Assigning through setState also clears the key state, so the key that caused a change does
    * not act again in the new state.
    */
   public int gameState = 0;
   /**
    * drawTutorial shows a hint for values 0 to 3 and nothing from 4 on; keyPressed moves it from 3
    * to 4, so any key dismisses the last hint.
    */
   static int tutorialStep = 0;
   Image faceImage;
   public static FrogCanvas instance;
   /**
    * Text screen state: skipAvailable enables the skip key, scrollY is the y of the first line and
    * falls toward scrollLimit, and nextState is the state recorded for leaving the text or help
    * screen.
    */
   public boolean skipAvailable;
   public int scrollY;
   public int scrollLimit;
   public int nextState;
   public String errorText;
   /**
    * When true, main menu entry 1 returns to the level in progress instead of starting a new one.
    */
   boolean resumeEnabled;
   /**
    * Menu cursor, 0 to 4; menuSequence is the menuAnim sequence currently played or shown for it.
    */
   int menuIndex;
   AnimPlayer menuAnim;
   boolean animPlaying = false;
   int menuSequence = 0;
   String[] dialogTexts = {"啊！可恶的青蛙怎么跳到我身上来了。",
         "大家快看，汽车上居然有只青蛙，快赶走它！",
         "快来人，青蛙跑到我床上了。该死，早知道露营的时候就步抓青蛙玩了"};
   /**
    * Index of the first of the two dialog lines on screen; it advances two lines at a time.
    */
   int dialogPage = 0;
   String[] dialogLines;
   boolean dialogActive;
   /**
    * True while the purchase menu covers a level; run then skips the play update and paint draws
    * the menu over the stage.
    */
   boolean paused = false;

   int dialogX = 13;
   int dialogY = 167;
   /**
    * Keeps a menu start action from running a second time before the state change takes hold;
    * reset and startLevel clear it.
    */
   private boolean actionDone = false;
   /**
    * Working copy of soundOn edited on the settings screen; it replaces soundOn only when the
    * change is confirmed.
    */
   private boolean musicOn;
   Image liveIcon;
   /**
    * Shared loop index for both the draw pass and the update pass over sprites.
    */
   public static int currentSprite = 0;
   public String titleText;
   public boolean pauseMenuOpen = false;
   public BgPlayer bgPlayer;
   /**
    * While true, run skips updating, latching and repainting.
    */
   boolean busy = false;
   boolean scrollRight = true;
   Image numberImage;
   /**
    * Current level, 1 to 10; startLevel indexes levelSteps with level - 1.
    */
   int level = 2;
   /**
    * True while the camera pan at level start runs; scrollRight tells which half of the pan is
    * under way.
    */
   boolean levelIntro = false;
   /**
    * Step allowance for each level, copied into hud.steps by startLevel; level 3 reads
    * levelSteps[2] and gets 20 steps.
    */
   int[] levelSteps = {20, 15, 20, 15, 16, 25, 10, 18, 15, 8};
   DialogBox scene;
   Image timeIcon;
   Image stepIcon;
   Image levelIcon;
   String[] pageLines;
   int pageIndex = 0;
   int pageCount;
   Image helpBack;
   /**
    * Scratch array for sortSprites and quickSort; it is only set while a sort is running.
    */
   Sprite[] sortBuffer;
   private Image cornerImage;
   AnimPlayer popupAnim;
   /**
    * When 0, drawPopup clears the whole screen before drawing the animation; any other value draws
    * it over the current screen.
    */
   int popupPhase = 1;
   int popupSequence;
   int popupTimes;
   /**
    * While true, run updates only the popup and paint draws it on top of the current state.
    */
   boolean popupOpen = false;
   Image winImage;
   /**
    * Purchase offers shown by prepareSend; entry 2 is left out once sentCountB has reached 3.
    */
   String[] menuItems = {"只需1元重新挑战本关", "1.5元立刻复活并获3条生命", "开启关卡保存功能4.5元", "购买此游戏全部功能6元"};
   int[] menuStart = new int[4];
   Image rectIcon;
   Image selectIcon;
   int selectedItem = 0;
   /**
    * Purchase menu phase: 0 choosing, 1 waiting for the send thread, 2 showing the failure
    * message.
    */
   int sendState = 0;
   /**
    * Panel height in pixels, derived from the number of wrapped menu lines; see prepareSend.
    */
   int menuHeight;
   int menuCount;
   String[] menuLines;
   String[] sendResultLines;
   /**
    * Indexed by the number of messages still to send minus one, so the prompt can say how many
    * messages will go out.
    */
   char[] chineseNumerals = {'一', '二', '三', '四'};
   /**
    * Checked by the send loops before each message; when true they stop early.
    */
   boolean sendCancelled = false;
   /**
    * Purchase chosen: 1 retries the level, 2 revives, 3 sends the level save series and 6 the full
    * game series; the send thread reads it to pick the messages and the outcome.
    */
   int pendingAction = 0;
   boolean sendConfirmed = true;
   /**
    * Messages of the full game series already sent, 0 to 4, and below it those of the level save
    * series, 0 to 3; reaching 4 or 3 marks that purchase complete, and both counts are saved after
    * every sent message.
    */
   byte sentCount;
   byte sentCountB;
   Image levelLabelImage;
   Image pointImage;
   Image levelDigits;
   /**
    * Zero-based cursor on the level select screen; confirming starts level selectedLevel + 1.
    */
   int selectedLevel;
   /**
    * Highest level started so far; it is stored as the third byte of the smscount record and
    * bounds the level select cursor.
    */
   int maxLevel = 1;
   /**
    * Status of the level save panel; its values are listed in drawLevelSelect.
    */
   int levelSaveStatus = 0;
   /**
    * While true, the level select screen shows the level save offer and ignores its cursor keys.
    */
   boolean levelSavePending = false;

   /**
    * Creates the SMS sender and restores saved counts and sound settings before the loop thread
    * starts, so the first frame already sees them. State 1 opens on the face image; any other
    * value plays the logo animation and forces gameState to 0.
    */
   protected final void init(int state) {
      this.smsSender = new SmsSender(GameMIDlet.midlet, "/game.png");
      this.loadSmsCount();
      this.loadSound();
      this.cornerImage = GameUtil.loadImage("/angle");
      this.gameState = state;
      instance = this;
      if(state == 1) {
         this.loadFace();
      } else {
         this.loadLogo();
      }

      (new Thread(this)).start();
   }

   /**
    * Forces state 0 whatever init was asked for; run advances the animation each frame and calls
    * endLogo once it finishes.
    */
   private void loadLogo() {
      this.logoAnim = new AnimPlayer("/logo.bin");
      this.gameState = 0;
   }

   private void loadFace() {
      this.faceImage = GameUtil.loadImage("/face.png");
      this.gameState = 1;
   }

   /**
    * Switches to the face image, unregisters the logo animation from AnimPlayer.players through
    * its entry, and drops the reference so the memory can be reclaimed.
    */
   private void endLogo() {
      this.loadFace();
      AnimPlayer.players.remove(this.logoAnim.entry);
      this.logoAnim = null;
      System.gc();
   }

   /**
    * Draws the soft key labels in the bottom corners. Each label can be a String or an Image, and
    * null draws nothing; strings sit at y 208 - lineHeight and images align to the bottom edge.
    * With keyLayout 1, leftLabel goes to the right corner, right-aligned to x 167, and rightLabel
    * goes to x 9; other layouts swap the sides. The clip is reset to the full 176 by 208 screen
    * first.
    */
   private static void drawButtons(Graphics g, Object leftLabel, Object rightLabel) {
      g.setClip(0, 0, 176, 208);
      int hintY = 208 - lineHeight;
      if(keyLayout == 1) {
         if(leftLabel != null) {
            if(leftLabel instanceof String) {
               String label = leftLabel.toString();
               g.drawString(label, 167 - font.stringWidth(label), hintY, 0);
            } else if(leftLabel instanceof Image) {
               Image img = (Image)leftLabel;
               g.drawImage(img, 167 - img.getWidth(), 208 - img.getHeight(), 0);
            }
         }

         if(rightLabel != null) {
            if(rightLabel instanceof String) {
               g.drawString(rightLabel.toString(), 9, hintY, 0);
            } else if(rightLabel instanceof Image) {
               Image img = (Image)rightLabel;
               g.drawImage(img, 9, 208 - img.getHeight(), 0);
            }
         }
      } else {
         if(rightLabel != null) {
            if(rightLabel instanceof String) {
               String label = rightLabel.toString();
               g.drawString(label, 167 - font.stringWidth(label), hintY, 0);
            } else if(rightLabel instanceof Image) {
               Image img = (Image)rightLabel;
               g.drawImage(img, 167 - img.getWidth(), 208 - img.getHeight(), 0);
            }
         }

         if(leftLabel != null) {
            if(leftLabel instanceof String) {
               g.drawString(leftLabel.toString(), 9, hintY, 0);
            } else if(leftLabel instanceof Image) {
               Image img = (Image)leftLabel;
               g.drawImage(img, 9, 208 - img.getHeight(), 0);
            }
         }
      }

   }

   /**
    * Wraps the text to 146 px, starts it at y 188, the bottom of the drawText window, and enters
    * state 10. scrollLimit is where the first line sits once the last line has passed the top:
    * with 10 lines and a lineHeight of 14 it is 20 - 140 = -120.
    */
   private void showText(String text, int nextState, boolean skippable) {
      this.nextState = nextState;
      this.skipAvailable = skippable;
      this.pageLines = GameUtil.wrapText(font, text, 146);
      this.scrollY = 188;
      this.scrollLimit = -(this.pageLines.length * lineHeight) + 20;
      this.setState(10);
   }

   /**
    * Clips the text to the band from y 20 to 188, so lines entering or leaving the window are cut
    * at its edges; the skip label gets its own strip below that band.
    */
   private void drawText(Graphics g) {
      fillBackground(0, g);
      g.setColor(16777215);
      g.setClip(0, 20, 176, 168);
      
      for(int i = 0; i < this.pageLines.length; ++i) {
         g.drawString(this.pageLines[i], 15, this.scrollY + i * lineHeight, 0);
      }

      if(this.skipAvailable) {
         g.setClip(0, 188, 176, 20);
         drawButtons(g, "跳过", "");
      }

   }

   /**
    * scrollY drops one pixel only on even frames, because the short circuit skips the decrement on
    * odd ones, and the comparison uses the value from before the decrement. From 188 to a limit of
    * -120 that is 309 moves, about 618 frames or 20 seconds at full rate. The end of the scroll,
    * or the 262144 key when skipping is allowed, starts the level held in this.level.
    */
   private void scrollText() {
      if(frameCount % 2L == 0L && this.scrollY-- <= this.scrollLimit || this.skipAvailable && isPressed(262144)) {
         this.startLevel();
      }

   }

   /**
    * Sets the key's bit in both the press buffer and the live held mask, so a press and release
    * within one frame still shows up as a press after latching. A key with no mapping gives mask 0
    * and changes nothing.
    */
   protected final void keyPressed(int keyCode) {
      if(tutorialStep == 3) {
         tutorialStep = 4;
      }

      int mask = keyToMask(keyCode);
      keysPressedBuffer |= mask;
      keysHeld |= mask;
   }

   /**
    * Clears the key from the live held mask and records the release for the next latch.
    */
   protected final void keyReleased(int keyCode) {
      int mask = keyToMask(keyCode);
      keysReleasedBuffer |= mask;
      keysHeld &= ~mask;
   }

   /**
    * Tests the snapshot taken by latchKeys, so the answer stays the same for the whole frame.
    */
   public static final boolean isPressed(int mask) {
      return (keysPressedState & mask) != 0;
   }

   public static final boolean isReleased(int mask) {
      return (keysReleasedState & mask) != 0;
   }

   public static final boolean isHeld(int mask) {
      return (keysHeldState & mask) != 0;
   }

   /**
    * Reads the live mask rather than the snapshot, so it also sees keys that went down after the
    * last latch.
    */
   private static boolean anyHeld() {
      return keysHeld != 0;
   }

   /**
    * Called once per frame before the update. Clearing the buffers means each press or release is
    * seen for exactly one frame.
    */
   private static void latchKeys() {
      keysPressedState = keysPressedBuffer;
      keysReleasedState = keysReleasedBuffer;
      keysHeldState = keysHeld;
      keysPressedBuffer = 0;
      keysReleasedBuffer = 0;
   }

   private void setState(int state) {
      this.gameState = state;
      clearKeys();
   }

   public static final void clearKeys() {
      keysHeld = 0;
      keysPressedBuffer = 0;
      keysReleasedBuffer = 0;
      keysHeldState = 0;
      keysPressedState = 0;
      keysReleasedState = 0;
   }

   /**
    * Maps a raw key code to one bit, folding negative codes to their absolute value first. Number
    * keys 2, 8, 4 and 6 give 2048, 4096, 8192 and 16384, which the screens read as up, down, left
    * and right, and 5 gives 32768 as fire. Star and pound get their own bits, and the other digits
    * use 1 << (code - 47), so KEY_NUM1 (49) gives 4. Remaining codes are read through keyLayout,
    * where 262144 and 524288 act as the two soft keys; anything unknown gives 0.
    */
   private static int keyToMask(int keyCode) {
      int key = keyCode < 0?-keyCode:keyCode;
      int mask = 0;
      if(key == KEY_POUND) {
         mask = 131072;
      } else if(key == KEY_STAR) {
         mask = 65536;
      } else if(key == KEY_NUM5) {
         mask = 32768;
      } else if(key == KEY_NUM2) {
         mask = 2048;
      } else if(key == KEY_NUM8) {
         mask = 4096;
      } else if(key == KEY_NUM4) {
         mask = 8192;
      } else if(key == KEY_NUM6) {
         mask = 16384;
      } else if(key >= KEY_NUM0 && key <= KEY_NUM9) {
         mask = 1 << key - 47;
      } else {
         // Codes that reach here are small values, and the two layouts place fire, the soft keys
         // and the directions on different codes.
         switch(keyLayout) {
         case 0:
         case 2:
            if(key == 5) {
               mask = 32768;
            } else if(key == 6) {
               mask = 262144;
            } else if(key == 7) {
               mask = 524288;
            } else if(key == 1) {
               mask = 2048;
            } else if(key == 2) {
               mask = 4096;
            } else if(key == 3) {
               mask = 8192;
            } else if(key == 4) {
               mask = 16384;
            }
            break;
         case 1:
            if(key == 20) {
               mask = 32768;
            } else if(key == 22) {
               mask = 262144;
            } else if(key == 21) {
               mask = 524288;
            } else if(key == 1) {
               mask = 2048;
            } else if(key == 6) {
               mask = 4096;
            } else if(key == 2) {
               mask = 8192;
            } else if(key == 5) {
               mask = 16384;
            }
         }
      }

      return mask;
   }

   /**
    * Returns to the main menu (state 2). With resumable true, menu entry 1 resumes play in state 3
    * instead of starting over, and the cursor opens on that entry. The counters are reloaded from
    * the record store.
    */
   protected final void reset(boolean resumable) {
      if(this.bgPlayer != null) {
         this.bgPlayer.stop();
      }

      this.faceImage = null;
      this.resumeEnabled = resumable;
      this.menuIndex = this.resumeEnabled?1:0;
      this.menuSequence = this.menuIndex;
      // Starts the menu animation for the cursor's sequence; updateMenu ignores keys until
      // drawMenu sees that sequence finish.
      this.animPlaying = true;
      this.loadMenu();
      this.gameState = 2;
      this.actionDone = false;
      this.loadSmsCount();
   }

   private void loadMenu() {
      this.menuAnim = new AnimPlayer("/menu.bin");
   }

   private static void fillBackground(int color, Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(color);
      g.fillRect(0, 0, 176, 208);
   }

   /**
    * Advances the menu animation inside paint, one step per drawn frame, and clears animPlaying
    * when the sequence ends so updateMenu starts taking keys.
    */
   private void drawMenu(Graphics g) {
      fillBackground(0, g);
      if(this.animPlaying) {
         this.menuAnim.update(this.menuSequence, 1);
         if(this.menuAnim.isFinished(this.menuSequence)) {
            this.animPlaying = false;
         }
      }

      this.menuAnim.draw(this.menuSequence, g, 88, 104);
   }

   /**
    * Down or right moves the cursor forward, wrapping from 4 to 0, and plays sequence menuIndex.
    * Up or left moves it back, wrapping from 0 to 4; landing on 4 shows sequence 4 without
    * animation, while any other entry plays sequence 8 - menuIndex, so moving up from 2 to 1 plays
    * sequence 7. Fire or 262144 runs the entry: 0 tutorial text, 1 play, 2 settings, 3 help, 4
    * exit.
    */
   private void updateMenu() {
      if(!this.animPlaying) {
         // Drops the background image that the settings and help screens load, so it is reloaded
         // on their next visit.
         this.helpBack = null;
         if(isPressed(4096) || isPressed(16384)) {
            ++this.menuIndex;
            if(this.menuIndex == 5) {
               this.menuIndex = 0;
            }

            this.animPlaying = true;
            this.menuSequence = this.menuIndex;
         } else if(isPressed(2048) || isPressed(8192)) {
            --this.menuIndex;
            if(this.menuIndex < 0) {
               this.menuIndex = 4;
            }

            if(this.menuIndex == 4) {
               this.menuSequence = 4;
            } else {
               this.animPlaying = true;
               this.menuSequence = 8 - this.menuIndex;
            }
         } else if(isPressed(32768) || isPressed(262144)) {
            switch(this.menuIndex) {
            case 0:
               if(!this.actionDone) {
                  this.level = 1;
                  tutorialStep = 0;
                  this.actionDone = true;
                  // The text screen ends in startLevel with level 1, so the tutorial path also
                  // begins the game; tutorialStep 0 re-arms the in-game hints.
                  this.showText("               操作指南|   使用2、8、4、6，或导航键调节轨迹球的位置，确认青蛙跳出的方向，5键或导航中键控制力度。|使青蛙跳向目标位置，在规定步数和时间内完成所有目标即可过关。", 0, true);
                  collectGarbage();
               }
               break;
            case 1:
               collectGarbage();
               // Resuming goes straight back to state 3 with the stage, sprites and hud left as
               // they were.
               if(this.resumeEnabled) {
                  this.setState(3);
                  return;
               }

               if(!this.actionDone) {
                  this.actionDone = true;
                  // without a purchase the game starts at level 1, otherwise the level selection opens
                  if((this.sentCount < 4 && this.sentCountB < 3)) {
                     this.level = 1;
                     this.startLevel();
                     collectGarbage();
                  } else {
                     this.setState(12);
                  }
               }
               break;
            case 2:
               this.musicOn = this.soundOn;
               this.setState(5);
               return;
            case 3:
               // help.bin holds the help text as one DataInput UTF string, a two-byte length
               // followed by modified UTF-8; if the read fails the player stays on the menu.
               DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/help.bin"));

               try {
                  this.showHelp(dis.readUTF(), 2, "帮助");
                  return;
               } catch (IOException e) {
                  return;
               } finally {
                  try {
                     dis.close();
                  } catch (IOException e) {
                  }
               }
            case 4:
               // Ends the run loop, which then destroys the MIDlet.
               this.finished = true;
            }
         }

      }
   }

   /**
    * Wraps at 146 px, the same width as the scrolling text, and hands the lines to showPages.
    */
   private void showHelp(String text, int nextState, String title) {
      this.pageLines = GameUtil.wrapText(font, text, 146);
      this.showPages(this.pageLines, nextState, title);
   }

   /**
    * pageCount is the index of the last page, (lines - 1) / 10. For example, 25 lines give pageCount 2,
    * shown as pages 1/3 to 3/3, and 20 lines give pageCount 1.
    */
   private void showPages(String[] lines, int nextState, String title) {
      this.nextState = nextState;
      this.titleText = title;
      this.pageLines = lines;
      this.pageCount = (this.pageLines.length - 1) / 10;
      this.pageIndex = 0;
      this.setState(6);
   }

   /**
    * Draws at most two lines starting at dialogPage, lineHeight apart from (13, 167), stopping
    * early after the last line.
    */
   private final void drawDialog(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setGrayScale(0);
      if(this.dialogLines != null) {
         int count = 0;
         while(count < 2 && this.dialogPage + count < this.dialogLines.length) {
            g.drawString(this.dialogLines[this.dialogPage + count], this.dialogX, this.dialogY + count * lineHeight, 0);
            ++count;
         }
      }

   }

   /**
    * The background image is loaded on first draw and kept until updateMenu releases it. The value
    * shown is musicOn, the choice not yet saved.
    */
   private void drawSettings(Graphics g) {
      if(this.helpBack == null) {
         this.helpBack = GameUtil.loadImage("/helpback.png");
      }

      g.drawImage(this.helpBack, 0, 0, 0);
      g.setColor(0);
      g.drawString("设置", 88, titleY, 65);
      g.setColor(0, 0, 255);
      g.drawString("背景音乐:" + (this.musicOn?"开":"关"), 88, 94, 17);
      g.setColor(0);
      drawButtons(g, "确定", "返回");
   }

   /**
    * Any direction key toggles the working value. Fire or 262144 saves it as soundOn and returns
    * to the menu; 524288 returns without saving. effectsOn is not edited here and is written back
    * unchanged.
    */
   private void updateSettings() {
      if(!isPressed(8192) && !isPressed(16384) && !isPressed(2048) && !isPressed(4096)) {
         if(isPressed(32768) || isPressed(262144)) {
            this.soundOn = this.musicOn;
            this.saveSound();
            this.setState(2);
         } else if(isPressed(524288)) {
            this.setState(2);
         }
      } else {
         this.musicOn = !this.musicOn;
      }

   }

   /**
    * Reads the sound record: byte 0 is music and byte 1 effects, where 1 means on and any other
    * value off. A missing record, or one shorter than two bytes, turns both on.
    */
   private void loadSound() {
      byte[] data = GameUtil.record(true, null, "sound");
      if(data != null && data.length > 1) {
         this.soundOn = data[0] == 1;
         this.effectsOn = data[1] == 1;
      } else {
         this.soundOn = true;
         this.effectsOn = true;
      }

   }

   private void saveSound() {
      byte[] data = new byte[]{(byte)(this.soundOn?1:0), (byte)(this.effectsOn?1:0)};
      GameUtil.record(false, data, "sound");
   }

   /**
    * Anchor 3 is HCENTER | VCENTER, so (x, y) is the centre of the image.
    */
   private void drawFace(Graphics g, int x, int y) {
      g.drawImage(this.faceImage, x, y, 3);
   }

   /**
    * Synchronized and bracketed by ready, so run never updates while a frame is being drawn. An
    * exception in a state's draw is turned into errorText instead of ending the frame, so the
    * popup is still drawn; with debugMode on, that text appears at the top left.
    */
   protected final synchronized void paint(Graphics g) {
      this.ready = false;
      g.setFont(font);
      fillBackground(0, g);

      try {
         switch(this.gameState) {
         case 0:
            this.logoAnim.draw(0, g, 88, 104);
            break;
         case 1:
            this.drawFace(g, 88, 104);
            break;
         case 2:
            this.drawMenu(g);
            break;
         case 3:
            // The stage is drawn first and the sprites follow in vector order, which sortSprites
            // keeps ascending by zOrder, so a higher zOrder is drawn on top.
            stage.draw(g);
            currentSprite = 0;

            while(currentSprite < sprites.size()) {
               Sprite sprite = (Sprite)sprites.elementAt(currentSprite);
               sprite.draw(g);
               ++currentSprite;
            }
            
            // Only one overlay is drawn: the purchase menu, otherwise the dialog box, otherwise
            // the HUD with the optional pause box.
            if(this.paused) {
               this.drawSendMenu(g);
            } else if(this.dialogActive) {
               g.drawImage(this.dialogImage, 0, 208 - this.dialogImage.getHeight(), 0);
               this.drawDialog(g);
            } else {
               if(this.scene != null) {
                  this.scene.draw(g);
               }

               // HUD layout: lives at top left, time at top right, steps at bottom left and level
               // at bottom right, each drawn as digits from numberImage.
               g.drawImage(this.liveIcon, 10, 2, 0);
               this.drawNumber(hud.lives, 25, 4, g);
               g.drawImage(this.timeIcon, 126, 0, 0);
               this.drawNumber(hud.time, 146, 4, g);
               g.drawImage(this.stepIcon, 5, 208 - this.stepIcon.getHeight() - 2, 0);
               this.drawNumber(hud.steps, 40, 196, g);
               g.drawImage(this.levelIcon, 116, 208 - this.levelIcon.getHeight() - 2, 0);
               this.drawNumber(this.level, 146, 196, g);
               // Pause box with soft keys for the main menu and for continuing; run handles those
               // keys.
               if(this.pauseMenuOpen) {
                  g.setColor(0);
                  g.setClip(0, 0, 176, 208);
                  g.fillRect(68, 92, 40, 24);
                  GameUtil.drawText(g, "暂停", 88, 108, 65);
                  g.setColor(0);
                  g.fillRect(0, 208 - lineHeight - 2, 176, lineHeight + 2);
                  g.setColor(16777215);
                  drawButtons(g, "主菜单", "继续");
               }
            }

            // Hints are drawn above every overlay until tutorialStep reaches 4.
            this.drawTutorial(g);
            break;
         case 5:
            this.drawSettings(g);
            break;
         case 6:
            this.drawHelp(g);
            break;
         case 8:
            this.drawGameOver(g);
            break;
         case 9:
            this.drawWin(g);
            break;
         case 10:
            this.drawText(g);
            break;
         case 11:
            this.drawSendMenu(g);
            break;
         case 12:
            this.drawLevelSelect(g);
         }
      } catch (Exception e) {
         this.errorText = "draw:" + this.gameState + e.toString();
         e.printStackTrace();
      }

      if(debugMode && this.errorText != null) {
         g.setClip(0, 0, 176, 208);
         g.setGrayScale(255);
         g.drawString(this.errorText, 0, 0, 0);
      }

      if(this.popupOpen) {
         this.drawPopup(g);
      }

      this.ready = true;
   }

   /**
    * Wraps at 150 px, a little wider than the other text screens, and starts at the first page.
    */
   private void loadDialog(String text) {
      this.dialogPage = 0;
      this.dialogLines = GameUtil.wrapText(font, text, 150);
   }

   private void drawTutorial(Graphics g) {
      if(tutorialStep >= 4) {
         return;
      }

      g.setColor(16776960);
      switch(tutorialStep) {
      case 0:
         drawOutlinedText(g, "按4,6键选方向", 12, 118, 0, 16777215, 0);
         break;
      case 1:
         drawOutlinedText(g, "长按5或中键蓄力", 12, 128, 0, 16776960, 0);
         break;
      case 2:
         drawOutlinedText(g, "抬起5或中键跳起", 12, 138, 0, 16711680, 16776960);
         break;
      case 3:
         drawOutlinedText(g, "你可以附着和跳到", 88, 30, 17, 16777215, 0);
         drawOutlinedText(g, "任意一处，在规定", 88, 50, 17, 16777215, 0);
         drawOutlinedText(g, "的时间和步数内吃", 88, 70, 17, 16777215, 0);
         drawOutlinedText(g, "掉所有的闪烁点过", 88, 90, 17, 16777215, 0);
         drawOutlinedText(g, "关!", 88, 110, 17, 16777215, 0);
      }

   }

   /**
    * Draws the text four times, offset one pixel left, up, right and down, in the first color,
    * then once at (x, y) in the second color, so the first color forms a one-pixel border around
    * text in the second.
    */
   private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int innerColor, int outerColor) {
      g.setColor(innerColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(outerColor);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Also handles its own key: fire moves on to the next level, or after level 10 returns to the
    * main menu. The image is released afterwards and reloaded on the next win.
    */
   private void drawWin(Graphics g) {
      if(this.winImage == null) {
         this.winImage = GameUtil.loadImage("/vec.png");
      }

      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(this.winImage, 88, 104, 3);
      g.setColor(16777215);
      g.drawString("胜利", 88, 208 - lineHeight, 65);
      if(isPressed(32768)) {
         if(this.level < 10) {
            ++this.level;
            this.startLevel();
         } else {
            this.reset(true);
         }

         this.winImage = null;
         System.gc();
      }

   }

   /**
    * Each pass latches keys, runs either the popup or the current state's update, then repaints
    * and waits for that paint through serviceRepaints. Only the part of 33 ms that is left is
    * slept, so a slow frame is followed at once by the next. Update exceptions are printed and the
    * loop goes on.
    */
   public final void run() {
      while(!this.finished) {
         long startTime = System.currentTimeMillis();
         // While busy or while a paint is running, the pass is skipped with no update, no latch
         // and no sleep.
         if(this.busy || !this.ready) {
            continue;
         }

         ++frameCount;
         latchKeys();
         if(this.popupOpen) {
            this.updatePopup();
         } else {
            try {
               switch(this.gameState) {
               case 0:
                  this.logoAnim.update(0, 1);
                  if(this.logoAnim.isFinished(0)) {
                     this.endLogo();
                  }
                  break;
               case 1:
                  if(anyHeld()) {
                     this.reset(false);
                  }
                  break;
               case 2:
                  this.updateMenu();
                  break;
               case 3:
                  // With the pause box open the music stays stopped; 524288 closes the box and
                  // 262144 returns to the menu with resume enabled.
                  if(this.pauseMenuOpen) {
                     if(this.bgPlayer != null) {
                        this.bgPlayer.stop();
                     }

                     if(isPressed(524288)) {
                        this.pauseMenuOpen = false;
                     } else if(isPressed(262144)) {
                        this.reset(true);
                        this.pauseMenuOpen = false;
                     }
                     break;
                  }

                  if(this.dialogActive) {
                     // Only direction keys and fire turn the page; other keys leave the dialog as
                     // it is.
                     if(!isPressed(4096) && !isPressed(8192) && !isPressed(2048) && !isPressed(16384) && !isPressed(32768)) {
                        break;
                     }

                     // If at least one more line exists past this page, the dialog moves on;
                     // otherwise it closes and play begins.
                     if(this.dialogPage + 2 < this.dialogLines.length) {
                        this.dialogPage += 2;
                     } else {
                        this.dialogActive = false;
                        this.dialogLines = null;
                     }
                     break;
                  }

                  // The purchase menu reads its keys in paint, and nothing in the level moves
                  // while it is up.
                  if(this.paused) {
                     break;
                  }

                  // Music follows soundOn every frame, so a settings change takes effect at once.
                  // bgPlayer is created by startLevel before this state is entered.
                  if(this.soundOn) {
                     this.bgPlayer.play();
                  } else {
                     this.bgPlayer.stop();
                  }

                  // Each sprite is updated once per frame in sorted order, and Obstacle instances
                  // are counted along the way; when none is left the level is won.
                  this.sortSprites();
                  int aliveCount = 0;
                  currentSprite = 0;

                  while(currentSprite < sprites.size()) {
                     Sprite sprite = (Sprite)sprites.elementAt(currentSprite);
                     sprite.update();
                     if(sprite instanceof Obstacle) {
                        ++aliveCount;
                     }

                     ++currentSprite;
                  }

                  if(aliveCount == 0) {
                     this.setState(9);
                  }

                  // at level start the camera pans to the right edge of the stage and back
                  if(this.levelIntro) {
                     if(this.scrollRight) {
                        // Moves 2 px per frame; starting from scrollX 0, a stage 352 px wide takes
                        // 88 frames out and 88 back, about 6 seconds at full rate.
                        stage.scrollX += 2;
                        if(stage.scrollX >= stage.width - 176) {
                           this.scrollRight = false;
                        }
                     } else {
                        stage.scrollX -= 2;
                        if(stage.scrollX <= 0) {
                           this.levelIntro = false;
                           if(this.scene != null) {
                              // The scene box is hidden when the pan ends and is updated only
                              // after that.
                              this.scene.hide();
                           }
                        }
                     }
                  } else if(this.scene != null) {
                     this.scene.update();
                  }
                  break;
               case 5:
                  this.updateSettings();
                  break;
               case 6:
                  this.updateHelp();
                  break;
               case 10:
                  this.scrollText();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         this.repaint();
         this.serviceRepaints();
         long elapsed = System.currentTimeMillis() - startTime;
         // For example, a frame that took 20 ms sleeps 13 ms more.
         if(elapsed < 33L) {
            sleep(33L - elapsed);
         }
      }

      // Runs once finished is set, ending the application.
      GameMIDlet.midlet.notifyDestroyed();
   }

   /**
    * An interruption is ignored, and the frame simply ends early.
    */
   private static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }

   }

   /**
    * Starts or restarts the level in this.level, which must be 1 to 10 because levelSteps is
    * indexed by level - 1. Images, stage, hud and the music player are created once and reused.
    * sprites is emptied and starts again with the hud.
    */
   public final void startLevel() {
      if(this.bgPlayer == null) {
         this.bgPlayer = new BgPlayer("0");
      }

      // sprites is cleared before the hud is added back, so no sprite from the previous level
      // survives.
      sprites.removeAllElements();
      if(this.numberImage == null) {
         this.numberImage = GameUtil.loadImage("/number.png");
      }

      if(this.liveIcon == null) {
         this.liveIcon = GameUtil.loadImage("/live.png");
         this.timeIcon = GameUtil.loadImage("/time.png");
         this.stepIcon = GameUtil.loadImage("/step.png");
         this.levelIcon = GameUtil.loadImage("/levelp.png");
      }

      if(hud == null) {
         hud = new Hud();
      }

      sprites.addElement(hud);
      if(stage == null) {
         stage = new LevelStage();
      }

      // Lives and steps are reset on every start, so a retry restores them too; the step count
      // comes from levelSteps.
      hud.lives = 3;
      hud.steps = this.levelSteps[this.level - 1];
      stage.setLevel(this.level);
      this.dialogImage = null;
      this.dialogActive = false;
      this.scene = null;
      // Levels 2, 7 and 10 open with a dialog taken from dialogTexts 0, 1 and 2; run keeps play
      // halted until the player pages through it.
      if(this.level == 2 || this.level == 7 || this.level == 10) {
         this.scene = new DialogBox();
         this.dialogImage = GameUtil.loadImage("/dia");
         this.dialogActive = true;
         String text = null;
         if(this.level == 2) {
            text = this.dialogTexts[0];
         } else if(this.level == 7) {
            text = this.dialogTexts[1];
         } else if(this.level == 10) {
            text = this.dialogTexts[2];
         }

         this.loadDialog(text);
      }

      hud.reset();
      // Level 1 gets a time of 120, assigned after hud.reset.
      if(this.level == 1) {
         hud.time = 120;
      }

      this.actionDone = false;
      this.levelIntro = true;
      this.scrollRight = true;
      // maxLevel only grows, and it is saved together with the purchase counts so level select
      // remembers it.
      if(this.maxLevel < this.level) {
         this.maxLevel = this.level;
      }

      this.saveSmsCount();
      this.paused = false;
      // Also clears key state, so the key that started the level does nothing inside it.
      this.setState(3);
   }

   private static void collectGarbage() {
      System.gc();
   }

   /**
    * Shows ten lines per page at a 15 px pitch from y 35. The right label shows the page as
    * pageIndex + 1 over pageCount + 1, for example 2/3.
    */
   private void drawHelp(Graphics g) {
      if(this.helpBack == null) {
         this.helpBack = GameUtil.loadImage("/helpback.png");
      }

      g.drawImage(this.helpBack, 0, 0, 0);
      g.setColor(0);
      if(this.titleText != null) {
         g.drawString(this.titleText, 88, titleY, 65);
      }

      int firstLine = this.pageIndex * 10;

      for(int i = 0; i < 10 && i + firstLine < this.pageLines.length; ++i) {
         g.drawString(this.pageLines[i + firstLine], 15, 35 + 15 * i, 0);
      }

      drawButtons(g, "确定", "" + (this.pageIndex + 1) + "/" + (this.pageCount + 1));
   }

   /**
    * Down and up move one page, clamped to 0 and pageCount. Fire or 262144 goes to nextState and
    * releases the lines.
    */
   private void updateHelp() {
      if(isPressed(4096)) {
         ++this.pageIndex;
         if(this.pageIndex >= this.pageCount + 1) {
            this.pageIndex = this.pageCount;
         }
      } else if(isPressed(2048)) {
         --this.pageIndex;
         if(this.pageIndex <= 0) {
            this.pageIndex = 0;
         }
      } else if(isPressed(32768) || isPressed(262144)) {
         this.setState(this.nextState);
         this.pageLines = null;
         this.pageIndex = 0;
         System.gc();
      }

   }

   /**
    * Copies the vector into an array, sorts it by descending zOrder and refills the vector from
    * the end, so the vector ends up ascending: zOrders 3, 1, 2 become 3, 2, 1 in the array and 1,
    * 2, 3 in the vector. An empty vector is skipped because quickSort reads the element at lo.
    */
   private void sortSprites() {
      int size = sprites.size();
      if(size != 0) {
         this.sortBuffer = new Sprite[size];
         sprites.copyInto(this.sortBuffer);
         this.quickSort(0, size - 1);
         sprites.removeAllElements();

         for(int i = this.sortBuffer.length - 1; i >= 0; --i) {
            sprites.addElement(this.sortBuffer[i]);
         }

         this.sortBuffer = null;
      }
   }

   /**
    * Recursive partition sort over sortBuffer[lo..hi] by zOrder, largest first, using the first
    * element as pivot. Equal values can be swapped, so sprites with the same zOrder may change
    * their relative order between frames.
    */
   private void quickSort(int lo, int hi) {
      int i = lo;
      int j = hi;
      int pivot = this.sortBuffer[lo].zOrder;

      while(i < j) {
         while(this.sortBuffer[i].zOrder > pivot) {
            ++i;
         }

         while(this.sortBuffer[j].zOrder < pivot) {
            --j;
         }

         if(i <= j) {
            Sprite tmp = this.sortBuffer[i];
            this.sortBuffer[i] = this.sortBuffer[j];
            this.sortBuffer[j] = tmp;
            ++i;
            --j;
         }
      }

      if(j > lo) {
         this.quickSort(lo, j);
      }

      if(i < hi) {
         this.quickSort(i, hi);
      }

   }

   /**
    * Draws a framed panel: three one-pixel border lines in different colours inset from the edge,
    * an interior filled 4 px inside, then a 9 by 9 corner piece from cornerImage at each corner
    * with a different transform value. The straight edges stop 9 px short of each corner, where
    * those pieces go.
    */
   private void drawPanel(Graphics g, int x, int y, int w, int h) {
      g.setColor(248, 188, 64);
      g.drawLine(x + 9, y, x + w - 9, y);
      g.drawLine(x, y + 9, x, y + h - 9);
      g.drawLine(x + w - 1, y + 9, x + w - 1, y + h - 9);
      g.drawLine(x + 9, y + h - 1, x + w - 9, y + h - 1);
      g.setColor(152, 112, 0);
      g.drawRect(x + 9, y + 1, w - 18, 1);
      g.drawRect(x + 1, y + 9, 1, h - 18);
      g.drawRect(x + w - 3, y + 9, 1, h - 18);
      g.drawRect(x + 9, y + h - 3, w - 18, 1);
      g.setColor(0, 0, 0);
      g.drawLine(x + 9, y + 3, x + w - 9, y + 3);
      g.drawLine(x + 3, y + 9, x + 3, y + h - 9);
      g.drawLine(x + w - 4, y + 9, x + w - 4, y + h - 9);
      g.drawLine(x + 9, y + h - 4, x + w - 9, y + h - 4);
      g.setColor(56, 40, 56);
      g.fillRect(x + 4, y + 4, w - 8, h - 8);
      GameUtil.drawRegion(g, this.cornerImage, x, y, 0, 0, 9, 9, 0);
      GameUtil.drawRegion(g, this.cornerImage, x + w - 9, y, 0, 0, 9, 9, 5);
      GameUtil.drawRegion(g, this.cornerImage, x, y + h - 9, 0, 0, 9, 9, 1);
      GameUtil.drawRegion(g, this.cornerImage, x + w - 9, y + h - 9, 0, 0, 9, 9, 7);
   }

   /**
    * Called last in paint, so the popup covers everything else.
    */
   private void drawPopup(Graphics g) {
      if(this.popupPhase == 0) {
         fillBackground(0, g);
      }

      this.popupAnim.draw(this.popupSequence, g, 88, 104);
   }

   /**
    * popupTimes -1 means the popup stays until any key is held. Any other value closes it when
    * the animation for popupSequence finishes.
    */
   private void updatePopup() {
      this.popupAnim.update(this.popupSequence, this.popupTimes);
      if(this.popupTimes == -1 && anyHeld() || this.popupTimes != -1 && this.popupAnim.isFinished(this.popupSequence)) {
         this.popupOpen = false;
      }

   }

   /**
    * Stops the music and loads the game over image into the same field drawWin uses. Fire returns
    * to the main menu without resume and frees the image.
    */
   private void drawGameOver(Graphics g) {
      if(this.bgPlayer != null) {
         this.bgPlayer.stop();
      }

      if(this.winImage == null) {
         this.winImage = GameUtil.loadImage("/gameover.png");
      }

      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(this.winImage, 88, 104, 3);
      if(isPressed(32768)) {
         this.reset(false);
         this.winImage = null;
         System.gc();
      }

   }

   /**
    * numberImage is a strip of 8 px wide glyphs in digit order. For each character the clip opens
    * an 8 by 10 window and the strip is shifted left by digit * 8: value 25 at x 25 draws the
    * strip at 9 for the 2 and at -7 for the 5. The full screen clip is restored afterwards.
    */
   private void drawNumber(int value, int x, int y, Graphics g) {
      String str = String.valueOf(value);

      for(int i = 0; i < str.length(); ++i) {
         int digit = str.charAt(i) - 48;
         g.setClip(x + i * 8, y, 8, 10);
         g.drawImage(this.numberImage, x + 8 * i - digit * 8, y, 0);
      }

      g.setClip(0, 0, 176, 208);
   }

   /**
    * Opens the purchase menu over the level. Once the full game series is complete, with sentCount
    * at 4, it goes straight to game over. Otherwise it wraps the offers into menuLines, leaving
    * out the level save offer once that is bought, and sets paused so paint draws the menu.
    */
   public final void prepareSend() {
      if(this.sentCount >= 4) {
         this.setState(8);
      } else {
         this.rectIcon = GameUtil.loadImage("/rect.png");
         this.selectIcon = GameUtil.loadImage("/selectbutton.png");
         this.selectedItem = 0;
         this.sendState = 0;
         Vector lines = new Vector();
         this.menuCount = this.sentCountB >= 3?3:4;
         // indices maps menu rows to menuItems, so with three rows, row 2 is the full game offer.
         int[] indices = this.menuCount == 3?new int[]{0, 1, 3}:new int[]{0, 1, 2, 3};

         for(int i = 0; i < this.menuCount; ++i) {
            this.menuStart[i] = lines.size();
            String[] wrapped = GameUtil.wrapText(font, this.menuItems[indices[i]], 146);

            for(int j = 0; j < wrapped.length; ++j) {
               lines.addElement(wrapped[j]);
            }
         }

         this.menuLines = new String[lines.size()];
         lines.copyInto(this.menuLines);
         // Each line takes lineHeight + 4 px, plus 30 px of margin; 5 lines with a lineHeight of
         // 14 give 120.
         this.menuHeight = this.menuLines.length * (lineHeight + 4) + 30;
         this.paused = true;
         // The cursor opens on the last row, the full game offer.
         this.selectedItem = this.menuCount - 1;
      }
   }

   /**
    * Draws and drives the purchase menu from paint. Rows start 8 px below the panel top at a pitch
    * of lineHeight + 4. In phase 0, up or left and down or right move the cursor with wrap-around,
    * 524288 gives up and goes to game over, and confirm picks the action and starts a send thread.
    * Phase 1 shows the prompt while the thread runs; phase 2 shows the failure until 262144
    * returns to phase 0.
    */
   private void drawSendMenu(Graphics g) {
      this.drawPanel(g, 0, 208 - this.menuHeight, 176, this.menuHeight);
      g.setClip(0, 0, 176, 208);
      g.setColor(16777215);
      int i;
      if(this.sendState == 0) {
         for(i = 0; i < this.menuLines.length; ++i) {
            g.drawString(this.menuLines[i], 27, 208 - this.menuHeight + 8 + i * (lineHeight + 4), 0);
         }

         for(i = 0; i < this.menuCount; ++i) {
            g.drawImage(this.rectIcon, 8, 208 - this.menuHeight + 8 + i * (lineHeight + 4) - 2, 0);
         }

         g.drawImage(this.selectIcon, 8, 208 - this.menuHeight + 8 + this.selectedItem * (lineHeight + 4) - 2, 0);
         drawButtons(g, "确定", null);
         if(!isPressed(8192) && !isPressed(2048)) {
            if(!isPressed(16384) && !isPressed(4096)) {
               if(!isPressed(262144) && !isPressed(32768) && !isPressed(64)) {
                  if(isPressed(524288)) {
                     this.setState(8);
                  }
               } else {
                  if(this.selectedItem == 0) {
                     this.pendingAction = 1;
                  } else if(this.selectedItem == 1) {
                     this.pendingAction = 2;
                  } else if(this.selectedItem == 2) {
                     if(this.menuCount == 3) {
                        this.pendingAction = 6;
                        // The numeral index is the count of messages left minus one: with
                        // sentCount 1, 4 - 1 - 1 = 2 selects the numeral for three.
                        this.sendResultLines = GameUtil.wrapText(font, "系统将" + this.chineseNumerals[4 - this.sentCount - 1] + "\u6b21\u53d1\u9001\u77ed" + "信，请连续按确定键" + "，即可开始精彩游戏", 136);
                     } else {
                        this.pendingAction = 3;
                        // With sentCountB 0, 3 - 0 - 1 = 2, which again announces three messages.
                        this.sendResultLines = GameUtil.wrapText(font, "系统将" + this.chineseNumerals[3 - this.sentCountB - 1] + "\u6b21\u53d1\u9001\u77ed" + "信，请连续按确定键" + "，即可开始精彩游戏", 136);
                     }
                  } else if(this.selectedItem == 3) {
                     this.pendingAction = 6;
                     this.sendResultLines = GameUtil.wrapText(font, "系统将" + this.chineseNumerals[4 - this.sentCount - 1] + "\u6b21\u53d1\u9001\u77ed" + "信，请连续按确定键" + "，即可开始精彩游戏", 136);
                  }

                  // Phase 1 is set before the thread starts, so the menu stops taking keys while
                  // sending.
                  this.sendState = 1;
                  this.repaint();
                  this.serviceRepaints();
                  // sends the chosen purchase messages in the background
                  (new Thread() {
                     boolean ok;
                     private final FrogCanvas canvas;

                     {
                        this.canvas = FrogCanvas.this;
                        this.ok = true;
                     }

                     public final synchronized void run() {
                        try {
                           // The full game series sends codes sentCount + 6, from 6 to 9, one per
                           // pass; each count is saved right after its message, so a later attempt
                           // continues where a failed one stopped.
                           if(this.canvas.pendingAction == 6) {
                              while(this.canvas.sentCount < 4 && !this.canvas.sendCancelled) {
                                 this.ok = this.canvas.smsSender.send(this.canvas.sentCount + 6, this.canvas.sendConfirmed);
                                 if(!this.ok) {
                                    throw new Exception();
                                 }

                                 ++this.canvas.sentCount;
                                 this.canvas.saveSmsCount();
                              }
                           } else if(this.canvas.pendingAction == 3) {
                              // The level save series works the same way with codes sentCountB +
                              // 3, from 3 to 5.
                              while(this.canvas.sentCountB < 3 && !this.canvas.sendCancelled) {
                                 this.ok = this.canvas.smsSender.send(this.canvas.sentCountB + 3, this.canvas.sendConfirmed);
                                 if(!this.ok) {
                                    throw new Exception();
                                 }

                                 ++this.canvas.sentCountB;
                                 this.canvas.saveSmsCount();
                              }
                           } else {
                              // Actions 1 and 2 send a single message whose code is the action
                              // number.
                              this.ok = this.canvas.smsSender.send(this.canvas.pendingAction, this.canvas.sendConfirmed);
                           }
                        } catch (Exception e) {
                        }

                        // On success the chosen action takes effect. On failure, the level select
                        // shows its failure line (levelSaveStatus 2) when that screen is current;
                        // otherwise the send menu shows its failure screen.
                        if(this.ok) {
                           if(this.canvas.pendingAction == 1) {
                              // Retry restarts the current level; revive keeps the level and
                              // restores three lives.
                              this.canvas.startLevel();
                              this.canvas.paused = false;
                           } else if(this.canvas.pendingAction == 2) {
                              FrogCanvas.hud.lives = 3;
                              FrogCanvas.hud.reset();
                              this.canvas.paused = false;
                           } else if(this.canvas.pendingAction == 3) {
                              if(this.canvas.levelSavePending) {
                                 this.canvas.levelSaveStatus = 3;
                              } else {
                                 this.canvas.paused = false;
                                 // A completed series bought outside level select returns to the
                                 // main menu without resume.
                                 this.canvas.reset(false);
                              }
                           } else if(this.canvas.pendingAction == 6) {
                              this.canvas.paused = false;
                              this.canvas.reset(false);
                           }
                        } else if(12 == this.canvas.gameState) {
                           this.canvas.levelSaveStatus = 2;
                        } else {
                           this.canvas.sendState = 2;
                        }

                     }
                  }).start();
               }
            } else {
               ++this.selectedItem;
               if(this.selectedItem >= this.menuCount) {
                  this.selectedItem = 0;
               }
            }
         } else {
            --this.selectedItem;
            if(this.selectedItem < 0) {
               this.selectedItem = this.menuCount - 1;
            }
         }
      } else if(this.sendState == 1) {
         for(i = 0; i < this.sendResultLines.length; ++i) {
            g.drawString(this.sendResultLines[i], 20, 208 - this.menuHeight + 8 + i * (lineHeight + 4), 0);
         }
      } else if(this.sendState == 2) {
         g.drawString("发送失败!", 88, 208 - this.menuHeight + 30, 65);
         drawButtons(g, "确定", null);
         if(isPressed(262144)) {
            this.sendState = 0;
         }
      }

   }

   /**
    * Stores three bytes: sentCount, sentCountB and maxLevel; maxLevel fits in a byte because
    * levels stop at 10.
    */
   public final void saveSmsCount() {
      byte[] data = new byte[]{this.sentCount, this.sentCountB, (byte)this.maxLevel};
      GameUtil.record(false, data, "smscount");
   }

   /**
    * A missing record keeps the current values; an existing record is read as the three bytes
    * saveSmsCount writes.
    */
   private void loadSmsCount() {
      byte[] data = GameUtil.record(true, (byte[])null, "smscount");
      if(data != null) {
         this.sentCount = data[0];
         this.sentCountB = data[1];
         this.maxLevel = data[2];
      }

   }

   /**
    * Draws ten level rows at a 15 px pitch from y 34 and a pointer beside selectedLevel, then
    * handles keys. Each row shows two 13 by 13 windows of levelLabelImage; the second window is at
    * x 103 with the image drawn at 89, so it shows the part starting 14 px into the image. A
    * window of the levelDigits strip, shifted by i * 10, follows.
    */
   private void drawLevelSelect(Graphics g) {
      g.setColor(255, 255, 255);
      g.drawString("请选择关卡", 88, titleY, 65);
      if(this.levelDigits == null) {
         this.levelDigits = GameUtil.loadImage("/levelnum.png");
      }

      if(this.levelLabelImage == null) {
         this.levelLabelImage = GameUtil.loadImage("/level.png");
      }

      if(this.pointImage == null) {
         this.pointImage = GameUtil.loadImage("/point.png");
      }

      int spacing = 15;
      int startY = 34;

      for(int i = 0; i < 10; ++i) {
         g.setClip(63, startY + spacing * i, 13, 13);
         g.drawImage(this.levelLabelImage, 63, startY + spacing * i, 0);
         g.setClip(63 + 40, startY + spacing * i, 13, 13);
         g.drawImage(this.levelLabelImage, 63 + 26, startY + spacing * i, 0);
         // Rows 0 to 8 show one 10 px glyph at x 82; row 9 shows a 20 px window at x 77 that
         // starts 90 px into the strip.
         if(i != 9) {
            g.setClip(63 + 14 + 5, startY + spacing * i, 10, 10);
            g.drawImage(this.levelDigits, 63 + 14 - i * 10 + 5, startY + spacing * i, 0);
         } else {
            g.setClip(63 + 14, startY + spacing * i, 20, 10);
            g.drawImage(this.levelDigits, 63 + 14 - i * 10, startY + spacing * i, 0);
         }
      }

      g.setClip(0, 0, 176, 208);
      g.drawImage(this.pointImage, 63 + 50, startY + spacing * this.selectedLevel - 4, 0);
      // Purchase panel for level saving. levelSaveStatus 0 shows the offer, 1 sending, 2 failure and
      // 3 success. The 262144 key dismisses the failure and success lines.
      if(this.levelSavePending) {
         this.drawPanel(g, 0, 158, 176, 50);
         g.setClip(0, 0, 176, 208);
         g.setColor(16777215);
         if(this.levelSaveStatus == 2) {
            g.drawString("发送失败!", 88, 175, 65);
            if(isPressed(262144)) {
               this.levelSaveStatus = 0;
            }

            drawButtons(g, "确定", null);
         } else if(this.levelSaveStatus == 1) {
            g.drawString("正在发送!", 88, 175, 65);
         } else if(this.levelSaveStatus == 3) {
            g.drawString("发送成功!", 88, 175, 65);
            if(isPressed(262144)) {
               this.levelSaveStatus = 0;
               this.levelSavePending = false;
            }

            drawButtons(g, "确定", null);
         } else {
            g.drawString("您还未开启关卡保存功能", 88, 175, 65);
            g.drawString("只需4.5元即刻开启", 88, 175 + lineHeight, 65);
            // 524288 closes the offer. Confirm sets pendingAction to 3 and runs the same send
            // logic as the purchase menu for the level save series; isPressed holds for one frame
            // only, so one press starts one thread.
            if(!isPressed(32768) && !isPressed(262144)) {
               if(isPressed(524288)) {
                  this.levelSavePending = false;
               }
            } else {
               this.pendingAction = 3;
               // sends the level save purchase messages in the background
               (new Thread() {
                  boolean ok;
                  private final FrogCanvas canvas;

                  {
                     this.canvas = FrogCanvas.this;
                     this.ok = true;
                  }

                  public final synchronized void run() {
                     try {
                        if(this.canvas.pendingAction == 6) {
                           while(this.canvas.sentCount < 4 && !this.canvas.sendCancelled) {
                              this.ok = this.canvas.smsSender.send(this.canvas.sentCount + 6, this.canvas.sendConfirmed);
                              if(!this.ok) {
                                 throw new Exception();
                              }

                              ++this.canvas.sentCount;
                              this.canvas.saveSmsCount();
                           }
                        } else if(this.canvas.pendingAction == 3) {
                           while(this.canvas.sentCountB < 3 && !this.canvas.sendCancelled) {
                              this.ok = this.canvas.smsSender.send(this.canvas.sentCountB + 3, this.canvas.sendConfirmed);
                              if(!this.ok) {
                                 throw new Exception();
                              }

                              ++this.canvas.sentCountB;
                              this.canvas.saveSmsCount();
                           }
                        } else {
                           this.ok = this.canvas.smsSender.send(this.canvas.pendingAction, this.canvas.sendConfirmed);
                        }
                     } catch (Exception e) {
                     }

                     if(this.ok) {
                        if(this.canvas.pendingAction == 1) {
                           this.canvas.startLevel();
                           this.canvas.paused = false;
                        } else if(this.canvas.pendingAction == 2) {
                           FrogCanvas.hud.lives = 3;
                           FrogCanvas.hud.reset();
                           this.canvas.paused = false;
                        } else if(this.canvas.pendingAction == 3) {
                           // On this screen a completed series shows the success line instead of
                           // leaving level select.
                           if(this.canvas.levelSavePending) {
                              this.canvas.levelSaveStatus = 3;
                           } else {
                              this.canvas.paused = false;
                              this.canvas.reset(false);
                           }
                        } else if(this.canvas.pendingAction == 6) {
                           this.canvas.paused = false;
                           this.canvas.reset(false);
                        }
                     } else if(12 == this.canvas.gameState) {
                        this.canvas.levelSaveStatus = 2;
                     } else {
                        this.canvas.sendState = 2;
                     }

                  }
               }).start();
            }

            drawButtons(g, "确定", "返回");
         }
         return;
      } else if(!isHeld(2048) && !isHeld(8192)) {
         if(!isHeld(4096) && !isHeld(16384)) {
            if(!isPressed(32768) && !isPressed(262144)) {
               // 524288 returns to the main menu without resume.
               if(isPressed(524288)) {
                  this.reset(false);
                  this.levelLabelImage = null;
                  this.pointImage = null;
               }
            } else {
               // The level starts only if one of the purchases is complete; with only the level
               // save series, any level after 1 begins with a single life.
               if(this.selectedLevel <= this.maxLevel) {
                  this.level = this.selectedLevel + 1;
                  if(this.sentCount >= 4) {
                     collectGarbage();
                     this.startLevel();
                  } else if(this.sentCountB >= 3) {
                     collectGarbage();
                     this.startLevel();
                     if(this.level != 1) {
                        hud.lives = 1;
                     }
                  }
               }

               // The images are released on confirm even when no level starts; the next paint
               // loads them again.
               this.helpBack = null;
               this.levelLabelImage = null;
               this.pointImage = null;
            }
         } else if(this.selectedLevel < this.maxLevel - 1) {
            ++this.selectedLevel;
         }
      } else if(this.selectedLevel > 0) {
         --this.selectedLevel;
      }

      drawButtons(g, "确定", "返回");
   }
}
