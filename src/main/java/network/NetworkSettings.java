package network;

/**
 * The device's Wi-Fi profile: network name and password, and the static address used when DHCP
 * is off (dotted text).
 */
public final class NetworkSettings {
   public String name = "";
   public String password = "";
   public boolean dhcp = true;
   public String ipAddress = "";
   public String gateway = "";
   public String netmask = "";
}
