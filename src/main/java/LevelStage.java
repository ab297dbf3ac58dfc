/*
 * Holds the stage width and the camera offset that Hud and the sprites read. It turns a level's
 * point list into Obstacle sprites added to FrogCanvas.sprites. Its own drawing only clears the
 * 176 by 208 screen area.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The stage, two screens wide, and the points of each level. scrollX is the camera's left edge.
 */
public final class LevelStage {
   /**
    * 352 is two 176-wide screens, so scrollX runs from 0 to 176.
    */
   public int width = 352;
   public int scrollX = 0;
   /**
    * Indexed by level - 1: the x, y pairs of the level's points.
    */
   int[][] levelPoints = {
         {100, 104, 200, 60, 300, 150},
         {90, 50, 160, 160, 250, 100, 320, 40},
         {80, 40, 130, 170, 200, 100, 270, 40, 330, 180},
         {100, 150, 180, 50, 260, 160, 330, 90},
         {70, 30, 140, 180, 210, 60, 280, 170, 340, 100},
         {60, 170, 110, 40, 170, 120, 230, 30, 290, 180, 340, 60},
         {120, 40, 190, 170, 260, 80, 330, 150},
         {80, 160, 140, 30, 200, 140, 270, 50, 330, 170},
         {90, 30, 150, 110, 210, 190, 280, 100, 340, 30},
         {110, 170, 180, 40, 250, 150, 330, 60}};

   public final void setLevel(int level) {
      this.scrollX = 0;
      // Levels run from 1 to 10; any other level goes outside levelPoints.
      int[] points = this.levelPoints[level - 1];
      // Reads the points in pairs. Level 1 gives three points, at (100, 104), (200, 60) and (300,
      // 150).
      for(int i = 0; i < points.length; i += 2) {
         FrogCanvas.sprites.addElement(new Obstacle(points[i], points[i + 1]));
      }
   }

   public final void draw(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(3170464);
      g.fillRect(0, 0, 176, 208);
   }
}
