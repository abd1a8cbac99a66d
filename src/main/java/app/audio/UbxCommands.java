package app.audio;

import bluetooth.GpsDevice;
import network.NetworkSettings;
import ubx.NavSettingsMessage;
import app.gnss.PowerSaveMessage;
import app.gnss.NetworkProfileMessage;
import app.gnss.PortConfigMessage;
import app.gnss.TimeUpdate;

import java.net.InetAddress;

/**
 * Builds receiver messages and writes them to connection. Every method except readPortConfig
 * expects connection to be set, and most also expect settings.
 */
public final class UbxCommands
{
    public DeviceState settings;
    public GpsDevice connection;
    public boolean enabled;
    public TimeUpdate request;

    /**
     * Sends an empty TimeUpdate as a poll request. The request goes out even when pollMsg is false,
     * but then null is returned without waiting.
     */
    public final TimeUpdate pollMessage(boolean pollMsg) {
        TimeUpdate message = new TimeUpdate();
        message.writeTo(connection.buffer, true);
        connection.flush(false);
        // A reply not received within the 800 passed to poll also yields null.
        if (pollMsg && connection.poll(message, 800)) {
            return message;
        }
        return null;
    }
    
    /**
     * Returns null when there is no connection or no reply within the 2000 passed to poll.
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

    public final int sendNavSettings(int masked_comm, boolean useAssistance) {
        // Returns 0 without sending anything while disabled, and 1 once the message is written.
        if (!enabled) {
            return 0;
        }
        NavSettingsMessage usr = new NavSettingsMessage();
        // Command, id and parameters keep these values. Every other field is overwritten below from
        // settings.
        usr.flags = 0;
        usr.gnssMask = 0;
        usr.parameters = new float[9];
        usr.positionDop = 0.0f;
        usr.timeDop = 0.0f;
        usr.positionAccuracy = 0.0f;
        usr.timeAccuracy = 0.0f;
        usr.options = 0;
        usr.minElevation = (byte) 5;
        usr.command = (byte)-84;
        usr.messageId = (byte)56;
        usr.setNavMode(0);
        // Bit 0 comes from the caller or from bit 0 of assistFlags. It is never set while the
        // server settings are active.
        if ((useAssistance || (settings.assistFlags & 0x1) > 0) && !settings.serverSettings.isActive()) {
        	usr.flags = (byte) (usr.flags | 1);
        }
        // Only the low eight bits of masked_comm survive the byte cast.
        usr.flags = (byte) (usr.flags | masked_comm);
        usr.setNavMode(settings.navMode);
        usr.gnssMask = (byte) (settings.config.gnssMask & 255);
        usr.options = 0;
        // navFlags maps to options: 4 to 1, 8 to 2, 0x10 to 4, 32 to 8 and 0x40 to 16. The 4, 8
        // and 0x10 bits are ignored while the server settings are active.
        if ((settings.navFlags & 4) != 0 && !settings.serverSettings.isActive()) {
        	usr.options |= 1;
        }
        if ((settings.navFlags & 8) != 0 && !settings.serverSettings.isActive()) {
        	usr.options |= 2;
        }
        if ((settings.navFlags & 32) != 0) {
        	usr.options |= 8;
        }
        // Byte.MIN_VALUE widens to 0xFFFFFF80, so any navFlags bit from 7 up matches. The plain
        // assignment drops options 1, 2 and 8 set above, while 16 and 4 below can still be added.
        if ((settings.navFlags & Byte.MIN_VALUE) != 0) {
        	usr.options = (byte) 64;
        } else if (settings.fixMode == 3) {
        	usr.options = (byte) (usr.options | 128);
        }
        if ((settings.navFlags & 0x40) != 0) {
        	usr.options |= 16;
        }
        if ((settings.navFlags & 0x10) != 0 && !settings.serverSettings.isActive()) {
        	usr.options |= 4;
        }
        // Masking keeps the low byte, so 261 becomes 5.
        usr.minElevation = (byte) (settings.minElevation & 255);
        usr.positionDop = settings.positionDop;
        usr.timeDop = settings.timeDop;
        usr.positionAccuracy = settings.positionAccuracy;
        usr.timeAccuracy = settings.timeAccuracy;
        usr.writeTo(connection.buffer, false);
        connection.flush(true);
    	return 1;
	}
    
    /**
     * The message mask is sent only when sbas is true. Otherwise the mask holds at most bit 10,
     * for qzss.
     */
    public final void sendMessageFlags(boolean sbas, boolean qzss, byte nmea) {
        TimeUpdate msgFlags = new TimeUpdate();
        int msgCommand = 0;
        if (sbas) {
            msgCommand = settings.getMessageMask() | 1;
        }
        if (qzss) {
            msgCommand |= 1024;
        }
        settings.serverSettings.getClass();
        settings.serverSettings.getClass();
        if (settings.config.extendedMode) {
            settings.serverSettings.getClass();
        }
        settings.serverSettings.getClass();
        msgFlags.flags = msgCommand;
        msgFlags.mode = nmea;
        msgFlags.writeTo(connection.buffer, false);
        connection.flush(true);
    }
    
    public final void setPowerSave(boolean onOff)
    {
        PowerSaveMessage powerMsg = new PowerSaveMessage(0);
        powerMsg.mode = 0;
        // On selects mode 0x08 and off selects 0x10.
        powerMsg.mode = (byte) ((onOff ? 0x08 : 0x10) & 0xff); 
        powerMsg.writeTo(connection.buffer, false);
        connection.flush(true);
        // Turning on writes the same message a second time.
        if (onOff) {
            powerMsg.writeTo(connection.buffer, false);
            connection.flush(true);
        }
    }
    
    /**
     * Each string goes into a fixed buffer that is zeroed first, so shorter values end in zero
     * bytes. A value that fills the buffer exactly has no trailing zero. A longer one makes
     * arraycopy throw IndexOutOfBoundsException. getBytes uses the platform default charset.
     */
    public final NetworkProfileMessage buildConfigMessage(int flags) {
        NetworkProfileMessage readMessage = new NetworkProfileMessage();
        String serverName = settings.config.network.name;
        int i = 0;
        while (i < 32) {
            readMessage.networkName[i] = (byte) 0;
            i++;
        }
        byte[] bArr = readMessage.networkName;
        byte[] bytes = serverName.getBytes();
        System.arraycopy(bytes, 0 , bArr, 0, bytes.length);
        String passwd = settings.config.network.password;
        i = 0;
        while (i < 64) {
            readMessage.networkPassword[i] = (byte) 0;
            i++;
        }
        bArr = readMessage.networkPassword;
        bytes = passwd.getBytes();
        System.arraycopy(bytes , 0, bArr, 0, bytes.length);
        NetworkSettings ntpSettings = settings.config.network;
        // With DHCP on, address, gateway and netmask stay as the new NetworkProfileMessage holds them.
        if (!ntpSettings.dhcp) {
            // pack each dotted address into an int, first octet in the highest byte
            String[] ntpServerParts = app.util.Converter.split('.', ntpSettings.ipAddress);
            if (ntpServerParts.length == 4) {
                readMessage.ipAddress = ((app.util.Converter.toInt(ntpServerParts[0]) << 24) & -16777216) | (app.util.Converter.toInt(ntpServerParts[1]) << 16) | (app.util.Converter.toInt(ntpServerParts[2]) << 8) | app.util.Converter.toInt(ntpServerParts[3]);
            } else {
                readMessage.ipAddress = 0;
            }
            ntpServerParts = app.util.Converter.split('.', (String) ntpSettings.gateway);
            if (ntpServerParts.length == 4) {
                readMessage.gateway = ((app.util.Converter.toInt(ntpServerParts[0]) << 24) & -16777216) | (app.util.Converter.toInt(ntpServerParts[1]) << 16) | (app.util.Converter.toInt(ntpServerParts[2]) << 8) | app.util.Converter.toInt(ntpServerParts[3]);
            } else {
                readMessage.gateway = 0;
            }
            ntpServerParts = app.util.Converter.split('.', (String) ntpSettings.netmask);
            if (ntpServerParts.length == 4) {
                readMessage.netmask = ((app.util.Converter.toInt(ntpServerParts[0]) << 24) & -16777216) | (app.util.Converter.toInt(ntpServerParts[1]) << 16) | (app.util.Converter.toInt(ntpServerParts[2]) << 8) | app.util.Converter.toInt(ntpServerParts[3]);
            } else {
                readMessage.netmask = 0;
            }
        }
        String eserver;
        // Bit 2 selects the primary server and bit 4 the secondary. When both are set, only the
        // primary is used.
        if ((flags & 2) > 0) {
            String host = settings.serverSettings.host;
            // A name is replaced only when it resolves to a dotted four-part address. A failed
            // lookup keeps the name as given.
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
            readMessage.setHost(host);
            readMessage.port = settings.serverSettings.port;
            eserver = settings.serverSettings.mountPoint;
            i = 0;
            while (i < 64) {
                readMessage.mountPoint[i] = (byte) 0;
                i++;
            }
            bArr = readMessage.mountPoint;
            bytes = eserver.getBytes();
            System.arraycopy(bytes , 0, bArr, 0, bytes.length);
            eserver = settings.serverSettings.password;
            i = 0;
            while (i < 64) {
                readMessage.password[i] = (byte) 0;
                i++;
            }
            bArr = readMessage.password;
            bytes = eserver.getBytes();
            System.arraycopy(bytes, 0 , bArr, 0, bytes.length);
            String rawUbx = settings.getInitData().asString();
            i = 0;
            while (i < 500) {
                readMessage.initData[i] = (byte) 0;
                i++;
            }
            bArr = readMessage.initData;
            bytes = rawUbx.getBytes();
            System.arraycopy(bytes, 0 , bArr, 0, bytes.length);
        } else if ((flags & 4) > 0) {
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
        	
        	readMessage.setHost(hostName);
        	readMessage.port = settings.serverSettings.secondaryPort;
        	String tcpName = settings.serverSettings.secondaryMountPoint;
	        i = 0;
	        while (i < 64) {
	            readMessage.mountPoint[i] = (byte) 0;
	            i++;
	        }
	        bArr = readMessage.mountPoint;
	        bytes = tcpName.getBytes();
	        System.arraycopy(bytes, 0, bArr, 0, bytes.length);
	        
	        // Only the secondary server fills user. The primary branch leaves user as constructed.
	        String userName = settings.serverSettings.secondaryUser;
	        i = 0;
	        while (i < 32) {
	            readMessage.user[i] = (byte) 0;
	            i++;
	        }
	        bArr = readMessage.user;
	        bytes = userName.getBytes();
	        System.arraycopy(bytes, 0, bArr, 0, bytes.length);
	        String passName = settings.serverSettings.secondaryPassword;
	
	        i = 0;
	        while (i < 64) {
	            readMessage.password[i] = (byte) 0;
	            i++;
	        }
	        bArr = readMessage.password;
	        bytes = passName.getBytes();
	        System.arraycopy(bytes, 0, bArr, 0, bytes.length);
	        
	        // The secondary server sends no init data, so initData stays all zero.
	        i = 0;
	        while (i < 500) {
	        	readMessage.initData[i] = (byte) 0;
	            i++;
	        }
	        
	        bArr = readMessage.initData;
	        bytes = "".getBytes();
	        System.arraycopy(bytes, 0, bArr, 0, bytes.length);
        }
        // Bit 2048 uses the configured TCP server address and empties user and password.
        if ((flags & 2048) > 0) {
            readMessage.serverPort = settings.config.tcpServer.port;
            eserver = (String) settings.config.tcpServer.address;
            i = 0;
            while (i < 64) {
                readMessage.serverAddress[i] = (byte) 0;
                i++;
            }
            bArr = readMessage.serverAddress;
            bytes = eserver.getBytes();
            System.arraycopy(bytes, 0, bArr, 0, bytes.length);

            i = 0;
            while (i < 32) {
                readMessage.serverUser[i] = (byte) 0;
                i++;
            }
            bArr = readMessage.serverUser;
            bytes = "".getBytes();
            System.arraycopy(bytes, 0, bArr, 0, bytes.length);
            i = 0;
            while (i < 32) {
                readMessage.serverPassword[i] = (byte) 0;
                i++;
            }
            bArr = readMessage.serverPassword;
            bytes = "".getBytes();
            System.arraycopy(bytes, 0, bArr, 0, bytes.length);
        }
        // This runs after the 2048 block, so when both bits are set the address becomes 0.0.0.0.
        // The port is the same in both.
        if ((flags & 4096) > 0) {
            readMessage.serverPort = settings.config.tcpServer.port;
            i = 0;
            while (i < 64) {
                readMessage.serverAddress[i] = (byte) 0;
                i++;
            }
            bArr = readMessage.serverAddress;
            bytes = "0.0.0.0".getBytes();
            System.arraycopy(bytes, 0, bArr, 0, bytes.length);
            
            i = 0;
            while (i < 32) {
            	readMessage.serverUser[i] = (byte) 0;
                i++;
            }
            bArr = readMessage.serverUser;
            bytes = "".getBytes();
            System.arraycopy(bytes, 0, bArr, 0, bytes.length);
            i = 0;
            while (i < 32) {
            	readMessage.serverPassword[i] = (byte) 0;
                i++;
            }
            bArr = readMessage.serverPassword;
            bytes = "".getBytes();
            System.arraycopy(bytes, 0, bArr, 0, bytes.length);
        }
        // flags is stored as passed, including bits not handled above.
        readMessage.flags = flags;
        return readMessage;
    }
}
