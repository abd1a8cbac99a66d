package transfer;

import java.util.ArrayList;
import java.util.Arrays;

import protocol.SettingsPacket;

/**
 * A settings batch cut into packets for the device's bridge: prepare fills packets with up to 64
 * bytes each; position is the next packet to send.
 */
public final class SettingsBatch {
   public static final int PACKET_SIZE = 64;
   public ArrayList<SettingsPacket> packets = new ArrayList<>();
   public int position;

   // false when there is nothing to send or more than 255 packets
   public boolean prepare(byte[] settings) {
      this.packets.clear();
      this.position = 0;
      int count = settings == null ? 0 : (settings.length + PACKET_SIZE - 1) / PACKET_SIZE;
      if (count == 0 || count > 255) {
         return false;
      }
      for (int i = 0; i < count; i++) {
         SettingsPacket packet = new SettingsPacket();
         packet.sequence = (byte)i;
         packet.count = (byte)count;
         packet.data = Arrays.copyOfRange(settings, i * PACKET_SIZE, Math.min(settings.length, (i + 1) * PACKET_SIZE));
         this.packets.add(packet);
      }
      return true;
   }
}
