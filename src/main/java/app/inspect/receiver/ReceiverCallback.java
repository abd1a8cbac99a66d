/*
 * Turns observed updates from a GNSS receiver connection into pass/fail checks and on-screen text
 * for a receiver inspection screen. One instance is created per observed stream, and its kind
 * number decides both the cast in onChanged and the handler that runs, so a kind that does not
 * match the stream's data type throws ClassCastException. All handlers share state kept on the
 * activity: the inspecting flag, the message, try and file counters, and the InspectionResult,
 * whose check flags stop changing once finished is set. A status event with code 1000 starts an
 * inspection and code 3 ends it, packing the result flags into a comma-separated record that is
 * sent before the form is reset. Data handlers other than onChanged's routing return at once
 * unless an inspection is running.
 */
package app.inspect.receiver;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.audio.BeepPlayer;
import app.audio.NtripState;

import app.gnss.AttitudeMessage;
import app.gnss.Channel;
import app.gnss.ClientBase;
import app.gnss.DeviceInfo;
import app.gnss.FileGroup;
import app.gnss.GnssDecoder;
import app.gnss.DisplayState;
import app.gnss.ProbeMessage;
import app.gnss.SatelliteEntry;
import app.gnss.StatusMessage;

import app.data.FileGroupList;
import message.ServiceEvent;
import app.status.RateStatus;

import app.ui2.ActionClickListener;
import util.DelayedBeep;

import java.util.ArrayList;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.R;
import jp.garmerix.drgps.inspect.RecieverDiagnosticActivity;

public
final class ReceiverCallback implements Observer<Object> {

	/**
	 * Kinds 0 and 1 carry ServiceEvent; 2 and 5 to 9 go through onData; 3 is ProbeMessage, 4 is
	 * DeviceInfo, and any other value is treated as FileGroupList.
	 */
	public final int kind;
	public final RecieverDiagnosticActivity activity;

	public ReceiverCallback(RecieverDiagnosticActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	/**
	 * Kind 0 routes to the error decoder and every other kind to the status decoder; onChanged
	 * calls this only for kinds 0 and 1.
	 */
	public final void onStatus(ServiceEvent msg) {
		switch(this.kind) {
		case 0:
			handleError(msg);
			return;
		default:
			handleStatus(msg);
			return;
		}
	}

	/**
	 * The cast follows the kind; kind 9 and any kind not listed fall through to StatusMessage.
	 * onChanged calls this only for kinds 2 and 5 to 9.
	 */
	public final void onData(ClientBase msg) {
		switch(this.kind) {
		case 2:
			handleData((DisplayState)msg);
			return;
		case 5:
			handleData((AttitudeMessage)msg);
			return;
		case 6:
			handleData((NtripState)msg);
			return;
		case 7:
			handleData((GnssDecoder)msg);
			return;
		case 8:
			handleData((RateStatus)msg);
			return;
		default:
			handleData((StatusMessage)msg);
			return;
		}
	}

	/**
	 * Only three codes produce text. A missing key reads as 0, which matches no case, so nothing
	 * is shown.
	 */
	private void handleError(ServiceEvent msg) {
		RecieverDiagnosticActivity activity = this.activity;
		BaseBundle bundle = msg.bundle;
		int code = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
		String err = "";
		switch(code) {
		case 204:
			err = "Ack Error";
			break;
		case 104:
			err = "_UNKNOWN Error";
			break;
		case 101:
			err = "Mock Provider Error";
			break;
		}
		if(err.length() > 0) {
			activity.showStatus(err);
			return;
		}
	}

	/**
	 * Codes that return inside the switch show a coloured message themselves; codes that break
	 * fall through to showStatus at the end. Unknown codes, and a missing key read as 0, hit
	 * default and change nothing.
	 */
	private void handleStatus(ServiceEvent msg) {
		RecieverDiagnosticActivity activity = this.activity;
		BaseBundle bundle = msg.bundle;
		int code = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
		int detail = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE2", 0);
		String err = "";
		String status = "";
		switch(code) {
		case 119:
			err = "★★★　ANTENNA SHORT DETECTED ★★★";
			activity.showMessage(Color.RED, err);
			return;
		case 7:
			status = "BT Init";
			// Init stores the current try count in timing.initTick, and each later connection
			// stage sets it to -1.
			activity.timing.initTick = activity.tryCount;
			break;
		case 8:
			status = "BT Recv A-GNSS";
			activity.timing.initTick = -1;
			break;
		case 9:
			status = "BT Send A-GNSS";
			activity.timing.initTick = -1;
			break;
		case 10:
			status = "BT Aply A-GNSS";
			activity.timing.initTick = -1;
			break;
		case 205:
			status = "BT Aply RTK";
			activity.timing.initTick = -1;
			break;
		// Setting inspecting here is what lets every data handler below start updating checks.
		case 1000:
			activity.timing.initTick = -1;
			status = "Inspecting ...";
			activity.showMessage(Color.WHITE, status);
			activity.inspecting = true;
			return;
		case 1001:
			err = "Can not connect to device";
			activity.showMessage(Color.RED, err);
			return;
		case 1002:
			err = "No paired device";
			activity.showMessage(Color.RED, err);
			return;
		case 1003:
			err = "Rf comm error";
			activity.showMessage(Color.RED, err);
			return;
		case 1004:
			err = "Cancel Discovery error";
			activity.showMessage(Color.RED, err);
			return;
		case 12:
			status = "BT Wait for";
			break;
		case 102:
			status = "BT Connectting";
			break;
		// Code 3 ends a run. A record is attempted only while inspecting with a device set;
		// otherwise a yellow "-" is shown.
		case 3:
			if(activity.inspecting && activity.device != null) {
				boolean success = false;
				String note = activity.noteEdit.getText().toString();
				int currentTryCount = activity.tryCount;
				String message;
				// When canRecord refuses the try count, nothing is sent and success stays false,
				// so "TEST Not Complete" is shown.
				if (activity.inspection.canRecord(currentTryCount)) {
					InspectionResult inspection = activity.inspection;
					String deviceAddress = activity.device.getAddress();
					int btMessages = activity.btMsgCount;
					// Empty text fields become a single space so that every position in the
					// comma-separated record holds a non-empty value.
					String noteField = note.equals("") ? " " : note;
					if (inspection.firmwareVersion.equals("")) {
						inspection.firmwareVersion = " ";
					}
					if (inspection.deviceVersion.equals("")) {
						inspection.deviceVersion = " ";
					}
					// Mode 0 is sent as 1, mode 1 as 2, and any other mode, 5 included, as 3.
					int modeCode = inspection.mode == 0 ? 1 : inspection.mode == 1 ? 2 : 3;

					// last field: one bit per check result
					message = String.format("%s,%d,%s,%d,%s,%s,%d,%s,%d",
							deviceAddress,
							inspection.model,
							noteField,
							modeCode,
							inspection.firmwareVersion,
							inspection.deviceVersion,
							activity.operatorNo,
							String.format("BT Msgs %d", btMessages),
							(inspection.fixOk ? 0x01 : 0x00) +
								(inspection.satCountOk ? 0x02 : 0x00) +
								(inspection.signalsOk ? 0x04 : 0x00) +
								(inspection.cn0Ok ? 0x08 : 0x00) +
								(inspection.firmwareOk ? 0x10 : 0x00) +
								(inspection.deviceVersionOk ? 0x20 : 0x00) +
								(inspection.intervalOk ? 0x40 : 0x00) +
								(inspection.ntripOk ? 0x80 : 0x00) +
								(inspection.filesOk ? 0x100 : 0x00) +
								(inspection.clasOk ? 0x200 : 0x00) +
								(inspection.correctionOk ? 0x400 : 0x00) +
								(inspection.manualCheck1 ? 0x800 : 0x00) +
								(inspection.manualCheck2 ? 0x1000 : 0x00) +
								(inspection.manualCheck4 ? 0x2000 : 0x00) +
								(inspection.manualCheck3 ? 0x4000 : 0x00));
					// The last record field is a sum of distinct bits, so each check is read back
					// from one bit. For example, with only fixOk, satCountOk and filesOk set it is
					// 1 + 2 + 256 = 259. Success needs send to return true and the response to
					// contain "result=1".
					ResultClient client = activity.resultSender.client;
					if (client.send(4, message) && client.response.indexOf("result=1") >= 0) {
						success = true;
					}

					// Mode 5 counts as success even when sending failed. Clearing device makes
					// later code-3 events skip the record block, because it requires a device.
					if (inspection.mode == 5 || success) {
						success = true;
						activity.device = null;
						// The SD dialog confirms the card steps. Its OK button passes both
						// checkboxes and action 3 to ActionClickListener.
						if (inspection.checkSd) {
							LayoutInflater layoutInflater = LayoutInflater.from(activity);
							View dialogLayout = layoutInflater.inflate(R.layout.inspect_sd_dialog, null, false);

							//AlertDialogを生成
							AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
							builder.setCancelable(false);

							final CheckBox chkEjactSD = (CheckBox) dialogLayout.findViewById(R.id.chkEjactSD);
							final CheckBox chkSetSdCover = (CheckBox) dialogLayout.findViewById(R.id.chkSetSdCover);

							builder.setTitle("SDカード確認");
							builder.setMessage("電源を抜いて以下を行ってください");
							builder.setView(dialogLayout).setCancelable(true);

							// The cover checkbox appears only when mode is above 0.
							chkSetSdCover.setVisibility(inspection.mode > 0 ? View.VISIBLE : View.GONE);

							//OKボタン
							builder
									.setPositiveButton("OK", new ActionClickListener(activity, chkEjactSD, chkSetSdCover, 3));
							// The dialog is kept on the activity in confirmDialog after it is
							// shown.
							activity.confirmDialog = builder.create();
							activity.confirmDialog.show();
						}
					} else {
						// Reached when mode is not 5 and recording failed. device stays set, so a
						// later code 3 can try again.
						success = false;
						message = String.format("結果の記録ができませんでした。", activity.device);
						activity.showError(message);
					}
				}

				// finishInspection runs whether or not a record was sent.
				activity.finishInspection();
				if (!success) {
					message = "TEST Not Complete";
					activity.showMessage(Color.RED, message);
				} else {
					// On success the note moves to the hint, so the empty field still shows the
					// last note, and the five manual checks are cleared for the next unit.
					activity.noteEdit.setHint(note);
					activity.noteEdit.setText("");
					activity.check1.setChecked(false);
					activity.check2.setChecked(false);
					activity.check3.setChecked(false);
					activity.check4.setChecked(false);
					activity.check5.setChecked(false);
					message = "TEST Complete success";
					activity.showMessage(Color.GREEN, message);
				}
				// The end beep is scheduled on the activity handler to play 2 s later, with action
				// 13.
				BeepPlayer beeper = new BeepPlayer();
				beeper.setLevel(200);
				DelayedBeep beep = new DelayedBeep(activity, 13, beeper);
				activity.handler.postDelayed(beep, 2000L);
			} else {
				status = "-";
				activity.showMessage(Color.YELLOW, status);
			}
			// A false autoContinue suppresses nextStep for this one end only, because it is set
			// back to true right after.
			if(activity.autoContinue) {
				activity.nextStep.run();
			}
			activity.inspecting = false;
			activity.autoContinue = true;
			return;
		default:
			return;
		}
		// Only cases that break reach this line. Codes 12 and 102 show status without touching
		// timing.
		if(status.length() > 0) {
			activity.showStatus(status);
		}
	}

	/**
	 * Dispatches by kind alone; the data's runtime type is never checked before the cast.
	 */
	@Override
	public final void onChanged(Object data) {
		switch(this.kind) {
		case 0:
			onStatus((ServiceEvent)data);
			break;
		case 1:
			onStatus((ServiceEvent)data);
			break;
		case 2:
			onData((ClientBase)data);
			break;
		case 3:
			handleData((ProbeMessage)data);
			break;
		case 4:
			handleData((DeviceInfo)data);
			break;
		case 5:
			onData((ClientBase)data);
			break;
		case 6:
			onData((ClientBase)data);
			break;
		case 7:
			onData((ClientBase)data);
			break;
		case 8:
			onData((ClientBase)data);
			break;
		case 9:
			onData((ClientBase)data);
			break;
		default:
			handleData((FileGroupList)data);
			break;
		}
	}

	/**
	 * Updates the fix check and the message-interval check. dataTick records the try count of the
	 * latest position update.
	 */
	private void handleData(DisplayState msg) {
		RecieverDiagnosticActivity activity = this.activity;
		if(!activity.inspecting) {
			return;
		}
		activity.timing.dataTick = activity.tryCount;
		InspectionResult inspection = activity.inspection;
		// After finished, fixOk is frozen, but the text still shows the current fix type.
		if(!inspection.finished) {
			// model 5 reports the fix type as text, the others as flag bit 0x80
			if(inspection.model == 5)
				inspection.fixOk = DisplayState.fixTypeName(msg.fixFlags).indexOf("3D") >= 0;
			else
				inspection.fixOk = (msg.fixFlags & 0x80) > 0;
		}
		if(inspection.fixOk) {
			activity.setOk(activity.fixText, DisplayState.fixTypeName(msg.fixFlags));
		} else {
			activity.setNg(activity.fixText, DisplayState.fixTypeName(msg.fixFlags));
		}
		// The interval check runs after more than 5 counted messages, or always when countMessages
		// is off. In that case msgCount is overwritten with tryCount, so the 118 threshold below
		// counts tries.
		if(activity.msgCount > 5 || !activity.inspection.countMessages) {
			if(!activity.inspection.countMessages) {
				activity.msgCount = activity.tryCount;
			}
			long last = activity.lastFixTime;
			long interval = 0L;
			// The first sample has lastFixTime 0, so its interval is 0 and counts no error.
			if(last != 0L) {
				interval = System.currentTimeMillis() - activity.lastFixTime;
			}
			activity.lastFixTime = System.currentTimeMillis();
			// A gap over 1.9 s adds 1 and a gap over 3 s adds 1 + 3 = 4. So one 3500 ms gap alone
			// exceeds 3 errors and fails the check, while four 2500 ms gaps are needed to fail.
			if(interval > 1900L) {
				activity.intervalErrors ++;
			}
			if(interval > 3000L) {
				activity.intervalErrors += 3;
			}
			inspection = activity.inspection;
			int count = activity.msgCount;
			// 0: error, 1: ok, 2: still measuring
			int result;
			// Once finished, the stored verdict is shown again without being re-evaluated.
			if(inspection.finished) {
				result = inspection.intervalOk ? 1 : 0;
			} else if(activity.intervalErrors > 3) {
				result = 0;
				inspection.intervalOk = false;
			} else if(count >= 118) {
				inspection.intervalOk = true;
				result = 1;
			} else {
				result = 2;
			}
			if(result == 0) {
				TextView view = activity.intervalText;
				view.setTextColor(Color.RED);
				view.setText("Error " + Long.toString(interval));
			} else if(result == 1) {
				TextView view = activity.intervalText;
				view.setTextColor(Color.GREEN);
				view.setText("OK");
			} else {
				activity.setNg(activity.intervalText, "Interval " + Long.toString(interval) + "ms err=" + activity.intervalErrors);
			}
		}
	}

	/**
	 * Sets the device-version check from a version reply, chosen by message type and model. Types
	 * other than 4, 6 and 5 leave deviceVersionOk unchanged.
	 */
	private void handleData(DeviceInfo msg) {
		RecieverDiagnosticActivity activity = this.activity;
		if(!activity.inspecting) {
			return;
		}
		InspectionResult inspection = activity.inspection;
		if(!inspection.finished) {
			if(msg.type == 4) {
				switch(inspection.model) {
				case 6 :
					// Model 6 accepts only one exact version; every other model accepts either of
					// two.
					inspection.deviceVersionOk = (msg.version.equals("2.4.5"));
					if(inspection.deviceVersionOk) inspection.deviceVersion = "2.4.5";
					break;
				default :
					inspection.deviceVersionOk = (msg.version.equals("4.2.6"));
					if(inspection.deviceVersionOk) {
						 inspection.deviceVersion = "4.2.6";
					} else {
						inspection.deviceVersionOk = (msg.version.equals("4.2.7"));
						if(inspection.deviceVersionOk) inspection.deviceVersion = "4.2.7";
					}
					break;
				}
			} else if(msg.type == 6) {
				switch(inspection.model) {
				case 4 :
					// For model 4 the version must match exactly, and deviceVersion is not updated
					// here, so the record keeps its earlier value.
					inspection.deviceVersionOk = (msg.version.equals("4.2.6"));
					break;
				default :
					// compareTo is lexicographic, so "4.2.5" passes. A version with a two-digit
					// last part such as "4.2.10" sorts below "4.2.4" and fails.
					inspection.deviceVersionOk = (msg.version.compareTo("4.2.4") >= 0 && msg.version.compareTo("4.2.6") <= 0);
					if(inspection.deviceVersionOk) inspection.deviceVersion = msg.version;
					break;
				}
			} else if(msg.type == 5) {
				// Type 5 versions are checked against one exact string, whatever the model.
				inspection.deviceVersionOk = (msg.version.equals("1.0.21"));
				if(inspection.deviceVersionOk) inspection.deviceVersion = "1.0.21";
			}
		}
		if(inspection.deviceVersionOk) {
			activity.setOk(activity.deviceVersionText, msg.version);
		} else {
			activity.setNg(activity.deviceVersionText, msg.version);
		}
	}

	/**
	 * Raw angles are divided by 100000, so 4500000 reads as 45.00. The check passes after enough
	 * turning on each axis.
	 */
	private void handleData(AttitudeMessage msg) {
		RecieverDiagnosticActivity activity = this.activity;
		if(!activity.inspecting) {
			return;
		}
		String line = String.format("Y%.2f R%.2f P%.2f", 
			msg.yaw / 100000.0, msg.roll / 100000.0, msg.pitch / 100000.0);
		InspectionResult inspection = activity.inspection;
		if(!inspection.finished && !inspection.rotationOk) {
			double yaw = msg.yaw / 100000.0;
			// Yaw above 180 is moved into the negative range; for example 350 becomes -10.
			if(yaw > 180) {
				yaw -= 360;
			}
			// A base of exactly 0 counts as unset, and so do min and max pitch or roll both at 0.
			// A reading of exactly 0 therefore lets the next reading become the base.
			if(inspection.yawBase == 0) {
				inspection.yawBase = yaw;
				inspection.yawMax = 0;
				inspection.yawMin = 0;
			}
			if(inspection.pitchMin == 0 && inspection.pitchMax == 0) {
				inspection.pitchMax = inspection.pitchMin = msg.pitch / 100000.0;
			}
			if(inspection.rollMin == 0 && inspection.rollMax == 0) {
				inspection.rollMax = inspection.rollMin = msg.roll / 100000.0;
			}
			// For example, with base 170 and reading -170 the difference is -340, which the step
			// below turns into +20.
			yaw = yaw - inspection.yawBase;
			// That difference is mapped into -180..180 too, so a turn across south is no jump.
			if(yaw > 180) {
				yaw -= 360;
			} else if(yaw < -180) {
				yaw += 360;
			}
			inspection.yawMin = Math.min(inspection.yawMin, yaw);
			inspection.yawMax = Math.max(inspection.yawMax, yaw);
			inspection.pitchMin = Math.min(inspection.pitchMin, msg.pitch / 100000.0);
			inspection.pitchMax = Math.max(inspection.pitchMax, msg.pitch / 100000.0);
			inspection.rollMin = Math.min(inspection.rollMin, msg.roll / 100000.0);
			inspection.rollMax = Math.max(inspection.rollMax, msg.roll / 100000.0);

			// Spans are computed from the running extremes, so the turn may be spread over many
			// updates.
			double yawSpan = Math.abs(inspection.yawMax - inspection.yawMin);
			double pitchSpan = Math.abs(inspection.pitchMax - inspection.pitchMin);
			double rollSpan = Math.abs(inspection.rollMax - inspection.rollMin);
			// the device has to be turned more than 40 degrees on each axis
			inspection.rotationOk = (inspection.skipYaw || yawSpan > 40) && (pitchSpan > 40 && rollSpan > 40);
		}
		if(inspection.rotationOk) {
			activity.setOk(activity.attitudeText, line);
		} else {
			// If rotation is still failing at try 50, a reminder beep (action 14) is scheduled 5 s
			// later.
			if(activity.tryCount == 50) {
				BeepPlayer beeper = new BeepPlayer();
				beeper.setLevel(500);
				DelayedBeep beep = new DelayedBeep(this, 14, beeper);
				activity.handler.postDelayed(beep, 5000L);
			}
			activity.setNg(activity.attitudeText, line);
		}
	}

	/**
	 * NTRIP updates drive the main message counter that paces the whole inspection.
	 */
	private void handleData(NtripState msg) {
		RecieverDiagnosticActivity activity = this.activity;
		if(!activity.inspecting) {
			return;
		}
		if(msg.messageCount > 0) {
			boolean success;
			// A message counts only when the mode text, one of the two accepted caster endpoints
			// and state 5 all match.
			if(msg.getModeText().equals("Ntrip client on receiver")
				 && (msg.getCasterEndpoint().equals("203.0.113.10:2101")
					|| msg.getCasterEndpoint().equals("ntrip1.caster.example:2101"))
					&& msg.state == 5) {
				activity.msgCount ++;
			}
			InspectionResult inspection = activity.inspection;
			int count = activity.msgCount;
			if(inspection.finished) {
				success = inspection.ntripOk;
			} else {
				// The NTRIP check passes at 100 counted messages.
				success = (count >= 100);
				inspection.ntripOk = success;
			}
			if(success) {
				activity.setOk(activity.ntripText, Integer.toString(count));
			} else {
				String line = String.format("Msg count=%s", Integer.toString(activity.msgCount));
				activity.setNg(activity.ntripText, line);
			}
			// At 120 messages the inspection is marked finished, which freezes the frozen-style
			// flags in every handler. finishRunnable is posted only on that first transition, and
			// only when autoFinish is set.
			if(activity.msgCount >= 120) {
				inspection = activity.inspection;
				if(!inspection.finished) {
					inspection.finished = true;
					if(inspection.autoFinish) {
						activity.handler.post(activity.finishRunnable);
					}
				}
			}
			// The checks here use equality, so each command is sent only on the update where the
			// counter holds exactly that value. At 100, dataTick moves 3 tries ahead and the files
			// check is marked pending until the file list arrives.
			if(activity.msgCount == 100) {
				activity.timing.dataTick = activity.tryCount + 3;
				DrGPSLocationService.sendCommand(33554432, 0);
				String line = String.format("Try reading files from SD card");
				activity.setNg(activity.filesText, line);
			}
			if(activity.msgCount == 119) {
				DrGPSLocationService.sendCommand(2, 0);
			}
		}
	}

	/**
	 * Stores the Bluetooth message count for the record, appends the rate to the graph and records
	 * rateTick. The float rate is narrowed to a byte, so values above 127 wrap.
	 */
	private void handleData(RateStatus msg) {
		RecieverDiagnosticActivity activity = this.activity;
		if(!activity.inspecting) {
			return;
		}
		if(activity.msgCount > 0) {
			float rate = msg.rate;
		}
		String sentence = (String)activity.modelSpinner.getSelectedItem();

		if(sentence.equals("RWS")
		 || sentence.equals("RWS.DC")
		 || sentence.equals("RWS.DCM")
			 ) {
			
		} else if(sentence.equals("RZS.D")) {
			
		}
		activity.btMsgCount = (int)msg.msgCount;
		activity.msgGraph.sample.add((byte)msg.rate);
		activity.msgGraph.invalidate();
		activity.timing.rateTick = msg.tick;
	}

	private void handleData(GnssDecoder msg) {
		RecieverDiagnosticActivity activity = this.activity;
		if(!activity.inspecting) {
			return;
		}
		// per satellite system: used satellites, and C/N0 of satellites above 25 degrees
		byte[] usedCount = new byte[10];
		byte[] highCount = new byte[10];
		float[] cn0Sum = new float[10];
		float[] cn0Average = new float[10];
		int clasCount;
		int signalCount;
		int maxSignals;
		// Counting holds the decoder's lock so the satellite list and its signal store are read
		// consistently.
		synchronized(msg) {
			clasCount = 0;
			signalCount = 0;
			maxSignals = 0;
			for(int i = 0; i < msg.satelliteCount; i ++) {
				SatelliteEntry sat = msg.getSatellite(i);
				// Constellation 1 is counted as used even when the satellite is not marked usable.
				if(sat.usable || sat.constellation == 1) {
					usedCount[sat.constellation] ++;
				}
				if(sat.elevation > 25) {
					highCount[sat.constellation] ++;
					cn0Sum[sat.constellation] += sat.snr;
					// The average is recomputed after each high satellite; for example, C/N0
					// values 40 then 44 give 42. A system with no satellite above 25 degrees keeps
					// 0.
					cn0Average[sat.constellation] = cn0Sum[sat.constellation] / highCount[sat.constellation];
				}
				ArrayList<Channel> signals = msg.store.signals(sat);
				for(int j = 0; j < signals.size(); j ++) {
					// CLAS counts channels whose flags equal exactly 0x8, summed over all
					// satellites.
					clasCount += (signals.get(j).flags == 0x8) ? 1 : 0;
				}
				signalCount += (signals.size());
				maxSignals = Math.max(maxSignals, signals.size());
			}
		}
		
		String line1;
		String line2;
		String line3;
		// The letters show indices 0, 1, 2, 3, 5 and 6; index 4 is counted but not shown.
		line1 = String.format("G%d S%d E%d B%d Q%d R%d",
			usedCount[0], usedCount[1], usedCount[2], usedCount[3], usedCount[5], usedCount[6]);
		InspectionResult inspection = activity.inspection;
		if(!inspection.finished) {
			// Because && binds tighter than ||, each rule is either a total of at least 20 (model
			// 5) or 32 (others), or all per-system minimums together. Only the non-model-5 rule
			// also requires index 6.
			if(inspection.model == 5)
				inspection.satCountOk = (usedCount[0] + usedCount[1] + usedCount[5] + usedCount[6] + usedCount[3] + usedCount[2] >= 20)
					|| usedCount[0] > 3 && usedCount[1] >= 1 && usedCount[5] >= 2 && usedCount[3] > 2 && usedCount[2] > 2;
			else
				inspection.satCountOk = (usedCount[0] + usedCount[1] + usedCount[5] + usedCount[6] + usedCount[3] + usedCount[2] >= 32)
					|| usedCount[0] > 3 && usedCount[1] >= 1 && usedCount[5] >= 2 && usedCount[6] >= 2 && usedCount[3] > 2 && usedCount[2] > 2;
		}
		if(inspection.satCountOk) {
			activity.setOk(activity.satCountText, line1);
		} else {
			activity.setNg(activity.satCountText, line1);
		}

		line3 = String.format("G%.1f E%.1f B%.1f Q%.1f R%.1f",
			cn0Average[0], cn0Average[2], cn0Average[3], cn0Average[5], cn0Average[6]);
		inspection = activity.inspection;
		if(!inspection.finished) {
			// Indices 1 and 6 are not checked, and a system that keeps an average of 0 fails the
			// check.
			if(inspection.model == 5)
				inspection.cn0Ok = (cn0Average[0] >= 36) && (cn0Average[5] >= 36) && (cn0Average[3] >= 36) && (cn0Average[2] >= 35);
			else
				inspection.cn0Ok = (cn0Average[0] >= 38) && (cn0Average[5] >= 40) && (cn0Average[3] >= 40) && (cn0Average[2] >= 40);
		}
		if(inspection.cn0Ok) {
			activity.setOk(activity.cn0Text, line3);
		} else {
			activity.setNg(activity.cn0Text, line3);
		}

		inspection = activity.inspection;
		// Unlike the other flags here, clasOk is set on every update, even after finished.
		inspection.clasOk = (clasCount >= 10);
		if(inspection.clasOk) {
			line2 = String.format("CLAS Corr %d", clasCount);
			activity.setOk(activity.clasText, line2);
		} else {
			line2 = String.format("CLAS Corr %d", clasCount);
			activity.setNg(activity.clasText, line2);
		}
		inspection = activity.inspection;
		if(!inspection.finished) {
			// maxSignals is the largest signal count on one satellite. needFourSigs takes precedence over
			// needTwoSigs.
			if(inspection.model != 5) {
				inspection.twoSigs = (maxSignals > 1);
				inspection.fourSigs = (maxSignals > 3);
				if(inspection.needFourSigs) {
					inspection.signalsOk = inspection.fourSigs;
				} else if(inspection.needTwoSigs) {
					inspection.signalsOk = inspection.twoSigs;
				} else {
					inspection.signalsOk = (maxSignals > 0);
				}
			} else {
				// Model 5 skips the signal check.
				inspection.signalsOk = true;
			}
		}
		if(inspection.signalsOk) {
			line1 = String.format("Max Sigs %d Total %d", maxSignals, signalCount);
			activity.setOk(activity.signalText, line1);
		} else {
			line1 = String.format("Max Sigs %d Total %d", maxSignals, signalCount);
			activity.setNg(activity.signalText, line1);
		}
	}

	/**
	 * Checks firmware per model. The shown text is cut after "FWVER=" only when the marker is
	 * found past the first character.
	 */
	private void handleData(ProbeMessage msg) {
		RecieverDiagnosticActivity activity = this.activity;
		if(!activity.inspecting) {
			return;
		}
		String shown = msg.extVersion;
		int at = shown.indexOf("FWVER=");
		if(at > 0) {
			shown = msg.extVersion.substring(at + 6);
		}
		InspectionResult inspection = activity.inspection;
		if(!inspection.finished) {
			// The flag is reset before testing, so a model with no case always fails this check.
			inspection.firmwareOk = false;
			switch(inspection.model) {
			case 3:
				// Models 3 and 4 search version for 4.14.4 first, then 4.14.0, using a contains
				// test rather than exact equality.
				inspection.firmwareOk = msg.version.indexOf("4.14.4") >= 0;
				if(inspection.firmwareOk)
					inspection.firmwareVersion = "4.14.4";
				if(!inspection.firmwareOk) {
					inspection.firmwareOk = msg.version.indexOf("4.14.0") >= 0;
					if(inspection.firmwareOk)
						inspection.firmwareVersion = "4.14.0";
				}
				break;
			case 4:
				inspection.firmwareOk = msg.version.indexOf("4.14.4") >= 0;
				if(inspection.firmwareOk)
					inspection.firmwareVersion = "4.14.4";
				if(!inspection.firmwareOk) {
					inspection.firmwareOk = msg.version.indexOf("4.14.0") >= 0;
					if(inspection.firmwareOk)
						inspection.firmwareVersion = "4.14.0";
				}
				break;
			case 0:
			case 1:
			case 2:
			case 6:
				// These models test extVersion instead of version.
				inspection.firmwareOk = msg.extVersion.indexOf("HPG 1.32") >= 0;
				if(inspection.firmwareOk)
					inspection.firmwareVersion = "HPG 1.32";
				break;
			case 5:
				inspection.firmwareOk = msg.extVersion.indexOf("SPG 3.01") >= 0;
				if(inspection.firmwareOk)
					inspection.firmwareVersion = "SPG 3.01";
				break;
			}
		}
		// Models checked through extVersion display the cut text; models 3, 4 and any other model
		// display version.
		if(inspection.firmwareOk) {
			if(inspection.model == 0
						|| inspection.model == 1
						|| inspection.model == 2
						|| inspection.model == 5
						|| inspection.model == 6
							) {
				activity.setOk(activity.firmwareText, shown);
			} else {
				activity.setOk(activity.firmwareText, msg.version);
			}
		} else {
			if(inspection.model == 0
						|| inspection.model == 1
						|| inspection.model == 2
						|| inspection.model == 5
						|| inspection.model == 6
							) {
				activity.setNg(activity.firmwareText, shown);
			} else {
				activity.setNg(activity.firmwareText, msg.version);
			}
		}
	}

	/**
	 * Passes only when bit 0x100 is set together with bit 0x20 or quality -1. For example, flags
	 * 0x120 pass, while 0x100 with a quality other than -1 fails.
	 */
	private void handleData(StatusMessage msg) {
		RecieverDiagnosticActivity activity = this.activity;
		if(!activity.inspecting) {
			return;
		}
		InspectionResult inspection = activity.inspection;
		if(!inspection.finished) {
			inspection.correctionOk = false;
			if((msg.flags & 0x20) > 0 ||
					msg.quality == -1) {
				inspection.correctionOk = (msg.flags & 0x100) > 0;
			}
		}
		if(inspection.correctionOk) {
			activity.setOk(activity.correctionText, msg.describe());
		} else {
			activity.setNg(activity.correctionText, msg.describe());
		}
	}

	/**
	 * Sets the files check from a file list reply. Only replies with code 206 and detail 0 are
	 * counted.
	 */
	private void handleData(FileGroupList msg) {
		RecieverDiagnosticActivity activity = this.activity;
		if(!activity.inspecting) {
			return;
		}
		BaseBundle bundle = msg.extras;
		int code = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
		int detail = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE2", 0);
		if(!(code == 206
			&& detail == 0
				)) {
			return;
		}
		for(int i = 0; i < msg.size(); i ++) {
			FileGroup group = msg.get(i);
			// Files are summed over all groups. The counter is reset to 0 at the end, so each list
			// is judged on its own.
			activity.fileCount += (group.files.size());
			for(int j = 0; j < group.files.size(); j ++) {
				String line = String.format("%s %d", group.files.get(j).path(), group.files.get(j).length);
			}
		}
		InspectionResult inspection = activity.inspection;
		inspection.filesOk = (activity.fileCount > 0);
		if(!inspection.filesOk) {
			TextView view = activity.filesText;
			view.setTextColor(Color.RED);
			view.setText("Error " + String.format("%d Files", activity.fileCount));
		} else {
			activity.setOk(activity.filesText, String.format("%d Files", activity.fileCount));
		}
		activity.fileCount = 0;
	}
}
