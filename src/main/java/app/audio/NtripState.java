/*
 * Tracks the state of an NTRIP/RTCM correction link and a table of up to 15 statistics, one per
 * message type. The table is filled either locally through countMessage or from a status snapshot
 * in applyStatus. Moving from a snapshot back to local counting resets the table, because
 * countMessage clears it whenever connectionType is nonzero. getMessageSummary, getStateText,
 * getModeText and getCasterEndpoint turn the fields into display text, and notifyStatus posts the
 * whole object to liveData.
 */
package app.audio;

import androidx.lifecycle.MutableLiveData;

import app.gnss.ClientBase;
import app.gnss.NtripStatusData;
import app.gnss.RtcmMessageStat;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Ntrip connection status and statistics of received correction messages
 */
public final class NtripState extends ClientBase {
    /**
     * Low three bits of the reported mode byte, set by applyStatus only when the high nibble is
     * nonzero; getModeText reads 1 as client, 2 as server and 6 as self caster.
     */
    public int modeBits;
    public int state;
    /**
     * Number of slots in use, from 0 to 15; clearMessages and applyStatus change it inside a block
     * synchronized on this object.
     */
    public int messageCount;
    /**
     * Millisecond time of the first locally counted message; applyStatus sets it to 0 so summary
     * intervals are measured from zero.
     */
    public long startTime;
    /**
     * End of the measuring window used by getMessageSummary, either the local clock in ms or the
     * reported status timestamp.
     */
    public long lastEpoch;
    public long lastActivity;
    /**
     * Fixed table of 15 message slots; messageCount says how many are in use.
     */
    public final RtcmMessageStat[] messages;

    public boolean isServer;
    public int port;
    public String host;
    public String mountPoint;
    public final StringBuffer text;
    public String statusText;
    public String localAddress;
    public String pendingNote;
    /**
     * 0 means messages are counted locally; otherwise it holds the high nibble of the mode byte
     * (16, 32, 64 or 128) or 8 for the forced server case.
     */
    public short connectionType;

    /**
     * Replaces every slot with a fresh RtcmMessageStat rather than zeroing the old ones, so stale
     * counters never survive a reset; state is cleared outside the lock.
     */
    public final void clearMessages() {
        state = 0;
        synchronized (this) {
            messageCount = 0;
            for (int i = 0; i < 15; i++) {
                messages[i] = new RtcmMessageStat();
            }
        }
    }

    /**
     * Looks up the code with a linear search and updates its slot; a code not yet seen takes the
     * next free slot, and once all 15 are used any further new codes are dropped.
     */
    public final void countMessage(int code, int width) {
        // A nonzero type comes from applyStatus. Local counting resets the table and switches to
        // type 0 before the message is looked up.
        if (connectionType != 0) {
            clearMessages();
            connectionType = 0;
        }
        int i;
        for (i = 0; i < messageCount; i++) {
            if (code == messages[i].code) {
                fillMessage(messages[i], code, width);
                return;
            }
        }
        if (messageCount < 15) {
            // The first message after a reset starts the clock, so getMessageSummary measures
            // intervals from this moment.
            if (messageCount == 0) startTime = System.currentTimeMillis();
            fillMessage(messages[messageCount], code, width);
            messageCount++;
        }
    }

    /**
     * connection type ip:port mount
     */
    public final String getCasterEndpoint() {
        String endpoint = "";

        // Types 64 and above (serial port and MB base in getModeText) have no caster, so the
        // endpoint stays empty. A port of 0 leaves out the ":port" suffix, for example host
        // "caster" with port 2101 gives "caster:2101".
        if (connectionType < 64) endpoint = host;
        if (connectionType >= 64 || port == 0) return endpoint;
        return endpoint + ":" + Integer.toString(port);
    }

    /**
     * Builds one line per slot, holding the label, the code and the mean seconds between messages,
     * in the reused text buffer.
     */
    public final String getMessageSummary() {
        StringBuffer text = this.text;
        if (text.length() > 0) text.delete(0, text.length());
        long secs = (lastEpoch - startTime) / 1000L;

        for (int i = 0; i < messageCount; i++) {
            RtcmMessageStat message = messages[i];
            // Mean interval in tenths of a second, rounded. For example, 60 s elapsed with value
            // 30 gives 10*60/30 + 0.5 = 20.5, which truncates to 20 and is shown as "2.0".
            int interval = (int) ((double) (10L * secs) / message.value + 0.5);
            switch (message.code) {
                case 1001:
                case 1002:
                    text.append("L1 GPS");
                    break;
                case 1003:
                case 1004:
                    text.append("L1L2 GPS");
                    break;
                case 1005:
                    text.append("St ARP");
                    break;
                case 1006:
                    text.append("St ARP Ant");
                    break;
                case 1007:
                case 1008:
                case 1033:
                    text.append("Ant desc");
                    break;
                case 1009:
                case 1010:
                    text.append("L1 GLO");
                    break;
                case 1011:
                case 1012:
                    text.append("L1L2 GLO");
                    break;
                case 1013:
                    text.append("Msg Rates");
                    break;
                case 1015:
                case 1016:
                case 1017:
                    text.append("GPS Cor Diff");
                    break;
                case 1074:
                case 1075:
                case 1077:
                    text.append("GPS");
                    break;
                case 1084:
                case 1085:
                case 1087:
                    text.append("GLONASS");
                    break;
                case 1094:
                case 1095:
                case 1097:
                    text.append("Galileo");
                    break;
                case 1114:
                case 1115:
                case 1117:
                    text.append("QZSS");
                    break;
                case 1124:
                case 1125:
                case 1127:
                    text.append("BeiDou");
                    break;
                case 1230:
                    text.append("GLONASS cpb");
                    break;
                case 4072:
                    text.append("Ref st");
                    break;
                case 4073:
                    text.append("L6D CSSR");
                    break;
                case 10403:
                    text.append("L6E SSR");
                    break;
                default:
                    text.append("");
            }

            text.append(" ");
            text.append(Integer.toString(messages[i].code));
            text.append(" ");
            text.append(" (");
            text.length();

            // A type that has not been marked valid for 30 s or more shows "-" in place of its
            // interval.
            if (!message.valid && (secs - message.timestamp) >= 30) {
                text.append("-");
            } else {
                text.append(Float.toString(interval / 10.0f));
            }
            text.append(")");

            text.append("\r\n");
            // Reading the summary consumes the valid flag and records when the type was last seen,
            // which feeds the 30 s staleness check on later calls.
            if (message.valid) {
                message.timestamp = secs;
                message.valid = false;
            }
        }
        // Drops the trailing "\r\n" after the last line.
        if (text.length() > 3) {
            text.delete(text.length() - 2, text.length());
        }
        return text.toString();
    }

    public final void applyStatus(NtripStatusData status) {
        byte mode = status.mode;
        // The mode byte packs the source type in its high nibble and a force-server flag in bit 3.
        // For example, mode 0x21 gives connectionType 32 and modeBits 1, which getModeText shows
        // as "Ntrip client on Android".
        connectionType = (short) (mode & 240);
        boolean isForceServer = (mode & 8) > 0;
        if (connectionType != 0) {
            modeBits = mode & ((1 << 3) - 1);
        }
        if (isForceServer) {
            connectionType = 8;
        }

        // No notification is posted here, because notifyStatus runs once at the end, after all
        // fields are updated.
        setState(status.state, false);
        String errorMessage;
        switch (status.error) {
            case 0:
                errorMessage = "";
                break;
            case 2:
                errorMessage = "Ntrip caster response error";
                break;
            case 3:
                errorMessage = "Unable to create socket";
                break;
            case 4:
                errorMessage = "Wifi could not be connected";
                break;
            case 5:
                errorMessage = "Cannot resolve ip address";
                break;
            case 6:
                errorMessage = "Unable to connect host";
                break;
            case 7:
                errorMessage = "Send query failed";
                break;
            case 8:
                errorMessage = "Receive query failed";
                break;
            case 9:
                errorMessage = "Data send error";
                break;
            case 10:
                errorMessage = "Data read error";
                break;
            case 11:
                errorMessage = "Bad mount point error";
                break;
            case 12:
                errorMessage = "401 not authorized";
                break;
            case 14:
                errorMessage = "SSID not specified";
                break;
            case 15:
                errorMessage = "HOST not specified";
                break;
            default:
                errorMessage = "Unknown reasons";
                break;
        }
        this.statusText = errorMessage;
        if (status.kind == 2) {
            this.localAddress = String.format("%d.%d.%d.%d",
                    status.address & 0xff, status.address >> 8 & 0xff,
                    status.address >> 16 & 0xff, status.address >> 24 & 0xff);
        }

        startTime = 0;
        // Expects status.messageCount to be at most 15, the size of the local table.
        for (int i = 0; i < status.messageCount; i++) {
            RtcmMessageStat reported = i < status.messageCount ? status.messages[i] : null;
            RtcmMessageStat slot = messages[i];

            slot.code = reported.code;
            // A slot counts as fresh only when the reported count changed since the last snapshot
            // and is positive.
            slot.valid = slot.value != reported.value && reported.value > 0;
            slot.extra = reported.extra;
            slot.value = reported.value;
        }

        synchronized (this) {
            // messageCount is written under the lock, which clearMessages also takes.
            if (messageCount != status.messageCount) {
                this.messageCount = status.messageCount;
            }
        }
        // startTime is 0 here, so elapsed seconds in getMessageSummary run up to status.timestamp.
        lastEpoch = status.timestamp;
        lastActivity = System.currentTimeMillis();
        notifyStatus();
    }

    public final void fillMessage(RtcmMessageStat message, int code, int width) {
        message.code = (short) code;
        // extra accumulates the widths and value counts occurrences; the slot is valid when this
        // message has a positive width.
        message.extra += width;
        message.value += 1;
        message.valid = width > 0 && message.extra > 0;
        long idle = System.currentTimeMillis() - lastActivity;
        // A notification is posted only when more than 500 ms have passed since the previous
        // message, so a steady stream does not post on every message.
        if (idle > 500L) notifyStatus();
        lastActivity = lastEpoch = System.currentTimeMillis();
    }

    // set connection state
    public final void setState(int state, boolean force) {
        // Entering state 5 ("Running") refreshes the local address, since the interface in use may
        // have changed.
        if (state == 5) this.localAddress = findLocalIp();
        this.state = state;
        if (force) {
            notifyStatus();
        }
    }

    // connection state text
    public final String getStateText() {
        switch (state) {
            case 0:
                return ("Not started");
            case 8:
                // State 8 names the link as Ethernet when connectionType is the forced server
                // value 8, and as Wifi otherwise.
                if (connectionType == 8) {
                    return ("Ethernet connecting");
                }
                return ("Wifi connecting");
            case 9:
                return ("Wait for retry");
            case 10:
                return ("Wait for pos by GGA");
            case 1:
                return ("Connecting");
            case 2:
                return ("Connected");
            case 5:
                return ("Running");
            case 3:
                return ("Wait for client");
            case 7:
                return ("Wait for peer");
            case 6:
                return ("Closed");

        }
        return ("");
    }

    /**
     * mode text from connection type + server/client
     */
    public final String getModeText() {
        // For a reported status, connectionType tells the client variants apart and isServer picks
        // the server host. For local counting, isServer alone chooses between receiver and
        // Android.
        if (this.connectionType != 0) {
            switch (modeBits & 0xf) {
                case 1:
                    if (16 == this.connectionType) {
                        return ("Ntrip client on receiver");
                    }
                    if (32 == this.connectionType) {
                        return ("Ntrip client on Android");
                    }
                    if (64 == this.connectionType) {
                        return ("RTCM from Serlal port");
                    }
                    if (8 == this.connectionType) {
                        return ("Ntrip client on ETHM");
                    }
                    if (128 == this.connectionType) {
                        return ("RTCM from MB Base");
                    }
                    break;
                case 2:
                    if (!this.isServer) {
                        return ("Ntrip server on Android");
                    }
                    if (this.connectionType == 8) {
                        return ("Ntrip server on ETHM");
                    }
                    return ("Ntrip server on receiver");
                case 6:
                    return ("Ntrip self caster");
            }
        } else {
            switch (modeBits & 0xf) {
                case 0:
                    return ("");
                case 1:
                    if (this.isServer) {
                        return ("Ntrip client on receiver");
                    }

                    return ("Ntrip client on Android");
                case 2:
                    if (this.isServer) {
                        return ("Ntrip server on receiver");
                    }

                    return ("Ntrip server on Android");
                case 6:
                    return ("Ntrip self caster");
            }
        }
        return ("");
    }

    public NtripState() {
        // The array must exist before clearMessages, which fills all 15 slots.
        messages = new RtcmMessageStat[15];
        clearMessages();
        text = new StringBuffer();

        isServer = false;
        host = "";
        port = 0;
        mountPoint = "";
        statusText = "";
        localAddress = "";
        connectionType = 0;
        startTime = 0;
        localAddress = NtripState.findLocalIp();
    }

    /**
     * find local ip for using Ntrip client or server
     */
    static public String findLocalIp() {
        String ip = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nwi = en.nextElement();
                for (Enumeration<InetAddress> ei = nwi.getInetAddresses(); ei.hasMoreElements(); ) {
                    InetAddress addr = ei.nextElement();
                    String address = addr.getHostAddress();
                    if ("127.0.0.1".equals(address)) continue;
                    if ("0.0.0.0".equals(address)) continue;
                    if (address.indexOf(":") == -1) ip = address + "\r\n";
                }
            }
        } catch (Exception e) {
        }
        // Falls back to loopback when no address was found or enumeration threw.
        if (ip.equals("")) return "127.0.0.1";
        // Removes the "\r\n" appended to the chosen address.
        return ip.substring(0, ip.length() - 2);
    }

    // the NTRIP panel observes this
    public final MutableLiveData<NtripState> liveData = new MutableLiveData<>();

    public final void notifyStatus() {
        // postValue may be called from any thread; LiveData delivers the object to observers on
        // the main thread.
        liveData.postValue(this);
    }
}
