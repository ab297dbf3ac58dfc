/*
 * Static helpers that keep no state between calls: image loading that never throws, text wrapping
 * by measured width, one byte array stored per record store name, and two thin drawing wrappers.
 */
package com.game5u.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Image loading, text wrapping, drawing and record store helpers shared by the game.
 */
public final class GameUtil {

   /**
    * Returns the image at path, or null when it cannot be read.
    */
   public static final Image loadImage(String path) {
      try {
         // Every failure, including a missing resource, becomes null, so callers must handle a
         // null image.
         return Image.createImage(path);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Splits text into lines no wider than width. '|' starts a new line, and a line too wide breaks
    * before the character that overflows it, so Chinese text breaks between any two characters.
    * Leading spaces stay.
    */
   public static final String[] wrapText(Font font, String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) == '|') {
            // A bar at the start gives an empty first line, and two bars in a row give an empty
            // line between them.
            lines.addElement(text.substring(start, i));
            start = i + 1;
         } else if(i > start && font.substringWidth(text, start, i + 1 - start) > width) {
            lines.addElement(text.substring(start, i));
            start = i;
         }
      }

      // The rest is always added, so empty text gives one empty line and a trailing bar gives an
      // empty last line.
      lines.addElement(text.substring(start));
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * One record store per name, holding one record. Reading returns its bytes, or null when the
    * store or the record is missing. Writing stores data, creating the store, and returns null.
    */
   public static final byte[] record(boolean read, byte[] data, String name) {
      RecordStore store = null;
      try {
         // The store is created only when writing. Reading a missing store throws, which ends in
         // the catch, and the method returns null.
         store = RecordStore.openRecordStore(name, !read);
         if(read) {
            // Record ID 1 is the first record added to a store under RMS, which is the only one
            // this method ever adds.
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
         }

         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
      } finally {
         // Also runs when a read returns from inside the try, so the store is always closed.
         // Errors while closing are dropped.
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }

      return null;
   }

   /**
    * Draws text in white.
    */
   public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
      g.setColor(16777215);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Draws the w x h region of img at (srcX, srcY) with its top left at (x, y), turned by one of
    * the MIDP Sprite transforms.
    */
   public static final void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
      // The anchor is fixed to top left, so x and y are always the corner of the drawn region
      // after the transform.
      g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
