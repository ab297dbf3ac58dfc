/*
 * Checks the menu shell outside play. It covers the cursor wrap and the menuSequence each move
 * picks, and settings that change soundOn and its record only on confirm. It also covers help
 * paging with limits at both ends, and wrapText on a line of Chinese text.
 */
import static org.junit.Assert.*;

import com.game5u.util.GameUtil;
import javax.microedition.lcdui.Font;
import org.junit.Test;

public class ShellTest {
   @Test
   public void menuMovesThroughFiveEntriesAndWraps() {
      FrogCanvas canvas = Phone.menu();
      Phone.moveTo(canvas, 0);
      // UP at entry 0 wraps to entry 4 and picks sequence 4. DOWN at entry 4 wraps back to 0.
      Phone.tap(canvas, Phone.UP);
      assertEquals(4, canvas.menuIndex);
      assertEquals(4, canvas.menuSequence);
      Phone.tap(canvas, Phone.DOWN);
      assertEquals(0, canvas.menuIndex);
      Phone.waitFor("the animation", () -> !canvas.animPlaying);
      Phone.tap(canvas, Phone.KEY8);
      Phone.waitFor("the animation", () -> !canvas.animPlaying);
      Phone.tap(canvas, Phone.KEY2);
      assertEquals(0, canvas.menuIndex);
      // Stepping up from entry 1 to 0 picks sequence 8.
      assertEquals(8, canvas.menuSequence);
   }

   @Test
   public void settingsFlipMusicAndSaveOnlyOnConfirm() {
      FrogCanvas canvas = Phone.menu();
      Phone.choose(canvas, 2);
      Phone.waitFor("settings", () -> canvas.gameState == 5);
      boolean before = canvas.soundOn;
      Phone.tap(canvas, Phone.LEFT);
      // The right soft key leaves without saving, so soundOn keeps its value and no sound record
      // exists yet.
      Phone.tap(canvas, Phone.RIGHT_SOFT);
      Phone.waitFor("the menu", () -> canvas.gameState == 2);
      assertEquals(before, canvas.soundOn);
      assertNull(GameUtil.record(true, null, "sound"));

      // The cursor is still on settings, so KEY5 reopens it.
      Phone.tap(canvas, Phone.KEY5);
      Phone.waitFor("settings", () -> canvas.gameState == 5);
      Phone.tap(canvas, Phone.UP);
      Phone.tap(canvas, Phone.LEFT_SOFT);
      Phone.waitFor("the menu", () -> canvas.gameState == 2);
      assertEquals(!before, canvas.soundOn);
      // Confirming with the left soft key flips soundOn and writes the record, which is compared
      // byte for byte.
      assertArrayEquals(new byte[]{(byte)(before ? 0 : 1), 1}, GameUtil.record(true, null, "sound"));
   }

   @Test
   public void helpTurnsPagesAndStopsAtBothEnds() {
      FrogCanvas canvas = Phone.menu();
      Phone.choose(canvas, 3);
      Phone.waitFor("help", () -> canvas.gameState == 6);
      assertTrue(canvas.pageCount >= 1);
      Phone.tap(canvas, Phone.KEY2);
      assertEquals(0, canvas.pageIndex);
      // Taps pageCount + 1 times. With pageCount 3, pageIndex goes 1, 2, 3 and then stays at 3.
      for(int page = 1; page <= canvas.pageCount + 1; ++page) {
         Phone.tap(canvas, Phone.KEY8);
         assertEquals(Math.min(page, canvas.pageCount), canvas.pageIndex);
      }
      Phone.tap(canvas, Phone.KEY2);
      assertEquals(canvas.pageCount - 1, canvas.pageIndex);
      Phone.tap(canvas, Phone.KEY5);
      Phone.waitFor("the menu", () -> canvas.gameState == 2);
   }

   @Test
   public void wrapTextBreaksAtBarsAndWidthKeepingLeadingSpaces() {
      Phone.start();
      Font font = FrogCanvas.font;
      String text = "  使青蛙跳向目标位置，在规定步数和时间内完成所有目标即可过关。";
      // Bars at both ends give an empty first line and "x" as the last line.
      String[] lines = GameUtil.wrapText(font, "|" + text + "|x", 60);
      assertEquals("", lines[0]);
      assertTrue(lines[1].startsWith("  使"));
      assertEquals("x", lines[lines.length - 1]);
      StringBuffer joined = new StringBuffer();
      for(int i = 1; i < lines.length - 1; ++i) {
         assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
         joined.append(lines[i]);
      }
      // More than three lines shows that width breaks happened. The joined text shows that no
      // character is lost or repeated at a break.
      assertTrue(lines.length > 3);
      assertEquals(text, joined.toString());
   }
}
