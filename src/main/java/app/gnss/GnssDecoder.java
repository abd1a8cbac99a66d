/*
 * Keeps a per-constellation picture of satellites and their signal channels, fed through decode.
 * decode sends group 1 text to parseGsv, group 4 ids 4027 and 4013 to parseMeasEpoch and
 * parseSignals, and supported group 2 messages to an inline reader. entries holds the satellites,
 * satelliteCount marks how many of them are valid, counters holds the GSV per-constellation
 * counts, and store holds the channel records. parseSignals only updates records that
 * parseMeasEpoch has already created. formatTextSentence turns the store plus a DisplayState into
 * one framed text sentence.
 */
package app.gnss;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

import sorting.ChannelComparator;

public final class GnssDecoder extends ClientBase {
   /**
    * Satellites in view per constellation index 0 to 7, set from the first GSV sentence of a
    * group; the sum of the counts below an index is where that constellation's run starts in
    * entries.
    */
   public final int[] counters = new int[8];
   /**
    * Channel records: created by parseMeasEpoch, then marked, pruned and sorted by parseSignals,
    * and read by formatTextSentence.
    */
   public final ChannelStore store = new ChannelStore();
   /**
    * After GSV input the entries form constellation runs sized by counters; after a 4027 epoch
    * they are sorted by constellation, then svId; the group 2 path rebuilds them in message order.
    */
   public final ArrayList<SatelliteEntry> entries = new ArrayList<>();
   /**
    * Number of leading entries that getSatellite and parseSignals treat as valid; it can be below
    * entries.size() because the GSV path leaves surplus entries in place.
    */
   public int satelliteCount;

   public GnssDecoder() {
      this.entries.clear();
   }

   /**
    * Group 4 headers pass on message id alone. decode only calls this for headers outside group 4,
    * so there it acts as the group 2 check.
    */
   public static boolean isSupported(MessageHeader header) {
      return header.group == 2 && header.type == 1 && header.subtype == 53
         || header.group == 4 && header.messageId() == 4027
         || header.group == 4 && header.messageId() == 4013;
   }

   /**
    * Other text goes to Integer.parseInt, which throws NumberFormatException unless it is a plain
    * integer, so callers strip a trailing '*' part first, e.g. "45*6A" becomes "45".
    */
   public static int parseIntOrZero(String s) {
      if (s == null || s.equals("")) {
         return 0;
      }
      return Integer.parseInt(s);
   }

   // Reset all parser state
   public void reset() {
      // Zeroing the counters matters because they set every constellation's offset in the next GSV
      // group.
      this.satelliteCount = 0;
      this.entries.clear();
      for (int i = 0; i < 8; i++) {
         this.counters[i] = 0;
      }
      this.store.records.clear();
      this.store.count = 0;
   }

   public String formatTextSentence(DisplayState message) {
      String prefix = store.carrierLockedSatellites();
      // A result of at most one character is sent as an empty field.
      if (prefix.length() <= 1) {
         prefix = "";
      }
      String suffix = store.trackedSignals();
      // stdDevTotal is printed with one decimal, pdop and vdop with four; the body and its length
      // are then passed to NmeaFormat.frame.
      String body = String.format(
         "$GNTXT,1,1,07,BIZ_S,%s,%s,%d,%.1f,%d,%.4f,%.4f",
         prefix,
         suffix,
         message.satellites,
         message.stdDevTotal,
         message.fixQuality,
         message.pdop,
         message.vdop
      );
      return NmeaFormat.frame(body.length(), body);
   }

   // Parse a GSV sentence; returns this once the last sentence of its group has been read
   public GnssDecoder parseGsv(String sentence) {
      // Split NMEA sentence into fields
      String[] fields = sentence.split(",");
      // From index 3 on, the first field gives the sentence type: "$GPGSV" gives "GSV", and
      // substring(2, 3) below gives the talker letter "P". A short field or a non-numeric count
      // throws, and decode turns that into null.
      if (fields[0].substring(3).equals("GSV")) {
         int totalMessages = Integer.parseInt(fields[1]);
         int messageNumber = Integer.parseInt(fields[2]);
         int satellitesInView = Integer.parseInt(fields[3]);
         int blockCount;
         // Four header fields plus four per satellite; only an extra trailing field makes
         // fields.length - 5 divisible by 4. Example: 4 satellites with the extra field is 21
         // fields, giving 4 blocks; without it, 20 fields give (20 - 4) / 4 = 4. String.split
         // drops trailing empty fields, so the count relies on the last field being non-empty.
         if ((fields.length - 5) % 4 == 0) {
            blockCount = (fields.length - 5) / 4;
            String last = fields[fields.length - 1];
            if (last != null && !last.equals("")) {
               int star = last.indexOf("*");
               if (star != -1) {
                  last = last.substring(0, star);
               }
            }

            // Sentences whose trailing field is above 1 are skipped
            if (parseIntOrZero(last) > 1) {
               // Returning here comes before any counter or entry is changed, so the whole
               // sentence is ignored.
               return null;
            }
         } else {
            // Without the extra field, the last SNR field carries the '*' part, which the block
            // loop strips.
            blockCount = (fields.length - 4) / 4;
         }

         // Determine constellation index from the talker id
         String talker = fields[0].substring(2, 3);
         // Talker letters map to indices 0, 2, 3, 5, 6 and 7, and unlisted letters fall back to 0,
         // so this method never sets counters 1 or 4.
         int system;
         if (talker.equals("P")) {
            system = 0;
         } else if (talker.equals("A")) {
            system = 2;
         } else if (talker.equals("B")) {
            system = 3;
         } else if (talker.equals("L")) {
            system = 6;
         } else if (talker.equals("Q")) {
            system = 5;
         } else if (talker.equals("I")) {
            system = 7;
         } else {
            system = 0;
         }

         int offset = 0;

         // Example: counters {10, 0, 6, ...} give index 3 an offset of 10 + 0 + 6 = 16.
         for (int i = 0; i < system; i++) {
            offset += this.counters[i];
         }

         if (messageNumber == 1) {
            // Move the entries of the following constellations to fit the new satellite count
            int previous = this.counters[system];
            // Example: counters[0] grows from 10 to 12 while six index-2 entries follow
            // (satelliteCount 16). This gives delta 2 and start 10, the list grows to 18, and
            // entries 15 down to 10 move to 17 down to 12, copied top down so no source is
            // overwritten first.
            int delta = satellitesInView - previous;
            int start = offset + previous;
            if (delta > 0) {
               // the entries moved up need room at the end of the list
               while (entries.size() < this.satelliteCount + delta) {
                  entries.add(new SatelliteEntry());
               }
               for (int i = this.satelliteCount - 1; i >= start; i--) {
                  entries.get(i + delta).copyFrom(entries.get(i));
               }
            } else if (delta < 0) {
               // Shrinking copies bottom up for the same reason; entries beyond the new
               // satelliteCount stay in the list.
               for (int i = start; i < this.satelliteCount; i++) {
                  entries.get(i + delta).copyFrom(entries.get(i));
               }
            }

            this.counters[system] = satellitesInView;
            this.satelliteCount += delta;
         }

         // Process individual satellite data blocks
         for (int block = 0; block < blockCount; block++) {
            int base = block * 4;
            int svId = parseIntOrZero(fields[base + 4]);
            int elevation = parseIntOrZero(fields[base + 5]);
            int azimuth = parseIntOrZero(fields[base + 6]);
            String snrText = fields[base + 7];
            if (snrText != null && !snrText.equals("")) {
               int star = snrText.indexOf("*");
               if (star != -1) {
                  snrText = snrText.substring(0, star);
               }
            }

            int snr = snrText.equals("") ? 0 : parseIntOrZero(snrText);
            // Assumes four satellites per sentence. Example: sentence 2, block 1 of a run starting
            // at 12 lands at (2 - 1) * 4 + 12 + 1 = 17. Any missing slots are filled with blank
            // entries.
            int index = (messageNumber - 1) * 4 + (offset + block);
            while (index >= entries.size()) {
               entries.add(new SatelliteEntry());
            }

            SatelliteEntry entry = entries.get(index);
            // Narrowing casts keep the low bits, so an svId of 200 is stored as the byte -56 and
            // elevation keeps its low 8 bits.
            entry.constellation = (byte)(system & 0xFF);
            entry.svId = (byte)(svId & 0xFF);
            entry.snr = (byte)(snr & 0xFF);
            entry.azimuth = (short)(azimuth & 0xFFFF);
            entry.elevation = (char)(elevation & 0xFF);
            entry.visible = true;
            entry.state = (byte)(entry.snr == 0 ? 2 : 7);
         }

         // Entries change with every sentence, but only the last sentence of a group returns this.
         if (totalMessages == messageNumber) {
            return this;
         }
         return null;
      } else {
         return null;
      }
   }

   public void parseMeasEpoch(ByteBuffer buffer) {
      // The block list is handed to the decoder before decode and read afterwards; a null result
      // leaves all state untouched.
      MeasEpochDecoder decoder = new MeasEpochDecoder();
      ArrayList<Block> blocks = new ArrayList<>();
      decoder.blocks = blocks;
      if (decoder.decode(buffer) == null) {
         return;
      }

      // Parse binary navigation message blocks
      this.satelliteCount = blocks.size();
      // Mark and sweep: every entry is unmarked here, matched ones are marked below, and unmarked
      // ones are removed at the end, so satellites missing from this epoch disappear.
      for (int i = 0; i < this.entries.size(); i++) {
         this.entries.get(i).seen = false;
      }

      // Parse signal records for each satellite
      for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
         Block block = blocks.get(blockIndex);
         // A block without signals creates no entry, so its satellite is dropped by the sweep.
         if (block.signals.size() > 0) {
            int index = 0;
            byte constellation = block.constellation;
            byte prn = block.prn;

            SatelliteEntry gnssSatellite;
            while (true) {
               if (index >= this.entries.size()) {
                  gnssSatellite = null;
                  break;
               }

               gnssSatellite = this.entries.get(index);
               if (gnssSatellite.constellation == constellation && gnssSatellite.rawId == prn) {
                  break;
               }

               index++;
            }

            // Lookup above compares constellation and rawId. The labelled block lets an insert
            // skip the append. Example: with entries (0,5), (0,12), (2,3), a new (0,9) goes in at
            // index 1.
            insert: {
               if (gnssSatellite == null) {
                  gnssSatellite = new SatelliteEntry();
                  gnssSatellite.constellation = block.constellation;
                  gnssSatellite.rawId = block.prn;
                  gnssSatellite.svId = (byte) MeasEpochDecoder.satelliteNumber(gnssSatellite.rawId & 0xFF);

                  // Keep entries ordered by constellation, then by satellite id
                  for (int i = 0; i < this.entries.size(); i++) {
                     SatelliteEntry other = this.entries.get(i);
                     if (other.constellation > gnssSatellite.constellation
                        || other.constellation == gnssSatellite.constellation && other.svId > gnssSatellite.svId) {
                        this.entries.add(i, gnssSatellite);
                        break insert;
                     }
                  }

                  this.entries.add(gnssSatellite);
               }
            }

            gnssSatellite.constellation = block.constellation;
            gnssSatellite.rawId = block.prn;
            gnssSatellite.svId = (byte) MeasEpochDecoder.satelliteNumber(gnssSatellite.rawId & 0xFF);
            gnssSatellite.seen = true;
            // Status flags are cleared every epoch; parseSignals sets them again.
            gnssSatellite.state = 0;
            gnssSatellite.primary = false;
            gnssSatellite.usable = false;
            gnssSatellite.tracked = false;
            gnssSatellite.fixed = false;
            ArrayList<Signal> signals = block.signals;
            // The first signal's record is created with type 0 and supplies the satellite's snr;
            // each further signal gets a type 4 record.
            Signal signal = signals.get(0);
            byte code = signal.code();
            // Records are looked up by constellation, svId and signal code, so repeated epochs
            // update the same record instead of adding another.
            Channel channel = this.store.find(
                     gnssSatellite.constellation,
                     gnssSatellite.svId,
                     signal.code()
               );
            if (channel == null) {
               channel = new Channel();
               channel.type = 0;
               this.store.records.add(channel);
            }

            channel.constellation = gnssSatellite.constellation;
            channel.svId = gnssSatellite.svId;
            channel.signal = (byte)(code & 255);
            channel.band = channel.computeBand();
            channel.value = gnssSatellite.snr = signal.value;
            if (channel.label().equals("")) {
               channel.signal = channel.signal;
            }

            for (int signalIndex = 1; signalIndex < signals.size(); signalIndex++) {
               signal = signals.get(signalIndex);
               code = signal.code();
               channel = this.store.find(
                     gnssSatellite.constellation,
                     gnssSatellite.svId,
                     signal.code()
                  );
               if (channel == null) {
                  channel = new Channel();
                  channel.type = 4;
                  this.store.records.add(channel);
               }

               channel.constellation = gnssSatellite.constellation;
               channel.svId = gnssSatellite.svId;
               byte signalCode = channel.signal = (byte)(code & 255);
               channel.band = channel.computeBand();
               channel.value = signal.value;
               if (channel.label().equals("")) {
                  channel.signal = signalCode;
               }
            }
         }
      }

      // Removing from the end keeps the indices still to be visited valid.
      for (int i = this.entries.size() - 1; i >= 0; i--) {
         if (!this.entries.get(i).seen) {
            this.entries.remove(i);
         }
      }
   }

   public void parseSignals(ByteBuffer buffer, boolean markUsable, boolean markFixed) {
      ChannelStatusDecoder channelStatus = new ChannelStatusDecoder(1);
      if (channelStatus.decode(buffer) == null) {
         return;
      }
      ArrayList<Channel> records = this.store.records;

      int i;
      // Every record starts unused; only those matched to a status signal below survive the
      // removal at the end.
      for (i = 0; i < records.size(); i++) {
         records.get(i).used = false;
      }

      for (int satIndex = 0; satIndex < this.satelliteCount; satIndex++) {
         SatelliteEntry satellite = getSatellite(satIndex);

         for (int recordIndex = 0; recordIndex < channelStatus.satRecords.size(); recordIndex++) {
            SatRecord record = channelStatus.satRecords.get(recordIndex);
            // Status records are matched on rawId alone, and the break after the first match means
            // one record per satellite is used.
            if (satellite.rawId != record.prn) {
               continue;
            }

            satellite.azimuth = record.azimuth;
            satellite.elevation = (char)record.elevation;
            satellite.state = 4;

            // For signalIndex k, the k-th record in store order with the same constellation and
            // svId is taken; e.g. records [A1, B1, A3] give satellite A the record A3 for k = 1.
            for (int signalIndex = 0; signalIndex < 4; signalIndex++) {
               int matched = 0;
               Channel channel = null;

               for (i = 0; i < records.size(); i++) {
                  Channel candidate = records.get(i);
                  if (candidate.constellation == satellite.constellation && candidate.svId == satellite.svId) {
                     if (matched == signalIndex) {
                        channel = candidate;
                        break;
                     }
                     matched++;
                  }
               }

               // Determine signal type and lock status
               if (channel != null && record.attributes.size() > 0) {
                  channel.used = true;
                  Attribute attribute = record.attributes.get(0);
                  byte signal = channel.signal;
                  // Bit position of the signal inside the status field; the tables fall through in this order
                  int shift = 0;
                  // A case whose table has no match runs on into the next case's table. For
                  // example, constellation 0 with signal 2 matches in case 6 and gets shift 1. A
                  // signal found in no later table leaves shift at 0.
                  switch (satellite.constellation) {
                     case 0:
                        if (signal == 1) {
                           break;
                        }
                        if (signal == 3) {
                           shift = 1;
                           break;
                        }
                        if (signal == 20) {
                           shift = 2;
                           break;
                        }
                        if (signal == 17) {
                           shift = 3;
                           break;
                        }
                        if (signal == 25) {
                           shift = 4;
                           break;
                        }
                        if (signal == 8) {
                           shift = 5;
                           break;
                        }
                     case 6:
                        if (signal == 1) {
                           break;
                        }
                        if (signal == 2) {
                           shift = 1;
                           break;
                        }
                        if (signal == 19) {
                           shift = 2;
                           break;
                        }
                        if (signal == 14) {
                           shift = 3;
                           break;
                        }
                        if (signal == 45) {
                           shift = 4;
                           break;
                        }
                     case 2:
                        if (signal == 10) {
                           break;
                        }
                        if (signal == 1) {
                           shift = 1;
                           break;
                        }
                        if (signal == 13) {
                           shift = 2;
                           break;
                        }
                        if (signal == 32) {
                           shift = 3;
                           break;
                        }
                        if (signal == 25) {
                           shift = 4;
                           break;
                        }
                        if (signal == 28) {
                           shift = 5;
                           break;
                        }
                        if (signal == 38) {
                           shift = 6;
                           break;
                        }
                     case 1:
                        if (signal == 1) {
                           break;
                        }
                        if (signal == 24) {
                           shift = 1;
                           break;
                        }
                     case 3:
                        if (signal == 40) {
                           break;
                        }
                        if (signal == 27) {
                           shift = 1;
                           break;
                        }
                        if (signal == 42) {
                           shift = 2;
                           break;
                        }
                        if (signal == 2) {
                           shift = 3;
                           break;
                        }
                        if (signal == 58) {
                           shift = 4;
                           break;
                        }
                        if (signal == 61) {
                           shift = 5;
                           break;
                        }
                     case 5:
                        if (signal != 1) {
                           if (signal == 17) {
                              shift = 1;
                              break;
                           }
                           if (signal == 25) {
                              shift = 2;
                              break;
                           }
                           if (signal == 36) {
                              shift = 3;
                              break;
                           }
                           if (signal == 8) {
                              shift = 4;
                              break;
                           }
                           if (signal == 13) {
                              shift = 5;
                              break;
                           }
                        }
                     default:
                        break;
                  }
                  // Extract lock/fix flags from attribute bitfield
                  int status = attribute.flags >> shift * 2 & 3;
                  channel.flags = (short)(status == 2 ? 8 : 0);
                  // Status 2 sets the satellite to state 7 and the record to type 7; level becomes
                  // 8 with markFixed, else 4 with markUsable, else stays unchanged.
                  if (status == 2) {
                     satellite.state = 7;
                     satellite.visible = true;
                     channel.type = 7;
                     if (markFixed) {
                        channel.level = 8;
                     } else if (markUsable) {
                        channel.level = 4;
                     }

                     // Only the first signal sets the satellite flags, and markFixed takes
                     // precedence, so fixed and usable are never both true.
                     if (signalIndex == 0) {
                        satellite.fixed = markFixed;
                        satellite.usable = !markFixed && markUsable;
                        satellite.primary = false;
                     }
                  } else if (status == 1) {
                     channel.type = 4;
                  }

                  if (satellite.constellation == 3) {
                     String.format("sat=%d sig.obsSigId=%d PVTStatus=%d", Byte.valueOf(satellite.svId),
                           Byte.valueOf(channel.signal), Short.valueOf(attribute.flags));
                  }
               }
            }
            break;
         }
      }

      for (i = records.size() - 1; i >= 0; i--) {
         if (!records.get(i).used) {
            records.remove(i);
         }
      }

      Collections.sort(records, new ChannelComparator(8, this.store));
   }

   /**
    * Returns this after a finished GSV group, a 4013 status or a group 2 list, and null otherwise,
    * including after a 4027 epoch.
    */
   public GnssDecoder decode(ByteBuffer buffer, MessageHeader header, boolean markUsable, boolean markFixed) {
      try {
         if (header.group == 1) {
            // The text comes from the backing array's first header.length bytes in the platform
            // charset, whatever the buffer position.
            String sentence = new String(buffer.array(), 0, header.length);
            return this.parseGsv(sentence);
         }

         if (header.group == 4) {
            if (header.messageId() == 4027) {
               this.parseMeasEpoch(buffer);
               // Replaces the block count set inside parseMeasEpoch with the number of entries
               // left after the sweep.
               this.satelliteCount = this.entries.size();
               return null;
            }

            if (header.messageId() != 4013) {
               return null;
            }
            this.parseSignals(buffer, markUsable, markFixed);
         } else {
            // Handle custom message format with satellite entries
            if (!isSupported(header)) {
               return null;
            }

            buffer.getInt(6);

            buffer.get(10);

            byte count = buffer.get(11);
            this.satelliteCount = count;
            this.entries.clear();
            // Satellite records sit 12 bytes apart from offset 14, so three are read at 14, 26 and
            // 38.
            int position = 14;

            for (int i = 0; i < this.satelliteCount; i++) {
               SatelliteEntry entry = new SatelliteEntry();
               entry.read(position, buffer);
               // Entries with snr 0 or below are dropped, and satelliteCount is then set to the
               // number kept.
               if (entry.snr > 0) {
                  this.entries.add(entry);
               }

               position += 12;
            }

            this.satelliteCount = this.entries.size();
         }

         return this;
      } catch (Exception e) {
         e.getMessage();
         return null;
      }
   }

   /**
    * Returns null outside 0 to satelliteCount - 1, and also when the list is shorter than
    * satelliteCount, because the index exception is caught.
    */
   public SatelliteEntry getSatellite(int index) {
      try {
         if (index >= 0 && index < this.satelliteCount) {
            return this.entries.get(index);
         }
      } catch (Exception e) {
         return null;
      }

      return null;
   }

   // observers (the diagnostic screen) get each update through this
   public final androidx.lifecycle.MutableLiveData<GnssDecoder> liveData = new androidx.lifecycle.MutableLiveData<>();
}
