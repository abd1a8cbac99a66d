package app.gnss;

import java.util.ArrayList;

/**
 * The tracked signals of all satellites, with the texts written into survey records: the
 * carrier-locked satellites and the signal names tracked.
 */
public final class ChannelStore {
   public final ArrayList<Channel> records = new ArrayList<>();
   public int count;

   public Channel find(byte constellation, byte svId, byte code) {
      for (Channel channel : this.records) {
         if (channel.constellation == constellation && channel.svId == svId && channel.signal == code) {
            return channel;
         }
      }
      return null;
   }

   // carrier-locked satellites, e.g. "G05 G12 E03"
   public String carrierLockedSatellites() {
      StringBuilder text = new StringBuilder();
      for (Channel channel : this.records) {
         String name = channel.satelliteName();
         if (channel.type == 7 && text.indexOf(name) < 0) {
            if (text.length() > 0) {
               text.append(' ');
            }
            text.append(name);
         }
      }
      return text.toString();
   }

   // signal names tracked, each once, e.g. "L1CA L2C E1"
   public String trackedSignals() {
      StringBuilder text = new StringBuilder();
      for (Channel channel : this.records) {
         String label = channel.label();
         if (!label.equals("") && (" " + text + " ").indexOf(" " + label + " ") < 0) {
            if (text.length() > 0) {
               text.append(' ');
            }
            text.append(label);
         }
      }
      return text.toString();
   }

   // the survey summary (SurveySession) of the signals seen
   public boolean ready;
   public String signals = "";
   public String carrierWaveSats = "";

   public boolean isReady() {
      return this.ready;
   }

   // takes the channels of a ChannelStatus (4013) block; ready once a carrier-locked one is there
   public void parseBuffer(java.nio.ByteBuffer buffer) {
      GnssDecoder decoder = new GnssDecoder();
      MessageHeader header = new MessageHeader();
      header.group = 4;
      header.id = 4013;
      header.length = (short) buffer.limit();
      decoder.decode(buffer, header, true, false);
      this.records.clear();
      this.records.addAll(decoder.store.records);
      this.count = this.records.size();
   }

   public String getSignals() {
      this.signals = trackedSignals();
      return this.signals;
   }

   public String getCarrierWaveSats() {
      this.carrierWaveSats = carrierLockedSatellites();
      this.ready |= !this.carrierWaveSats.isEmpty();
      return this.carrierWaveSats;
   }

   // the tracked signals of one satellite, in store order
   public ArrayList<Channel> signals(SatelliteEntry satellite) {
      ArrayList<Channel> list = new ArrayList<>();
      for (Channel channel : this.records) {
         if (channel.constellation == satellite.constellation && channel.svId == satellite.svId) {
            list.add(channel);
         }
      }
      return list;
   }
}
