// Billing stand-in: premium SMS billing is not rebuilt here. This plain stand-in lets the game's
// purchase menu run; every send answers unpaid unless a test's own call sets paid.
import javax.microedition.midlet.MIDlet;

public final class SmsSender {
   /**
    * Set only by a test's own call. No start, option, setting or file of the game sets it.
    */
   static boolean paid = false;

   public SmsSender(MIDlet midlet, String image) {
   }

   /**
    * Sends purchase message id; true only when it is paid.
    */
   public final boolean send(int id, boolean confirm) {
      return paid;
   }
}
