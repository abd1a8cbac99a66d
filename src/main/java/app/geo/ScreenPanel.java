/*
 * Holds the views of the GPS information screen and the state shared with its three
 * SensorDisplayObserver instances, which are built with kinds 0, 1 and 2 and given this panel.
 * clearValues returns the displays to their empty state. updateCoordinateLabels reloads GeoConfig
 * into coordinateConverter and sets the axis labels, and followZone calls it again when the
 * converter's grid zone no longer matches labelZone. The observers write displayFlags, gpsMode,
 * lastHoldFlags and tiltActive, and they read displayFlags and lastHoldFlags back on later
 * messages.
 */
package app.geo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.coord.CoordinateConverter;
import app.survey.GeoConfig;
import app.survey.GridZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.garmerix.drgps.R;
import jp.garmerix.drgps.view.CompassView;
import jp.garmerix.drgps.view.LevelView;

// GPS測位情報表示パネル
public final class ScreenPanel {

  /**
   * Resets every display to its empty state: the main values show "--", and the attitude, baseline
   * and moving-base values are blanked. It also resets text colours and hides the moving-base panel
   * until new moving-base data arrives.
   */
  public void clearValues() {
    // 時間
    this.dateView.setText("--");
    // 北緯
    this.latitudeView.setText("--");
    // 東経
    this.longitudeView.setText("--");
    // 楕円体高
    this.ellipsoidHeightView.setText("--");
    // 海抜高
    this.altitudeValueView.setText("--");
    // 速度
    this.speedKmhView.setText("--");
    this.accuracyView.setText("--");
    // 速度
    this.velocityView.setText("--");
    // 方位
    this.bearingView.setText("--");
    this.dopView.setText("--");
    // gnss状態の表示
    this.fixModeView.setText("--");
    this.satelliteCountView.setText("--");

// -------------------------------
    // Y R P
    this.yawView.setText("");
    this.rollView.setText("");
    this.pitchView.setText("");
    // Status
    this.holdStatusView.setText("");
    this.fixStatusView.setText("");
// -------------------------------
    this.relNorthView.setText("");
    this.relEastView.setText("");
    this.relDownView.setText("");
    this.lengthView.setText("");
    this.headingView.setText("");

// -------------------------------
    this.mbRelNorthView.setText("");
    this.mbRelEastView.setText("");
    this.mbRelDownView.setText("");
    this.mbLengthView.setText("");
    this.mbHeadingView.setText("");
    this.headingAccView.setText("");

    this.mbRelNorthView.setTextColor(this.defaultTextColor);
    this.mbRelEastView.setTextColor(this.defaultTextColor);
    this.mbRelDownView.setTextColor(this.defaultTextColor);
    this.mbLengthView.setTextColor(this.defaultTextColor);
    this.mbHeadingView.setTextColor(this.defaultTextColor);

    // 方位
    this.bearingView.setTextColor(this.defaultTextColor);
    // 測位
    this.latitudeView.setTextColor(this.defaultTextColor);
    this.longitudeView.setTextColor(this.defaultTextColor);
    // 海抜高
    this.altitudeValueView.setTextColor(this.defaultTextColor);
    // fix状態
    this.fixStatusView.setTextColor(this.defaultTextColor);

    // Only the moving-base panel is hidden here; baselinePanel keeps its current visibility.
    this.mbBaselinePanel.setVisibility(View.GONE);

  }

  // the UTM zone and band the axis labels name (zone << 8 | band), 0 for none
  public int labelZone;

  // Relabels the axes when the position shown is in another UTM zone than the labels name (the
  // first UTM position names one)
  public void followZone() {
    GridZone zone = this.coordinateConverter.gridZone;
    // For example, zone 54 with band 'S' (83) packs to 54 << 8 | 83 = 13907. When the labels were
    // set with no zone, labelZone is 0, so the first zone seen relabels the axes. A null zone
    // never relabels.
    if (zone != null && (zone.zoneNumber << 8 | zone.bandLetter) != this.labelZone) {
      updateCoordinateLabels(this.latitudeLabel.getContext());
    }
  }

  /** Geo設定をロードして座標表示ラベルを更新する */
  // 平面直角座標系の設定がされている場合は、そのラベルに更新
  public void updateCoordinateLabels(Context context) {
    // The settings are reloaded from the context before refresh and before getZoneMode is read, so
    // the labels follow the stored configuration.
    this.coordinateConverter.geoConfig.load(context);
    this.coordinateConverter.refresh();
    int zoneMode = this.coordinateConverter.geoConfig.getZoneMode();
    // The test comes down to zoneMode == 0. Any other value, 100 included, takes the grid branch.
    if (zoneMode != 100 && zoneMode == 0) {
      this.latitudeLabel.setText(R.string.Latitude);
      this.longitudeLabel.setText(R.string.Longitude);
    } else {
      TextView latitudeView = this.latitudeLabel;
      CoordinateConverter converter = this.coordinateConverter;
      GeoConfig config = converter.geoConfig;
      GridZone zone = converter.gridZone;
      // followZone compares the converter's zone against this value. The degree-label branch does
      // not set it.
      this.labelZone = zone != null ? zone.zoneNumber << 8 | zone.bandLetter : 0;
      // %C upper-cases the band, so zone 54 with band 's' gives "54S". Without a zone, an empty
      // string is passed. The latitude label ends in " X" and the longitude label in " Y".
      latitudeView.setText(CoordinateConverter.axisLabel(zone != null
          ? String.format("%d%C", zone.zoneNumber, zone.bandLetter) : "", config.projection, config.datum) + " X");
      TextView longitudeView = this.longitudeLabel;
      CoordinateConverter converter2 = this.coordinateConverter;
      GeoConfig config2 = converter2.geoConfig;
      GridZone zone2 = converter2.gridZone;
      longitudeView.setText(CoordinateConverter.axisLabel(zone2 != null
          ? String.format("%d%C", zone2.zoneNumber, zone2.bandLetter) : "", config2.projection, config2.datum) + " Y");
    }
  }

  /**
   * The kind 0 observer sets each message time on this one Date and formats it with dateFormat,
   * using the pattern in the default locale.
   */
  public final Date date = new Date();
  public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

 // --- View フィールド ---
  public LinearLayout compassPanel;
  public CompassView compassView;
  public LevelView levelView;
  /**
   * The kind 1 observer updates angles, the level and the 3-D view only while both glView and
   * sensorAngles are non-null.
   */
  public GLSurfaceView glView = null;
  public CubeRenderer sensorAngles = null;
  /**
   * Holds the flags of the latest kind 0 message. Bit 0x02 turns the moving-base values green in
   * kind 2.
   */
  public byte displayFlags = 0;
  public TextView titleView;
  // refresh runs (DelayedTask kind 4) since the last position message; at 3 the panels are cleared
  public int idleTicks = 2;
  public TextView satelliteCountView;
  public TextView dopView;
  public TextView fixStatusView;
  public TextView fixModeView;
  public TextView latitudeView;
  public TextView longitudeView;
  public TextView latitudeLabel;
  public TextView longitudeLabel;
  public TextView ellipsoidHeightView;
  // 詳細の表示値
  public TextView mbRelNorthView;
  public TextView mbRelEastView;
  public TextView mbRelDownView;
  public TextView mbLengthView;
  public TextView mbHeadingView;
  public TextView headingAccView;
  public TextView descriptionView;
  public TextView fixCountView;
  public LinearLayout mbBaselinePanel;
  public TextView speedKmhView;
  public TextView bearingView;
  public TextView accuracyView;
  public TextView altitudeValueView;
  public TextView velocityView;
  public TextView yawView;
  public TextView rollView;
  public TextView pitchView;
  public TextView holdStatusView;
  public LinearLayout baselinePanel;
  public TextView relNorthView;
  public TextView relEastView;
  public TextView relDownView;
  public TextView lengthView;
  public TextView headingView;
  public TextView altitudeLabel;
  public TextView dateView;
  public final CoordinateConverter coordinateConverter = new CoordinateConverter(10);


  /**
   * Cleared and reused by kind 0 to build the coloured FIXED status text.
   */
  public final SpannableStringBuilder textBuilder = new SpannableStringBuilder();
  /**
   * Index 0 colours the accuracy when it is 10 or less, and index 1 when it is above 10.
   */
  public final ForegroundColorSpan[] colorSpans = new ForegroundColorSpan[2];
  /**
   * The colour that clearValues and the observers restore before they apply any green or orange
   * highlight.
   */
  public ColorStateList defaultTextColor;

  /** GPS測位情報を購読 → 各ラベルを更新 */
  public final SensorDisplayObserver gpsStatusObserver = new SensorDisplayObserver(this, 0);

  /** 直前に受信したホールド状態フラグ。状態の遷移を検出するために使う。 */
  public int lastHoldFlags = 0;

  /**
   * Reset to false on every kind 1 message and set true only while "TiltCorr" is shown.
   */
  public boolean tiltActive = false;

  /** 方位センサ情報を購読 → コンパス/レベル表示・ホールド状態・通知音を更新 */
  public final SensorDisplayObserver attitudeObserver = new SensorDisplayObserver(this, 1);

  /**
   * A Handler built with no looper uses the looper of the constructing thread. It delays the
   * follow-up action by 1 s after a tone.
   */
  public final Handler handler = new Handler();

  // 通知音用 ToneGenerator
  public final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);

  /** GPSセンサ情報を購読 → 詳細パネルを更新 */
  public final SensorDisplayObserver sensorStatusObserver = new SensorDisplayObserver(this, 2);

  /**
   * Set by kind 0 from bits 5–6 of fixBits (1 to 3), otherwise from fallbackMode.
   */
  public byte gpsMode = 0;

}
