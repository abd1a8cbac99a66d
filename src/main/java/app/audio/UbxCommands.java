/*
 * Builds receiver messages from a DeviceState and sends them through a GpsDevice connection. Each
 * sender fills a message, writes it into connection.buffer and flushes; the two poll methods then
 * wait on connection.poll with a timeout and return the message or null. sendNavSettings maps
 * settings flags onto flag and option bits. buildConfigMessage copies network, server and TCP
 * settings, chosen by flag bits, into zero-cleared fixed-size byte fields without sending
 * anything. readPortConfig is the only method that checks connection for null.
 */
package app.audio;

import bluetooth.GpsDevice;
import network.NetworkSettings;
import ubx.NavSettingsMessage;
import app.gnss.PowerSaveMessage;
import app.gnss.NetworkProfileMessage;
import app.gnss.PortConfigMessage;
import app.gnss.TimeUpdate;

import java.net.InetAddress;

public final class UbxCommands
{
    public DeviceState settings;
    public GpsDevice connection;
    /**
     * When false, sendNavSettings sends nothing and returns 0.
     */
    public boolean enabled;
    public TimeUpdate request;

    /**
     * Sends an empty TimeUpdate as a poll request. The request goes out even when pollMsg is false,
     * but then null is returned without waiting.
     */
    public final TimeUpdate pollMessage(boolean pollMsg) {
        TimeUpdate message = new TimeUpdate();
        // Polls write with true and flush with false, while the senders use false and then true.
        message.writeTo(connection.buffer, true);
        connection.flush(false);
        // A poll that does not succeed within 800 also gives null.
        if (pollMsg && connection.poll(message, 800)) {
            return message;
        }
        return null;
    }
    
    /**
     * Returns null both when there is no connection and when no reply matches within 2000.
     */
    public final PortConfigMessage readPortConfig() {
        if (connection != null)
        {
            PortConfigMessage response = new PortConfigMessage();
            response.writeTo(connection.buffer, true);
            connection.flush(false);
            if (connection.poll(response, 2000)) {
                String.format("UbxCfgPrt portID:%d txReady:%d mode:%d baudRate:%d inProtoMask:%d outProtoMask:%d flags:%d supportFunction:%d",
                        Integer.valueOf(response.portId), Short.valueOf(response.txReady), Integer.valueOf(response.mode),
                        Integer.valueOf(response.baudRate), Short.valueOf(response.inProtoMask), Short.valueOf(response.outProtoMask),
                        Short.valueOf(response.flags), Byte.valueOf(response.supportFunction));
                return response;
            }
        }
    	return null;
    }

    /**
     * Returns 1 after sending and 0 when disabled; no reply is awaited.
     */
    public final int sendNavSettings(int extraFlags, boolean useAssistance) {
        if (!enabled) {
            return 0;
        }
        NavSettingsMessage message = new NavSettingsMessage();
        // Command, id and parameters keep these values. Every other field is overwritten below from
        // settings.
        message.flags = 0;
        message.gnssMask = 0;
        message.parameters = new float[9];
        message.positionDop = 0.0f;
        message.timeDop = 0.0f;
        message.positionAccuracy = 0.0f;
        message.timeAccuracy = 0.0f;
        message.options = 0;
        message.minElevation = (byte) 5;
        message.command = (byte)-84;
        message.messageId = (byte)56;
        message.setNavMode(0);
        // Bit 0 of flags is set when assistance is asked for, by the argument or by bit 0 of
        // assistFlags, but not while the server settings are active.
        if ((useAssistance || (settings.assistFlags & 0x1) > 0) && !settings.serverSettings.isActive()) {
        	message.flags = (byte) (message.flags | 1);
        }
        // Only the low eight bits of extraFlags survive the byte cast.
        message.flags = (byte) (message.flags | extraFlags);
        message.setNavMode(settings.navMode);
        // Only the low byte of gnssMask is kept.
        message.gnssMask = (byte) (settings.config.gnssMask & 255);
        // options is rebuilt from 0; option bits 0, 1 and 2 are only set while the server settings
        // are inactive.
        message.options = 0;
        if ((settings.navFlags & 4) != 0 && !settings.serverSettings.isActive()) {
        	message.options |= 1;
        }
        if ((settings.navFlags & 8) != 0 && !settings.serverSettings.isActive()) {
        	message.options |= 2;
        }
        if ((settings.navFlags & 32) != 0) {
        	message.options |= 8;
        }
        // Byte.MIN_VALUE is -128, which as an int mask matches bit 7 and every higher bit, so any
        // such navFlags bit lands here. options then becomes 64, dropping bits 0, 1 and 3 set
        // above, and the fixMode test is skipped; bits 4 and 2 below still apply.
        if ((settings.navFlags & Byte.MIN_VALUE) != 0) {
        	message.options = (byte) 64;
        } else if (settings.fixMode == 3) {
        	// fixMode 3 adds bit 7 only when navFlags has none of those high bits.
        	message.options = (byte) (message.options | 128);
        }
        if ((settings.navFlags & 0x40) != 0) {
        	message.options |= 16;
        }
        if ((settings.navFlags & 0x10) != 0 && !settings.serverSettings.isActive()) {
        	message.options |= 4;
        }
        message.minElevation = (byte) (settings.minElevation & 255);
        message.positionDop = settings.positionDop;
        message.timeDop = settings.timeDop;
        message.positionAccuracy = settings.positionAccuracy;
        message.timeAccuracy = settings.timeAccuracy;
        // Sent without waiting for any acknowledgement, so the return value only reflects enabled.
        message.writeTo(connection.buffer, false);
        connection.flush(true);
    	return 1;
	}
    
    /**
     * The message mask is sent only when sendMask is true. Otherwise the mask holds at most bit 10,
     * for option.
     */
    public final void sendMessageFlags(boolean sendMask, boolean option, byte step) {
        TimeUpdate msgFlags = new TimeUpdate();
        int flags = 0;
        if (sendMask) {
            // A mask that is sent always gets bit 0 added.
            flags = settings.getMessageMask() | 1;
        }
        if (option) {
            flags |= 1024;
        }
        // Each getClass call throws NullPointerException when serverSettings is null, so nothing
        // is sent without it.
        settings.serverSettings.getClass();
        settings.serverSettings.getClass();
        if (settings.config.extendedMode) {
            settings.serverSettings.getClass();
        }
        settings.serverSettings.getClass();
        msgFlags.flags = flags;
        // step goes out as the message's mode byte.
        msgFlags.mode = step;
        msgFlags.writeTo(connection.buffer, false);
        connection.flush(true);
    }
    
    /**
     * true selects mode 0x08 and sends the same message twice; false selects 0x10 and sends it
     * once.
     */
    public final void setPowerSave(boolean onOff)
    {
        PowerSaveMessage powerMsg = new PowerSaveMessage(0);
        powerMsg.mode = 0;
        powerMsg.mode = (byte) ((onOff ? 0x08 : 0x10) & 0xff); 
        powerMsg.writeTo(connection.buffer, false);
        connection.flush(true);
        if (onOff) {
            // The second send repeats the same bytes, since powerMsg is unchanged between the two
            // writes.
            powerMsg.writeTo(connection.buffer, false);
            connection.flush(true);
        }
    }
    
    public final NetworkProfileMessage buildConfigMessage(int flags) {
        NetworkProfileMessage profile = new NetworkProfileMessage();
        String wifiName = settings.config.network.name;
        int i = 0;
        // Each text field is zeroed to its full size before copying, so a shorter new value leaves
        // no old bytes behind. A value longer than the field makes arraycopy throw, e.g. a name
        // over 32 bytes.
        while (i < 32) {
            profile.networkName[i] = (byte) 0;
            i++;
        }
        byte[] field = profile.networkName;
        // getBytes uses the platform default charset, so the field limits count encoded bytes, not
        // characters.
        byte[] bytes = wifiName.getBytes();
        System.arraycopy(bytes, 0 , field, 0, bytes.length);
        String wifiPassword = settings.config.network.password;
        i = 0;
        while (i < 64) {
            profile.networkPassword[i] = (byte) 0;
            i++;
        }
        field = profile.networkPassword;
        bytes = wifiPassword.getBytes();
        System.arraycopy(bytes , 0, field, 0, bytes.length);
        NetworkSettings network = settings.config.network;
        // With DHCP on, address, gateway and netmask stay as the new NetworkProfileMessage holds them.
        if (!network.dhcp) {
            // pack each dotted address into an int, first octet in the highest byte
            String[] octets = app.util.Converter.split('.', network.ipAddress);
            if (octets.length == 4) {
                profile.ipAddress = ((app.util.Converter.toInt(octets[0]) << 24) & -16777216) | (app.util.Converter.toInt(octets[1]) << 16) | (app.util.Converter.toInt(octets[2]) << 8) | app.util.Converter.toInt(octets[3]);
            } else {
                // Any other number of dotted parts stores 0.
                profile.ipAddress = 0;
            }
            octets = app.util.Converter.split('.', network.gateway);
            if (octets.length == 4) {
                profile.gateway = ((app.util.Converter.toInt(octets[0]) << 24) & -16777216) | (app.util.Converter.toInt(octets[1]) << 16) | (app.util.Converter.toInt(octets[2]) << 8) | app.util.Converter.toInt(octets[3]);
            } else {
                profile.gateway = 0;
            }
            octets = app.util.Converter.split('.', network.netmask);
            if (octets.length == 4) {
                profile.netmask = ((app.util.Converter.toInt(octets[0]) << 24) & -16777216) | (app.util.Converter.toInt(octets[1]) << 16) | (app.util.Converter.toInt(octets[2]) << 8) | app.util.Converter.toInt(octets[3]);
            } else {
                profile.netmask = 0;
            }
        }
        String value;
        if ((flags & 2) > 0) {
            String host = settings.serverSettings.host;
            // Unless skipLookup is set, the name is resolved, which may block on DNS. It is
            // replaced by its address when that splits into four dotted parts; a lookup error
            // keeps the name.
            if (!settings.serverSettings.skipLookup) {
                try {
                    InetAddress addr = InetAddress.getByName(host);
                    if (addr != null) {
                        if (app.util.Converter.split('.', addr.getHostAddress()).length == 4) {
                            host = addr.getHostAddress();
                        }
                    }
                } catch (Exception e) {
                    host = settings.serverSettings.host;
                }
            }
            profile.setHost(host);
            profile.port = settings.serverSettings.port;
            value = settings.serverSettings.mountPoint;
            i = 0;
            while (i < 64) {
                profile.mountPoint[i] = (byte) 0;
                i++;
            }
            field = profile.mountPoint;
            bytes = value.getBytes();
            System.arraycopy(bytes , 0, field, 0, bytes.length);
            value = settings.serverSettings.password;
            i = 0;
            while (i < 64) {
                profile.password[i] = (byte) 0;
                i++;
            }
            field = profile.password;
            bytes = value.getBytes();
            System.arraycopy(bytes, 0 , field, 0, bytes.length);
            // Init data is copied for the primary server only; the secondary branch leaves it
            // empty.
            String initData = settings.getInitData().asString();
            i = 0;
            while (i < 500) {
                profile.initData[i] = (byte) 0;
                i++;
            }
            field = profile.initData;
            bytes = initData.getBytes();
            System.arraycopy(bytes, 0 , field, 0, bytes.length);
        } else if ((flags & 4) > 0) {
        	// Follows the same lookup rule as the primary; this branch also fills user, which the
        	// primary branch leaves as constructed.
        	String hostName = settings.serverSettings.secondaryHost;
            
        	if (!settings.serverSettings.skipLookup) {
	        	try {
	        		InetAddress addr = InetAddress.getByName(hostName);
	        		if (addr != null)
	        		{
	        			if (app.util.Converter.split('.', addr.getHostAddress()).length == 4)
	        				hostName = addr.getHostAddress();
	        		}
	        	} catch (Exception ex) {
	        		hostName = settings.serverSettings.secondaryHost;
		        }
        	}
        	
        	profile.setHost(hostName);
        	profile.port = settings.serverSettings.secondaryPort;
        	String mountPoint = settings.serverSettings.secondaryMountPoint;
	        i = 0;
	        while (i < 64) {
	            profile.mountPoint[i] = (byte) 0;
	            i++;
	        }
	        field = profile.mountPoint;
	        bytes = mountPoint.getBytes();
	        System.arraycopy(bytes, 0, field, 0, bytes.length);
	        
	        String userName = settings.serverSettings.secondaryUser;
	        i = 0;
	        while (i < 32) {
	            profile.user[i] = (byte) 0;
	            i++;
	        }
	        field = profile.user;
	        bytes = userName.getBytes();
	        System.arraycopy(bytes, 0, field, 0, bytes.length);
	        String password = settings.serverSettings.secondaryPassword;
	
	        i = 0;
	        while (i < 64) {
	            profile.password[i] = (byte) 0;
	            i++;
	        }
	        field = profile.password;
	        bytes = password.getBytes();
	        System.arraycopy(bytes, 0, field, 0, bytes.length);
	        
	        i = 0;
	        while (i < 500) {
	        	profile.initData[i] = (byte) 0;
	            i++;
	        }
	        
	        field = profile.initData;
	        bytes = "".getBytes();
	        System.arraycopy(bytes, 0, field, 0, bytes.length);
        }
        // Server user and password are cleared to empty in both the 2048 and the 4096 case.
        if ((flags & 2048) > 0) {
            profile.serverPort = settings.config.tcpServer.port;
            value = settings.config.tcpServer.address;
            i = 0;
            while (i < 64) {
                profile.serverAddress[i] = (byte) 0;
                i++;
            }
            field = profile.serverAddress;
            bytes = value.getBytes();
            System.arraycopy(bytes, 0, field, 0, bytes.length);

            i = 0;
            while (i < 32) {
                profile.serverUser[i] = (byte) 0;
                i++;
            }
            field = profile.serverUser;
            bytes = "".getBytes();
            System.arraycopy(bytes, 0, field, 0, bytes.length);
            i = 0;
            while (i < 32) {
                profile.serverPassword[i] = (byte) 0;
                i++;
            }
            field = profile.serverPassword;
            bytes = "".getBytes();
            System.arraycopy(bytes, 0, field, 0, bytes.length);
        }
        if ((flags & 4096) > 0) {
            profile.serverPort = settings.config.tcpServer.port;
            i = 0;
            while (i < 64) {
                profile.serverAddress[i] = (byte) 0;
                i++;
            }
            field = profile.serverAddress;
            bytes = "0.0.0.0".getBytes();
            System.arraycopy(bytes, 0, field, 0, bytes.length);
            
            i = 0;
            while (i < 32) {
            	profile.serverUser[i] = (byte) 0;
                i++;
            }
            field = profile.serverUser;
            bytes = "".getBytes();
            System.arraycopy(bytes, 0, field, 0, bytes.length);
            i = 0;
            while (i < 32) {
            	profile.serverPassword[i] = (byte) 0;
                i++;
            }
            field = profile.serverPassword;
            bytes = "".getBytes();
            System.arraycopy(bytes, 0, field, 0, bytes.length);
        }
        // flags is stored unchanged, including any bits that no branch above reads.
        profile.flags = flags;
        return profile;
    }
}
