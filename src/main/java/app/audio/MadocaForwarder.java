/*
 * Connects a receiver's message stream to a PPP engine held in one static field shared by every
 * instance. decodeMessage sorts incoming frames: some are handed to the engine as correction or
 * raw data, and others only yield a status code. The engine calls back onNmeaMessage, which writes
 * its NMEA output into the OutputBuffer and records the outcome in pendingResult. fillOutput moves
 * that buffer's lines into its byte buffer, one per call. decodeMessage then reports pendingResult
 * on many of its paths, so the methods communicate through that field and that buffer.
 */
package app.audio;

import app.gnss.MessageHeader;
import app.gnss.MessageState;
import app.gnss.OutputBuffer;
import app.util.Converter;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.garmerix.drgps.gnss.ntrip.CorrectionSink;
import jp.co.necsolutioninnovators.pppenginelib.PPPService;

public final class MadocaForwarder implements PPPService.OnNmeaMessageListener, CorrectionSink {
    /**
     * Null means there is no engine. sendToMadoca and the raw path check it before use, and
     * stopMadoca resets it for all instances.
     */
    public static PPPService pppService;
    public MessageState messageState;
    public OutputBuffer outputBuffer;
    /**
     * Becomes true the first time a raw message reaches the engine. Until then, decodeMessage
     * drops group 2, type 115 frames.
     */
    public boolean madocaStarted;
    public boolean rawForwarding;
    /**
     * Status that decodeMessage returns on many paths. onNmeaMessage sets it to 0 after a usable
     * RMC fix and to 2 otherwise, and fillOutput sets it to 1 when a line was written and the
     * caller asked for that.
     */
    public int pendingResult;
    public int lastSentTime;

    public final ByteBuffer getBuffer() {
        OutputBuffer outputBuffer = this.outputBuffer;
        synchronized (outputBuffer) {
            return outputBuffer.buffer;
        }
    }

    @Override
    public final String getMountPoint() {
        return null;
    }

    /**
     * Returns false when there is no engine. Otherwise it hands over the first length bytes and returns
     * true.
     */
    @Override
    public final boolean sendToMadoca(byte[] data, int length) {
        if (pppService == null) {
            return false;
        }
        String.format("MADOCA send QZSSL6 from TCP len=%d", Integer.valueOf(length));
        pppService.sendMadoca(data, length);
        return true;
    }

    /**
     * Copies the next stored line, with a newline appended, into the byte buffer from position 0,
     * sets state to 1 and advances lineIndex. It returns the line's length, or 0 when no line is
     * left. Example: lines {"A","B"} starting at index 0 give 2, 2, then 0.
     */
    public final int fillOutput(boolean markPending) {
        OutputBuffer outputBuffer = this.outputBuffer;
        synchronized (outputBuffer) {
            String[] lines = outputBuffer.lines;
            int index;
            // A line is handed out only while lineIndex is below both lines.length and 3. A null
            // array or a used-up index reaches the else branch and sets length to 0.
            if (lines != null && (index = outputBuffer.lineIndex) < lines.length && index < 3) {
                outputBuffer.lines[index] = outputBuffer.lines[index] + "\n";
                ((Buffer) outputBuffer.buffer).position(0);
                outputBuffer.buffer.put(outputBuffer.lines[index].getBytes());
                outputBuffer.state = 1;
                outputBuffer.length = (short) outputBuffer.lines[index].length();
                outputBuffer.lineIndex = index + 1;
            } else {
                outputBuffer.length = 0;
            }
        }
        short length = outputBuffer.length;
        if (length > 0 && markPending) {
            this.pendingResult = 1;
        }
        return length;
    }

    /**
     * Returns either pendingResult or 2. Frames that are protocol 4 message 4007, group 1 type 7,
     * or sorted as NMEA type 1, 2 or 4 return pendingResult without forwarding. The rest reach
     * three senders below: message 4069 goes to the engine when one exists, group 2 type 115
     * frames are throttled once raw data has flowed, and the others are filtered and sent raw.
     */
    public final int decodeMessage(ByteBuffer byteBuffer, MessageHeader messageHeader) {
        if (messageHeader.protocol == 4 && messageHeader.messageId() == 4007) {
            return this.pendingResult;
        }
        if (messageHeader.group != 1 || messageHeader.type != 7) {
            byte[] array = byteBuffer.array();
            byte talker = array[1];
            int sentenceType;
            // classify the NMEA sentence by the letters after '$'
            classify:
            {
                // The bytes are compared as ASCII codes. Example: bytes 1, 3 and 4 all equal to 71
                // ('G') give type 1. The 'G' branch reads its second letter from byte 3, while the
                // 'P' branch reads it from byte 2.
                if (talker == 71) {
                    byte second = array[3];
                    if (second == 71) {
                        byte third = array[4];
                        if (third == 71) {
                            sentenceType = 1;
                        } else {
                            if (third == 83) {
                                byte fourth = array[5];
                                if (fourth == 65) {
                                    sentenceType = 8;
                                    break classify;
                                }
                                if (fourth == 86) {
                                    sentenceType = 16;
                                    break classify;
                                }
                                if (fourth == 84) {
                                    sentenceType = 32769;
                                    break classify;
                                }
                            }
                            if (third == 76) {
                                sentenceType = 32;
                            } else if (third == 78) {
                                sentenceType = 64;
                            } else {
                                sentenceType = 0;
                            }
                        }
                    } else if (second == 86) {
                        sentenceType = 2;
                    } else if (second == 82) {
                        sentenceType = 4;
                    } else if (second == 84) {
                        sentenceType = 1048577;
                    } else if (second == 90) {
                        sentenceType = 32770;
                    } else {
                        sentenceType = 0;
                    }
                } else if (talker == 72) {
                    sentenceType = 128;
                } else if (talker == 80) {
                    byte second = array[2];
                    if (second == 85) {
                        sentenceType = 16384;
                    } else if (second == 83) {
                        sentenceType = 256;
                    } else if (second == 82) {
                        sentenceType = 512;
                    } else if (second == 68) {
                        sentenceType = 1024;
                    } else {
                        sentenceType = 0;
                    }
                } else if (talker == 82) {
                    sentenceType = 4096;
                } else {
                    sentenceType = 0;
                }
            }
            if (sentenceType != 1 && sentenceType != 2 && sentenceType != 4) {
                byte protocol = messageHeader.protocol;
                MessageState messageState = this.messageState;
                // The length given to the engine is the header length plus 8. This path does not
                // depend on madocaStarted or rawForwarding.
                if (protocol == 4 && messageHeader.messageId() == 4069) {
                    if (MadocaForwarder.pppService != null)
                        MadocaForwarder.pppService.sendMadoca(byteBuffer.array(), messageHeader.length + 8);
                    String.format("MADOCA1 send QZSSL6 from bluetooth isMadoca=%b len=%d offset=%d", Boolean.valueOf((messageState.flags >> 10 & 1) == 1), Short.valueOf(messageHeader.length), Integer.valueOf(8));
                    return this.pendingResult;
                }
                byte group = messageHeader.group;
                if (group == 2 && messageHeader.type == 115) {
                    if (!this.madocaStarted) {
                        return this.pendingResult;
                    }
                    try {
                        messageState.getClass();
                        ((Buffer) byteBuffer).position(6);
                        byteBuffer.get();
                        byteBuffer.get();
                        byteBuffer.getShort();
                        messageState.tow = byteBuffer.getInt();
                        byteBuffer.get();
                        byteBuffer.get();
                        messageState.flags = byteBuffer.getShort();
                        int tow = messageState.tow;
                        // A frame goes out when tow is more than 200 past the last one sent, or
                        // when tow has gone back, as at the week's start. lastSentTime starts at 0.
                        if (tow - this.lastSentTime > 200 || tow < this.lastSentTime) {
                            // Example: with lastSentTime 1000, a tow of 1150 is dropped and a tow
                            // of 1201 is sent, after which 1201 is the new reference. This send
                            // uses the header length plus 6.
                            this.lastSentTime = tow;
                            MadocaForwarder.pppService.sendMadoca(byteBuffer.array(), messageHeader.length + 6);
                            String.format("MADOCA1 send QZSSL6 from bluetooth isMadoca=%b len=%d offset=%d", Boolean.valueOf((messageState.flags >> 10 & 1) == 1), Short.valueOf(messageHeader.length), Integer.valueOf(6));
                            return this.pendingResult;
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    return this.pendingResult;
                }
                // Non-extended frames outside group 2 reach the raw path only as protocol 4
                // messages 4017, 4023, 4026 or 4066; all others return 2. Extended frames and
                // group 2 frames of other types pass straight on.
                if (group != 2 && !messageHeader.isExtended()) {
                    if (messageHeader.protocol != 4) {
                        return 2;
                    }
                    short messageId = messageHeader.messageId();
                    if (messageId != 4017 && messageId != 4023 && messageId != 4026 && messageId != 4066) {
                        return 2;
                    }
                }
                int result = 2;
                if (this.rawForwarding) {
                    PPPService service = MadocaForwarder.pppService;
                    if (service != null) {
                        byte type = messageHeader.type;
                        // The length sent is the header length plus 6 for types 21 and 19 and for
                        // any protocol other than 4, and plus 8 otherwise. Example: a protocol 4
                        // frame of type 5 with length 100 sends 108.
                        int offset = (type == 21 || type == 19 || messageHeader.protocol != 4) ? 6 : 8;
                        service.sendRaw(byteBuffer.array(), messageHeader.length + offset);
                        this.madocaStarted = true;
                        // Extended frames return 2 even after being sent. With rawForwarding off
                        // or no engine, the result also stays 2.
                        if (!messageHeader.isExtended()) {
                            result = this.pendingResult;
                        }
                    }
                }
                return result;
            }
        }
        return this.pendingResult;
    }

    /**
     * Clears the static engine reference for every instance, even when it was already null, and
     * turns raw forwarding off. Afterwards sendToMadoca returns false.
     */
    public final void stopMadoca() {
        PPPService pPPService = pppService;
        if (pPPService != null) {
            pPPService.setNmeaMessageListener(null);
            pppService.stop();
        }
        pppService = null;
        this.rawForwarding = false;
    }

    /**
     * pendingResult becomes 0 only when convergence is positive and the block holds GNRMC after
     * its first character, with field 3 (the RMC latitude) converting to a positive number. In
     * that case a GNMCV line is written ahead of the block: for example, convergence 0.123456
     * gives $GNMCV,0.12346,0*12 plus CRLF, followed by the block. A non-positive convergence
     * writes an empty string, any other failure writes nothing, and both set pendingResult to 2.
     */
    @Override
    public final void onNmeaMessage(String nmea) {
        double convergence = pppService.getConvergence();
        String.format("MADOCA Cov=%f NMEA=%s", Double.valueOf(convergence), nmea);
        OutputBuffer outputBuffer = this.outputBuffer;
        if (convergence > 0.0d) {
            int rmcIndex = nmea.indexOf("GNRMC");
            if (rmcIndex > 0) {
                String[] fields = nmea.substring(rmcIndex).split(",");
                if (fields.length > 3 && Converter.toDouble(fields[3]) > 0.0d) {
                    this.pendingResult = 0;
                    outputBuffer.write(String.format("$GNMCV,%.5f,0*12\r\n", Double.valueOf(convergence)) + nmea);
                    return;
                }
            }
        } else {
            outputBuffer.write("");
        }
        this.pendingResult = 2;
    }
}
