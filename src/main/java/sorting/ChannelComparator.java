package sorting;

import java.util.Comparator;

import app.gnss.Channel;

/**
 * Orders channels by system, satellite number and then signal, the signal taking the low
 * signalBits bits of the sort key.
 */
public final class ChannelComparator implements Comparator<Channel> {
   private final int signalBits;

   public ChannelComparator(int signalBits, Object store) {
      this.signalBits = signalBits;
   }

   private long key(Channel c) {
      return ((long)(c.constellation & 0xFF) << 8 | (c.svId & 0xFF)) << this.signalBits | (c.signal & 0xFF);
   }

   @Override
   public int compare(Channel a, Channel b) {
      return Long.compare(key(a), key(b));
   }
}
