package app.gnss;

import java.nio.ByteBuffer;

/**
 * The device's network profile (proprietary class 0x06, id 0xB0): Wi-Fi name and password, static
 * address, NTRIP server, TCP server and receiver init data. A poll is answered with the device's
 * own details: data (text), name (firmware) and version (hardware).
 */
public final class NetworkProfileMessage extends Message {
   public final byte[] networkName = new byte[32];
   public final byte[] networkPassword = new byte[64];
   public int ipAddress;
   public int gateway;
   public int netmask;
   public final byte[] host = new byte[64];
   public int port;
   public final byte[] mountPoint = new byte[64];
   public final byte[] user = new byte[32];
   public final byte[] password = new byte[64];
   public final byte[] initData = new byte[500];
   public int serverPort;
   public final byte[] serverAddress = new byte[64];
   public final byte[] serverUser = new byte[32];
   public final byte[] serverPassword = new byte[32];
   public int flags;
   // reply fields
   public final byte[] data = new byte[64];
   public final byte[] name = new byte[32];
   public final byte[] version = new byte[32];

   public NetworkProfileMessage() {
      this.messageId = (byte)0xB0;
      this.length = 32 + 64 + 12 + 64 + 4 + 64 + 32 + 64 + 500 + 4 + 64 + 32 + 32 + 4;
   }

   // Host name or dotted address, zero-padded; longer names are cut to the field.
   public void setHost(String text) {
      java.util.Arrays.fill(this.host, (byte)0);
      byte[] bytes = text.getBytes();
      System.arraycopy(bytes, 0, this.host, 0, Math.min(bytes.length, this.host.length));
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      buffer.put(this.networkName);
      buffer.put(this.networkPassword);
      buffer.putInt(this.ipAddress);
      buffer.putInt(this.gateway);
      buffer.putInt(this.netmask);
      buffer.put(this.host);
      buffer.putInt(this.port);
      buffer.put(this.mountPoint);
      buffer.put(this.user);
      buffer.put(this.password);
      buffer.put(this.initData);
      buffer.putInt(this.serverPort);
      buffer.put(this.serverAddress);
      buffer.put(this.serverUser);
      buffer.put(this.serverPassword);
      buffer.putInt(this.flags);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      Message.readLength(buffer);
      buffer.get(this.data);
      buffer.get(this.name);
      buffer.get(this.version);
      return this;
   }
}
