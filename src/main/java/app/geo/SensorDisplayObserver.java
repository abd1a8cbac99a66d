/*
 * Turns observed values into ScreenPanel updates, with one class serving three message kinds
 * chosen by kind. onChanged casts each value to ClientBase and passes it to update, which casts
 * again to DisplayState, AttitudeMessage or StatusMessage. Kind 0 fills the position, fix,
 * accuracy, altitude and time views and records displayFlags and gpsMode. Kind 1 drives the
 * compass, level bubble, 3-D view, attitude texts and hold-status tones. Kind 2 fills the baseline
 * or moving-base panel, colouring the latter from the displayFlags that kind 0 left. Every write
 * touches Android views, so update must run on the thread that owns them.
 */
package app.geo;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.coord.CoordinateConverter;
import geom.CoordPair;
import app.gnss.AttitudeMessage;
import app.gnss.ClientBase;
import app.gnss.DisplayState;
import app.gnss.StatusMessage;
import app.survey.GeoidModel;

import java.util.Date;

import jp.garmerix.drgps.R;
import jp.garmerix.drgps.view.LevelView;

public final class SensorDisplayObserver implements Observer {

   // 0: gnss状態, 1: 向き情報, 2: GPSのセンサー
   public final int kind;
   /**
    * Shared by all three observers, which read each other's results through its fields.
    */
   public final ScreenPanel panel;

   public SensorDisplayObserver(ScreenPanel panel, int kind) {
      this.kind = kind;
      this.panel = panel;
   }

   /**
    * The message must be the type matching kind, or the cast in its case throws
    * ClassCastException.
    */
   public final void update(ClientBase message) {
      ScreenPanel screenPanel = this.panel;
      switch (kind) {
         case 0: {
            // gnss状態の購読
            DisplayState msg = (DisplayState) message;

            // Stored for kind 2, which colours its moving-base values from the flags of the latest
            // kind 0 message.
            screenPanel.displayFlags = (byte) msg.flags;
            if (msg.fixBits != 0) {
               // The mode is bits 5–6 of fixBits. For example, 0x40 gives (0x40 >> 5) & 3 = 2, so
               // gpsMode is 2, and 0x60 gives 3. When fixBits is 0 or those bits are 0,
               // fallbackMode is used.
               int fixMode = (msg.fixBits >> 5) & 0x3;
               if (fixMode > 0) {
                  if (fixMode == 2) {
                     screenPanel.gpsMode = 2;
                  } else if (fixMode == 3) {
                     screenPanel.gpsMode = 3;
                  } else if (fixMode == 1) {
                     screenPanel.gpsMode = 1;
                  } else {
                     screenPanel.gpsMode = (byte) msg.fallbackMode;
                  }
               } else {
                  screenPanel.gpsMode = (byte) msg.fallbackMode;
               }
            } else {
               screenPanel.gpsMode = (byte) msg.fallbackMode;
            }

            String fixType = "  (" + msg.getFixName() + ")";

            // Every kind 0 message restarts the idle count, so the panels are cleared only after
            // three refresh runs with no position message.
            screenPanel.idleTicks = 0;
            // This context supplies the title string and the altitude label texts further down.
            Context context = screenPanel.latitudeLabel.getContext();
            String title = context.getString(R.string.NaviTitle) + fixType;
            screenPanel.titleView.setText(title);

            screenPanel.fixModeView.setText(DisplayState.sourceLabel(msg.statusBits));
            screenPanel.fixStatusView.setText(DisplayState.statusLabel(msg.statusBits));
            screenPanel.satelliteCountView.setText(String.format("%d", msg.satellites));

            // Colours are reset first, so a flag cleared in this message removes the green left by
            // the previous one.
            screenPanel.bearingView.setTextColor(screenPanel.defaultTextColor);
            screenPanel.latitudeView.setTextColor(screenPanel.defaultTextColor);
            screenPanel.longitudeView.setTextColor(screenPanel.defaultTextColor);
            screenPanel.altitudeValueView.setTextColor(screenPanel.defaultTextColor);
            screenPanel.fixStatusView.setTextColor(screenPanel.defaultTextColor);

            // The text just set from statusLabel decides the colouring. Only "FIXED", "FLOAT" and
            // "PPP" change it.
            if (screenPanel.fixStatusView.getText().toString().equals("FIXED")) {

               SpannableStringBuilder builder = screenPanel.textBuilder;
               builder.clear();

               screenPanel.fixStatusView.setTextColor(Color.GREEN);

               String statusMsg = DisplayState.statusLabel(msg.statusBits);
               String accuracyText = String.format("(%.1f)", msg.horizontalAccuracy);

               builder.append(statusMsg + " ");
               builder.append(accuracyText);

               ForegroundColorSpan colorSpan;
               float accuracy = msg.horizontalAccuracy;
               // Exactly 10.0 still takes colorSpans[0]; 10.1 takes colorSpans[1].
               if (accuracy > 10) {
                  colorSpan = screenPanel.colorSpans[1];
               } else {
                  colorSpan = screenPanel.colorSpans[0];
               }

               // "FIXED " is six characters, so the span covers only the bracketed accuracy. For
               // example, "FIXED (0.8)" colours "(0.8)". With SPAN_EXCLUSIVE_EXCLUSIVE, text
               // inserted at either edge would not be coloured.
               int spanStart = 6;
               int spanEnd = builder.length();
               int spanFlags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
               builder.setSpan(colorSpan, spanStart, spanEnd, spanFlags);

               screenPanel.fixStatusView.setText(builder);

            } else if (screenPanel.fixStatusView.getText().toString().equals("FLOAT")
               || screenPanel.fixStatusView.getText().toString().equals("PPP")) {
                  // "FLOAT" and "PPP" are orange; any other label keeps the default colour set
                  // above.
                  screenPanel.fixStatusView.setTextColor(0xFFDA9A00);  // オレンジ
            }

            // 総合的な状態
            if ((msg.statusBits & 0x200) > 0) {
               if (msg.hasStddev) {
                  // stddevX and stddevY are shown to three decimals. "- / -" is shown when the
                  // message carries none.
                  screenPanel.accuracyView.setText(String.format("%.3f / %.3f", msg.stddevX, msg.stddevY));
               } else {
                  screenPanel.accuracyView.setText("- / -");
               }
               float ns = msg.velocityNorth;
               float ew = msg.velocityEast;
               float udelta = msg.velocityUp;
               screenPanel.velocityView.setText(String.format("%.1f / %.1f / %.1f", ns, ew, udelta));

               // 表示モード（経緯度／平面直角座標等）に応じた座標文字列
               CoordinateConverter coordinateConverter = screenPanel.coordinateConverter;
               // The converter formats the position for the current display mode, such as degrees
               // or grid coordinates. followZone then relabels the axes if the grid zone has
               // changed.
               CoordPair coordinateString = coordinateConverter.toCoordPair(msg.latitude, msg.longitude);

               screenPanel.latitudeView.setText(coordinateString.latitudeText);
               screenPanel.longitudeView.setText(coordinateString.longitudeText);
               screenPanel.followZone();

               // Multiplied by 3.6 for the km/h view. For example, 2.5 shows "9.00".
               screenPanel.speedKmhView.setText(String.format("%.2f", msg.speed * 3.6F));
               screenPanel.bearingView.setText(String.format("%.2f", msg.rollValue));
               screenPanel.dopView.setText(String.format("%.2f", msg.pdop));

               // Message flag 0x02 greens the position, 0x04 the altitude and 0x01 the bearing.
               if ((msg.flags & 0x02) != 0) {
                  screenPanel.latitudeView.setTextColor(Color.GREEN);
                  screenPanel.longitudeView.setTextColor(Color.GREEN);
               }
               if ((msg.flags & 0x04) != 0) {
                  screenPanel.altitudeValueView.setTextColor(Color.GREEN);
               }
               if ((msg.flags & 0x01) != 0) {
                  screenPanel.bearingView.setTextColor(Color.GREEN);
               }

               // Heights need both 0x100 and 0x200. With only 0x200, the heights and the velocity
               // written above show "--".
               if ((msg.statusBits & 0x300) == 0x300) {
                  // ジオイド高が得られれば楕円体高から海抜高を求める
                  boolean geoidDisabled = msg.usesLocalGeoid();
                  CoordinateConverter converter = screenPanel.coordinateConverter;
                  GeoidModel geoidModel;
                  double geoid;
                  if (converter.geoConfig.geoidEnabled && !geoidDisabled
                     && (geoidModel = converter.geoidModel) != null) {
                     geoid = geoidModel.getGeoidHeight(msg.latitude, msg.longitude);
                  } else {
                     geoid = 999.0;
                  }
                  TextView altitudeLabel = screenPanel.altitudeLabel;
                  String labelText;
                  if (geoid != 999.0) {
                     // For example, an ellipsoid height of 45.200 and a geoid of 38.100 show
                     // "7.100".
                     screenPanel.altitudeValueView.setText(String.format("%.3f", (msg.ellipsoidHeight - geoid)));
                     labelText = context.getText(R.string.Altitude) + " (" + GeoidModel.getModelName() + ")";
                  } else {
                     // 算出できなければ受信した海抜高
                     screenPanel.altitudeValueView.setText(String.format("%.3f", (msg.altitude)));
                     // When no geoid was computed, the receiver's own altitude is shown. The label
                     // names EGM96 unless usesLocalGeoid is true, in which case it names the
                     // model.
                     if (!geoidDisabled) {
                        labelText = context.getText(R.string.Altitude) + " (EGM96 Geoid)";
                     } else {
                        labelText = context.getText(R.string.Altitude) + " (" + GeoidModel.getModelName() + ")";
                     }
                  }
                  altitudeLabel.setText(labelText);
                  screenPanel.ellipsoidHeightView.setText(String.format("%.3f", (msg.ellipsoidHeight)));
               } else {
                  screenPanel.ellipsoidHeightView.setText("--");
                  screenPanel.velocityView.setText("--");
                  screenPanel.altitudeValueView.setText("--");
                  screenPanel.ellipsoidHeightView.setText("--");
               }
            } else {
               // Without 0x200, a status byte (bits 8–15) of exactly 0x05 still shows the position
               // and ellipsoid height. For example, statusBits 0x0500 does. Any other value clears
               // them.
               if (((msg.statusBits >> 8) & 0xFF) == 0x05) {
                  CoordinateConverter coordinateConverter = screenPanel.coordinateConverter;
                  CoordPair coordinateString = coordinateConverter.toCoordPair(msg.latitude, msg.longitude);

                  screenPanel.latitudeView.setText(coordinateString.latitudeText);
                  screenPanel.longitudeView.setText(coordinateString.longitudeText);
                  screenPanel.followZone();
                  screenPanel.ellipsoidHeightView.setText(String.format("%.3f", (msg.ellipsoidHeight)));
               } else {
                  screenPanel.latitudeView.setText("--");
                  screenPanel.longitudeView.setText("--");
                  screenPanel.ellipsoidHeightView.setText("--");
               }
               screenPanel.altitudeValueView.setText("--");
               screenPanel.speedKmhView.setText("--");
               screenPanel.accuracyView.setText("--");
               screenPanel.bearingView.setText("--");
               screenPanel.dopView.setText("--");
               screenPanel.velocityView.setText("--");
            }

            long time = msg.time;
            // The time is shown only when it is non-zero and bit 0x40000 is set. SimpleDateFormat
            // renders it in the default time zone.
            if (time != 0 && (msg.statusBits & 0x40000) > 0) {
               Date date = screenPanel.date;
               date.setTime(time);
               String formatted = screenPanel.dateFormat.format(date).toString();
               screenPanel.dateView.setText(formatted);
            } else {
               screenPanel.dateView.setText("--");
            }
            return;
         }
         case 1: {
            // 向き情報
            screenPanel.tiltActive = false;

            // While the compass panel is not visible, the message is ignored entirely: no tone
            // plays and lastHoldFlags keeps its old value.
            if (screenPanel.compassPanel.getVisibility() == View.VISIBLE) {
               AttitudeMessage attitudeMessage = (AttitudeMessage) message;

               boolean beepStart = false;
               boolean beepStop = false;

               if (screenPanel.glView != null && screenPanel.sensorAngles != null) {

                  // The raw angles are divided by 100000. For example, 4512345 becomes 45.12345.
                  float yaw = attitudeMessage.yaw / 100000.0f;
                  float roll = attitudeMessage.roll / 100000.0f;
                  float pitch = attitudeMessage.pitch / 100000.0f;

                  screenPanel.sensorAngles.yaw = yaw;
                  screenPanel.sensorAngles.roll = roll;
                  screenPanel.sensorAngles.pitch = pitch;

                  screenPanel.compassView.setSensorData(yaw);
                  LevelView levelView = screenPanel.levelView;
                  if (levelView != null) {
                     double levelPitch = screenPanel.sensorAngles.pitch;
                     double levelRoll = screenPanel.sensorAngles.roll;
                     // The bubble is recomputed only when pitch or roll changed. The values are
                     // compared and stored before clamping.
                     if (levelView.lastPitch != levelPitch || levelView.lastRoll != levelRoll) {
                        levelView.lastPitch = levelPitch;
                        levelView.lastRoll = levelRoll;
                        // 傾きは±2に制限して気泡の位置を求める
                        if (levelPitch > 2.0) {
                           levelPitch = 2.0;
                        } else if (levelPitch < -2.0) {
                           levelPitch = -2.0;
                        }
                        if (levelRoll > 2.0) {
                           levelRoll = 2.0;
                        } else if (levelRoll < -2.0) {
                           levelRoll = -2.0;
                        }
                        double centerX = levelView.centerX;
                        double scale = levelView.scale;
                        // Roll moves the bubble right and pitch moves it up. For example, with
                        // scale 100, a roll of 1.0 gives centerX + 50. At the ±2 limit, the offset
                        // equals scale.
                        double bubbleX = levelView.bubbleX = scale * levelRoll / 2.0 + centerX;
                        double bubbleY = levelView.bubbleY = levelView.centerY - scale * levelPitch / 2.0;
                        int bubbleRadius = levelView.bubbleRadius;
                        // Keeps the whole bubble plus a 3-pixel margin inside the view: x between
                        // r + 3 and width − r − 3, and y likewise with the height.
                        double minPos = bubbleRadius + 3;
                        if (bubbleX < minPos) {
                           levelView.bubbleX = minPos;
                        }
                        double currentX = levelView.bubbleX;
                        double maxX = levelView.viewWidth - bubbleRadius - 3;
                        if (currentX > maxX) {
                           levelView.bubbleX = maxX;
                        }
                        if (bubbleY < minPos) {
                           levelView.bubbleY = minPos;
                        }
                        double currentY = levelView.bubbleY;
                        double maxY = levelView.viewHeight - bubbleRadius - 3;
                        if (currentY > maxY) {
                           levelView.bubbleY = maxY;
                        }
                        // Green when the clamped tilt is within 0.1. For example, pitch 0.06 and
                        // roll 0.08 give exactly 0.1, so the bubble is green.
                        levelView.bubbleColor = Math.sqrt(levelPitch * levelPitch + levelRoll * levelRoll) <= 0.1
                           ? Color.GREEN : Color.WHITE;
                        levelView.invalidate();
                     }
                  }

                  screenPanel.glView.requestRender();

                  // Attitude flag bits 0x01, 0x02 and 0x04 turn the yaw, roll and pitch texts
                  // green.
                  if ((attitudeMessage.flags & 0x01) > 0) {
                     screenPanel.yawView.setTextColor(Color.GREEN);
                  } else {
                     screenPanel.yawView.setTextColor(screenPanel.defaultTextColor);
                  }
                  if ((attitudeMessage.flags & 0x02) > 0) {
                     screenPanel.rollView.setTextColor(Color.GREEN);
                  } else {
                     screenPanel.rollView.setTextColor(screenPanel.defaultTextColor);
                  }
                  if ((attitudeMessage.flags & 0x04) > 0) {
                     screenPanel.pitchView.setTextColor(Color.GREEN);
                  } else {
                     screenPanel.pitchView.setTextColor(screenPanel.defaultTextColor);
                  }

                  screenPanel.yawView.setText(String.format("Y:%4.2f", screenPanel.sensorAngles.yaw));
                  screenPanel.rollView.setText(String.format("R:%4.2f", screenPanel.sensorAngles.roll));
                  screenPanel.pitchView.setText(String.format("P:%4.2f", screenPanel.sensorAngles.pitch));

                  // flags keeps every bit above bit 8, while only its low byte (holdFlags) is
                  // remembered for transition checks.
                  int flags = attitudeMessage.statusBits >> 8;
                  int holdFlags = flags & 0xFF;

                  // Bit 0x04 takes priority over 0x02, and 0x02 over 0x08. For example, statusBits
                  // 0x2280 gives flags 0x22, which shows yellow "SHolded". It beeps only if the
                  // previous lastHoldFlags lacked 0x02.
                  if ((flags & 0x20) > 0) {
                     String text;
                     if ((flags & 0x04) > 0) {
                        screenPanel.holdStatusView.setTextColor(Color.YELLOW);
                        text = "THolding ";
                     } else if ((flags & 0x02) > 0) {
                        screenPanel.holdStatusView.setTextColor(Color.YELLOW);
                        if ((screenPanel.lastHoldFlags & 0x02) == 0) {
                           text = "SHolded ";
                           beepStart = true;
                        } else {
                           text = "SHolded ";
                        }
                     } else if ((flags & 0x08) > 0) {
                        screenPanel.holdStatusView.setTextColor(0xFFDA9A00);  // オレンジ
                        // A stop tone plays when "TiltCorr" follows a message that had bit 0x04
                        // ("THolding").
                        if ((screenPanel.lastHoldFlags & 0x04) > 0) {
                           beepStop = true;
                        }
                        screenPanel.tiltActive = true;
                        text = "TiltCorr";
                     } else {
                        screenPanel.holdStatusView.setTextColor(Color.GREEN);
                        text = "NONE";
                     }
                     screenPanel.holdStatusView.setText(text);
                  } else {
                     // When none of these matches, for example with only 0x40 set, the previous
                     // colour stays.
                     if ((flags & 0x01) > 0) {
                        screenPanel.holdStatusView.setTextColor(screenPanel.defaultTextColor);
                     } else if ((flags & 0x04) > 0) {
                        screenPanel.holdStatusView.setTextColor(Color.GREEN);
                     } else if ((flags & 0xE7) == 0) {
                        screenPanel.holdStatusView.setTextColor(Color.DKGRAY);
                     }
                     String extra = "";
                     if ((flags & 0x08) > 0) {
                        extra = "L";
                     }
                     if ((flags & 0x10) > 0) {
                        extra = extra + "B";
                     }
                     // The low byte of statusBits is scaled to 0–360 and truncated. For example,
                     // 128 gives 180.7, shown as 180. A suffix of "L" marks 0x08 and "B" marks
                     // 0x10, as in "O:180LB".
                     screenPanel.holdStatusView.setText(String.format("O:%d%s",
                        (int) ((attitudeMessage.statusBits & 0xFF) / 255.0 * 360.0), extra));
                  }
                  // Updated only while glView and sensorAngles exist, since this sits inside that
                  // block.
                  screenPanel.lastHoldFlags = holdFlags;
               }

               int soundType;
               // beepStart and beepStop come from different branches, so at most one of them is
               // set.
               if (beepStop) {
                  soundType = 44;
                  screenPanel.toneGenerator.startTone(soundType, 1000);
               } else if (beepStart) {
                  soundType = 41;
                  screenPanel.toneGenerator.startTone(soundType, 1000);
               }

               if (beepStart || beepStop) {
                  // Posted 1000 ms later, the same length as the tone.
                  screenPanel.handler.postDelayed(new androidx.activity.DeferredAction(24, this), 1000L);
               }
            }
            return;
         }
         default: {
            // GPSのセンサー
            StatusMessage statusMessage = (StatusMessage) message;

            boolean moving = (statusMessage.flags & 0x20) > 0;
            // Moving-base values are handled in the else branch when bit 0x20 is set or fixType is
            // -1. Otherwise the baseline panel is updated, but only while it is visible.
            if (!moving && statusMessage.fixType != -1) {
               if (screenPanel.baselinePanel.getVisibility() == View.VISIBLE) {
                  // Each value joins the main part with the high-precision part divided by 100.
                  // For example, 123 + 47 / 100 = 123.47, shown as "123.5". Heading is divided by
                  // 100000, so 9000000 gives 90.0.
                  double relNorth = statusMessage.relPosN + statusMessage.relPosHpN / 100.0;
                  double relEast = statusMessage.relPosE + statusMessage.relPosHpE / 100.0;
                  double relDown = statusMessage.relPosD + statusMessage.relPosHpD / 100.0;
                  double length = statusMessage.relPosLength + statusMessage.relPosHpLength / 100.0;
                  double heading = statusMessage.relPosHeading / 100000.0;

                  screenPanel.relNorthView.setText(String.format("%.1f", relNorth));
                  screenPanel.relEastView.setText(String.format("%.1f", relEast));
                  screenPanel.relDownView.setText(String.format("%.1f", relDown));
                  screenPanel.lengthView.setText(String.format("%.1f", length));
                  screenPanel.headingView.setText(String.format("%.1f", heading));
               }
            } else {
               screenPanel.mbRelNorthView.setTextColor(screenPanel.defaultTextColor);
               screenPanel.mbRelEastView.setTextColor(screenPanel.defaultTextColor);
               screenPanel.mbRelDownView.setTextColor(screenPanel.defaultTextColor);
               screenPanel.mbLengthView.setTextColor(screenPanel.defaultTextColor);
               screenPanel.mbHeadingView.setTextColor(screenPanel.defaultTextColor);
               // displayFlags comes from the most recent kind 0 message. Before any kind 0 message
               // it is 0, so the values keep the default colour.
               if ((screenPanel.displayFlags & 0x02) > 0) {
                  screenPanel.mbRelNorthView.setTextColor(Color.GREEN);
                  screenPanel.mbRelEastView.setTextColor(Color.GREEN);
                  screenPanel.mbRelDownView.setTextColor(Color.GREEN);
                  screenPanel.mbLengthView.setTextColor(Color.GREEN);
                  screenPanel.mbHeadingView.setTextColor(Color.GREEN);
               }

               double relNorth = statusMessage.relPosN + statusMessage.relPosHpN / 100.0;
               double relEast = statusMessage.relPosE + statusMessage.relPosHpE / 100.0;
               double relDown = statusMessage.relPosD + statusMessage.relPosHpD / 100.0;
               double length = statusMessage.relPosLength + statusMessage.relPosHpLength / 100.0;
               double heading = statusMessage.relPosHeading / 100000.0;
               // Heading accuracy uses the same 100000 scaling as heading.
               double headingAcc = statusMessage.accHeading / 100000.0;

               // The moving-base panel stays hidden (see clearValues) until the first message
               // takes this branch.
               screenPanel.mbBaselinePanel.setVisibility(View.VISIBLE);
               screenPanel.mbRelNorthView.setText(String.format("%.1f", relNorth));
               screenPanel.mbRelEastView.setText(String.format("%.1f", relEast));
               screenPanel.mbRelDownView.setText(String.format("%.1f", relDown));
               screenPanel.mbLengthView.setText(String.format("%.1f", length));
               screenPanel.mbHeadingView.setText(String.format("%.1f", heading));
               screenPanel.headingAccView.setText(String.format("%.1f", headingAcc));

               // A message that reached this branch only through fixType -1 leaves the description
               // and counts untouched.
               if ((statusMessage.flags & 0x20) > 0 || (statusMessage.flags & 0x400) > 0) {
                  screenPanel.descriptionView.setText(statusMessage.describe());
                  String mainText;
                  // For example, 18 of 24 shows "18/24 (75.0%)". A total of 0 shows "-" instead of
                  // a ratio.
                  if (statusMessage.satellitesTotal > 0) {
                     double satRate = statusMessage.satellitesUsed * 100.0 / statusMessage.satellitesTotal;
                     mainText = String.format("%d/%d (%.1f%%)",
                        statusMessage.satellitesUsed, statusMessage.satellitesTotal, satRate);
                  } else {
                     mainText = "-";
                  }
                  screenPanel.fixCountView.setText(mainText);
               }
            }
            return;
         }
      }
   }

   @Override
   public final void onChanged(Object o) {
      // Every kind does the same cast and call. A value that is not a ClientBase throws
      // ClassCastException.
      switch (kind) {
         case 0:
            update((ClientBase) o);
            return;
         case 1:
            update((ClientBase) o);
            return;
         default:
            update((ClientBase) o);
            return;
      }
   }
}
