/*
 * Holds session, worker, receiver, antenna and reference-station settings for a survey, stored in
 * the default SharedPreferences under the same keys by load and save. load moves the session id on
 * to today via nextSessionId and stores it at once if it changed; save writes all fields and
 * commits synchronously. equalsSettings compares the settings, rounding lengths to three decimals.
 * updateHeight derives the reference antenna bottom from a total height and copies that height to
 * every waypoint base station.
 */
package app.survey;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.audio.FileScanner;
import app.util.Converter;

import gpx.GpxWaypoint;
import gpx.WayPointList;

import java.util.Calendar;
import java.util.Locale;

final public class SurveySettings {
	// 測量日時(セッション)
	public String session = "";
	// 作業者
	public String workerName = "";
	// 測量種別
	public String surveyType = "GNSS";
	// 点番号の開始値
	public int startPointNumber = 0;
	// 観測方式
	public String obsMethod = "";
	// 測点リスト
	public WayPointList waypoints = null; 
	
	// 受信機型名
	public String receiverModel = "";
	// 受信機名
	public String rcvName = "";
	// 受信機シリアルNo
	public String rcvSerial = "";
	
	// アンテナ型名
	public String antType = "";
	// アンテナシリアルNo
	public String antNum = "";
	
	// 基準点番号・基準点名
	public String refPosNum = "";
	public String refPosName = "";
	
	// 基準局受信機型名
	public String refRecvName = "";
	// 基準局受信機シリアルNo
	public String refRecvNum = "";

	// 基準局アンテナシリアルNo
	public String refAntNum = "";
	// 基準局アンテナ型名
	public String refAntName ="";
	// 基準点補正間隔
	public float refInterval = 1;
	// 基準点補正仰角
	public short refMinElevation = 15;

	// 基準局アンテナ長
	public double refAntBottom = 0.0;
	// 基準局アンテナ定数
	public double refAntConst = 0.0;
	
	// アンテナ測高
	public double antMeasure = 0.0;
	// アンテナ定数
	public double antConst = 0.0;
	
	// Point Name
	public String waypointName = "";
	public String waypointNumber = "";

	public boolean headerFilled = false;
	public boolean dirtyFlag = false;

	// 記録間隔（秒）
	public int interval;
	// 平均秒 
	public int averageSeconds;
	// 固定チェック
	public boolean fixCheck = false;
	// JSURVEYに送信チェック
	public boolean jsurveyCheck = false;
	// 公共基準点を補正リストから選択チェック
	public boolean basePosCheck = false;
	
	public int defaultMode = 2;
	
	public SurveySettings(WayPointList waypoints) {
		this.waypoints = waypoints;
	}

	/**
	 * Leading digits are read as the day of year. If they differ from today, the result is today's
	 * day plus "A", e.g. "44C" on day 45 gives "45A". On the same day, sameDay returns the id as
	 * is; otherwise the last letter advances ("45C" to "45D"), "Z" carries ("45AZ" to "45BA",
	 * "45Z" to "45AA"), and any other last character leaves the id unchanged.
	 */
	public static String nextSessionId(String oldSession, boolean sameDay) {
		String sessionDay = "";
		for (int i = 0; i < oldSession.length(); i++) {
			char c = oldSession.charAt(i);
			if (c < '0' || c > '9') {
				break;
			}
			sessionDay += c;
		}
		int sessionDayValue = Converter.parseInt(sessionDay);
		Calendar c = Calendar.getInstance();
		if (c != null) {
			int day = c.get(Calendar.DAY_OF_YEAR);
			if (sessionDayValue != day) {
				return Integer.toString(day) + "A";
			}
		}
		if (sameDay) {
			return oldSession;
		}

		int c1 = oldSession.charAt(oldSession.length() - 1);
		if (c1 >= 'A' && c1 <= 'Y') {
			return oldSession.substring(0, oldSession.length() - 1) + (char) (c1 + 1);
		} else if (c1 == 'Z') {
			String s;
			int c2 = oldSession.charAt(oldSession.length() - 2);
			if (c2 >= 'A' && c2 <= 'Y') {
				s = oldSession.substring(0, oldSession.length() - 2) + (char) (c2 + 1);
			} else {
				s = oldSession.substring(0, oldSession.length() - 1) + "A";
			}
			return s + "A";
		}
		return oldSession;
	}

	/**
	 * The name is the base dir, session, "_", year and "_wpt.gpx", e.g. "<dir>45A_<year>_wpt.gpx".
	 * No separator is inserted after the base dir.
	 */
	public static String buildGpxFileName(Context context, String session) {
		String dir = FileScanner.getBaseDir(context);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		return String.format("%s%s_%d_wpt.gpx", dir, session, year);
	}

	/**
	 * Lengths are scaled by 1000 and rounded half up, so 1.2344 and 1.2341 both become 1234 and
	 * count as equal. refInterval is compared exactly. session, waypoint name and number,
	 * antMeasure and the flags headerFilled and dirtyFlag take no part.
	 */
	public final boolean equalsSettings(SurveySettings s) {
		if (rcvSerial.equals(s.rcvSerial) && 
			rcvName.equals(s.rcvName) && 
			antType.equals(s.antType) && 
			(int) (antConst * 1000.0 + 0.5) == (int) (s.antConst * 1000.0 + 0.5) &&
			interval == s.interval &&
			averageSeconds == s.averageSeconds &&
			fixCheck ==  s.fixCheck &&
			jsurveyCheck == s.jsurveyCheck &&
			basePosCheck == s.basePosCheck &&
			
			surveyType.equals(surveyType) &&
			refPosNum.equals(s.refPosNum) && 
			refPosName.equals(s.refPosName) && 
			refRecvName.equals(s.refRecvName) && 
			refRecvNum.equals(s.refRecvNum) && 
			refInterval == s.refInterval &&
			refMinElevation == s.refMinElevation &&
			refAntName.equals(s.refAntName) && 
			(int) (refAntBottom * 1000.0 + 0.5) == (int) (s.refAntBottom * 1000.0 + 0.5) &&
			(int) (refAntConst * 1000.0 + 0.5) == (int) (s.refAntConst * 1000.0 + 0.5) &&
			refAntNum.equals(s.refAntNum) && 
			obsMethod.equals(s.obsMethod) && 
			workerName.equals(s.workerName) && 
			refAntNum.equals(s.refAntNum) &&
			antNum.equals(s.antNum) && surveyType.equals(s.surveyType)
				) {
			return true;
		}
		return false;
	}

	/**
	 * Reads every field written by save. A stored survey type other than 0, 1 or 2 leaves
	 * surveyType at its current value.
	 */
	final public void load(Context context) {

		SharedPreferences sp_setting = PreferenceManager.getDefaultSharedPreferences(context);

		String s = sp_setting.getString("NAVI_WAYPOINT_SESSION", "");
		// Passing true keeps a same-day id, so only a day change produces a new id, which is saved
		// right away with apply.
		session = nextSessionId(s, true);
		if (!session.equals(s)) {
			sp_setting.edit().putString("NAVI_WAYPOINT_SESSION", session).apply();
		}

		// 測量種別
		int mode = sp_setting.getInt("NAVI_WAYPOINT_SURVEY_TYPE", 0);
		if (mode == 0) {
			// [補正]GNSS測量
			surveyType = "GNSS";
		}
		if (mode == 1) {
			// [補正]RTK測量
			surveyType = "RTK";
		}
		if (mode == 2) {
			// [補正]ネットワーク型RTK測量
			surveyType = "ネットワーク型RTK";
		}

		// 観測方式
		obsMethod = sp_setting.getString("NAVI_WAYPOINT_OBS_METHOD", "");
		// For the GNSS type the observation method is always held as an empty string.
		if (surveyType == "GNSS") {
			obsMethod = "";
		}

		// 点名
		waypointName = sp_setting.getString("NAVI_WAYPOINT_NAME", "");

		// 点番
		waypointNumber = Integer.toString(sp_setting.getInt("NAVI_WAYPOINT_NUMBER", 0));

		// 受信機型名
		rcvName = sp_setting.getString("NAVI_WAYPOINT_RCVNAME", "");

		// 受信機シリアルNo
		rcvSerial = sp_setting.getString("NAVI_WAYPOINT_RCVSN", "");

		// アンテナ型名
		antType = sp_setting.getString("NAVI_WAYPOINT_ANT_TYPE", "");

		// アンテナシリアルNo
		antNum = sp_setting.getString("NAVI_WAYPOINT_ANT_NUM", "");

		// アンテナ測高
		antMeasure = sp_setting.getFloat("NAVI_WAYPOINT_ANT_MESURE", 0);

		// アンテナ定数
		antConst = sp_setting.getFloat("NAVI_WAYPOINT_ANT_CONST", 0);

		// 記録間隔（秒）
		interval = (byte) sp_setting.getInt("NAVI_WAYPOINT_INTERVAL", 1);

		// 平均秒
		averageSeconds  = sp_setting.getInt("NAVI_AVG_SEC", 10);

		// 固定チェック	
		fixCheck = sp_setting.getBoolean("NAVI_WAYPOINT_FIX_CHECK", false);
		
		// JSURVEYに送信チェック	
		jsurveyCheck = sp_setting.getBoolean("NAVI_WAYPOINT_JSURVEY_CHECK",  false);
		
		// 公共基準点を補正リストから選択チェック
		basePosCheck = sp_setting.getBoolean("WP_IS_CHECK_BASEPOS", false);

		// [基準点情報]
		refPosNum = sp_setting.getString("NAVI_WAYPOINT_REFPOSNUM", "");
		refPosName = sp_setting.getString("NAVI_WAYPOINT_REFPOSNAME", "");

		// 基準局受信機型名
		refRecvName = sp_setting.getString("NAVI_WAYPOINT_REFRECVNAME", "");
		refRecvNum = sp_setting.getString("NAVI_WAYPOINT_REFRECVNUM", "");

		// 基準局アンテナシリアルNo & 基準局アンテナ型名
		refAntNum = sp_setting.getString("NAVI_WAYPOINT_REFANTNUM", "");
		refAntName = sp_setting.getString("NAVI_WAYPOINT_REFANTNAME", "");

		// 基準点補正間隔
		refInterval = Converter.parseFloat(sp_setting.getString("NAVI_WAYPOINT_REFINTERVAL", "1.0"));

		// 基準点補正仰角
		refMinElevation = (short) sp_setting.getInt("NAVI_WAYPOINT_REFMINELE", 15);

		// 基準局アンテナ長 & 基準局アンテナ定数
		refAntBottom  = Converter.parseDouble(sp_setting.getString("NAVI_WAYPOINT_REFANTBOTTOM", ""));
		refAntConst = Converter.parseDouble(sp_setting.getString("NAVI_WAYPOINT_REFANTCONST", ""));

		// 作業者
		workerName = sp_setting.getString("NAVI_WAYPOINT_WORKERNAME", "");
	}

	/**
	 * The inverse of updateHeight: bottom plus constant gives the total height.
	 */
	public final double getTotalHeight() {
		return refAntBottom + refAntConst;
	}

	/**
	 * Uses commit, so the write finishes before returning, while load stores a changed session
	 * with apply.
	 */
	final public void save(Context activity) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();

		edit.putString("NAVI_WAYPOINT_SESSION", session);
		edit.putString("NAVI_WAYPOINT_NAME", waypointName);
		edit.putInt("NAVI_WAYPOINT_NUMBER", Converter.parseInt(waypointNumber));
		edit.putString("NAVI_WAYPOINT_RCVNAME", rcvName);
		edit.putString("NAVI_WAYPOINT_RCVSN", rcvSerial);
		edit.putString("NAVI_WAYPOINT_ANT_TYPE", antType);
		edit.putString("NAVI_WAYPOINT_ANT_NUM", antNum);
		edit.putFloat("NAVI_WAYPOINT_ANT_MESURE", (float)antMeasure);
		edit.putFloat("NAVI_WAYPOINT_ANT_CONST", (float)antConst);
		// A derived total written only here; load does not read it back.
		edit.putFloat("NAVI_WAYPOINT_ANT_HEIGHT", (float)((float)antMeasure + antConst));
		edit.putInt("NAVI_AVG_SEC", averageSeconds);
		edit.putInt("NAVI_WAYPOINT_INTERVAL", interval & 0xFF);

		edit.putBoolean("NAVI_WAYPOINT_FIX_CHECK", fixCheck);
		edit.putBoolean("NAVI_WAYPOINT_JSURVEY_CHECK", jsurveyCheck);
		edit.putBoolean("WP_IS_CHECK_BASEPOS", basePosCheck);

		// Inverse of the mapping in load: the network RTK type gives 2, RTK gives 1, and anything
		// else gives 0.
		int mode = 0;
		if (surveyType == "ネットワーク型RTK") {
			mode = 2;
		} else if (surveyType == "RTK") {
			mode = 1;
		}

		edit.putInt("NAVI_WAYPOINT_SURVEY_TYPE", mode);

		// GNSS測量の場合は観測方式を空文字にする
		if (surveyType == "GNSS") {
			obsMethod = "";
		}
		edit.putString("NAVI_WAYPOINT_OBS_METHOD", obsMethod);

		// [基準点情報]
		edit.putString("NAVI_WAYPOINT_REFPOSNUM", refPosNum);
		edit.putString("NAVI_WAYPOINT_REFPOSNAME", refPosName);

		edit.putString("NAVI_WAYPOINT_REFRECVNAME", refRecvName);
		edit.putString("NAVI_WAYPOINT_REFRECVNUM", refRecvNum);
		edit.putString("NAVI_WAYPOINT_REFANTNUM", refAntNum);
		edit.putString("NAVI_WAYPOINT_REFANTNAME", refAntName);
		// Locale.ROOT keeps '.' as the decimal separator on every device, e.g. 1.5 becomes
		// "1.500".
		edit.putString("NAVI_WAYPOINT_REFINTERVAL", String.format(Locale.ROOT, "%.3f", refInterval));
		edit.putInt("NAVI_WAYPOINT_REFMINELE", (int) refMinElevation);
		edit.putString("NAVI_WAYPOINT_REFANTBOTTOM", String.format(Locale.ROOT, "%.3f", refAntBottom));
		edit.putString("NAVI_WAYPOINT_REFANTCONST", String.format(Locale.ROOT, "%.3f", refAntConst));

		// 作業者
		edit.putString("NAVI_WAYPOINT_WORKERNAME", workerName);

		edit.commit();
	}

	/**
	 * Keeps the stored constant and solves for the bottom, e.g. height 1.6 with constant 0.1 gives
	 * 1.5. noWaypoint or a null list stops after that; otherwise each waypoint that has a base
	 * station gets the full height.
	 */
	final public void updateHeight(double height, boolean noWaypoint ) {
		refAntBottom = height - refAntConst;
		if (waypoints == null || noWaypoint) {
			return;
		}
		for (int i=0; i < waypoints.size(); i ++) {
			GpxWaypoint wp = waypoints.get(i);
			if (wp.baseStation != null) {
				wp.baseStation.setHeight(height);
			}
		}
	}

	/**
	 * Uses the same type-to-index mapping as save.
	 */
	final public int getSurveyTypeIndex() {
		int mode = 0;
		if (surveyType == "ネットワーク型RTK") {
			mode = 2;
		} else if(surveyType == "RTK"){
			mode = 1;
		}
		return mode;
	}

	/**
	 * The GNSS type forces elevation and interval to 0. Any other type replaces zeros with 15 and
	 * 1.0 and leaves nonzero values unchanged.
	 */
	final public void applyDefaults() {
		if(surveyType.equals("GNSS")) {
			// 単独測位が選択された場合は基準点補正 仰角、間隔を0にする
			refMinElevation = 0;
			refInterval     = 0.0f;
		} else {
			// 基準点補正 仰角、間隔が0の場合は規定値をセットする
			if(refMinElevation == 0) {
				refMinElevation = 15;
			}
			if(refInterval == 0.0f) {
				refInterval = 1.0f;
			}
		}
	}
}
