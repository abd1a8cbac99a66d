package jp.garmerix.drgps.inspect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.TrackingService;
import app.inspect.receiver.ReceiverCallback;
import app.inspect.receiver.InspectionResult;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.R;

import receiver.ReceiverHolder;

/**
 * Receiver diagnostic (factory mode): runs the inspection of the paired receiver through the
 * location service. ReceiverCallback marks each check OK/NG as the service's data arrives, draws
 * the message rate into msgGraph and, when the link stops, sends the result record to the result
 * server. Start runs one inspection; with autoContinue the next starts when one ends.
 */
public class RecieverDiagnosticActivity extends AppCompatActivity {

	/** Ticks of the inspection clock (tryCount) at which the run last showed progress. */
	public static final class Timing {
		public int initTick = -1;
		public int dataTick;
		public long rateTick;
	}

	// seconds without data, and in BT Init, after which a run is stopped. A gap in the fixes over
	// 3 s fails the interval step (ReceiverCallback), which lets the SD-card read at message 100
	// 3 s more.
	private static final int DATA_TIMEOUT = 3;
	private static final int INIT_TIMEOUT = 60;

	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Timing timing = new Timing();
	public final ReceiverHolder resultSender = new ReceiverHolder(this);
	public InspectionResult inspection = new InspectionResult(0, 0);
	public BluetoothDevice device;
	public boolean serviceBound;
	public boolean inspecting;
	public boolean autoContinue = true;
	public int tryCount;
	public int msgCount;
	public int btMsgCount;
	public int intervalErrors;
	public int fileCount;
	public int operatorNo;
	public long lastFixTime;
	public AlertDialog confirmDialog;

	public TextView statusText, messageText, timeText;
	public TextView fixText, intervalText, satCountText, cn0Text, signalText, clasText, correctionText,
			firmwareText, deviceVersionText, attitudeText, ntripText, filesText;
	public Spinner modelSpinner, modeSpinner;
	public EditText operatorEdit, noteEdit;
	public CheckBox check1, check2, check3, check4, check5;
	public Button startButton, stopButton;
	public MsgGraph msgGraph;

	public final ReceiverCallback[] callbacks = new ReceiverCallback[11];

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			observeService(DrGPSLocationService.appState);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// the inspection clock: one tick a second while a run is on
	public final Runnable tick = new Runnable() {
		@Override
		public void run() {
			tryCount++;
			timeText.setText(tryCount + " s");
			// The no-data time counts from the start of inspecting.
			if (!inspecting) {
				timing.dataTick = tryCount;
			}
			if (timing.initTick >= 0 && tryCount - timing.initTick > INIT_TIMEOUT) {
				timing.initTick = -1;
				showMessage(Color.RED, "BT Init timeout");
				handler.post(finishRunnable);
			} else if (inspecting && !inspection.finished && tryCount - timing.dataTick > DATA_TIMEOUT) {
				// A receiver that sends no data fails the interval step, and the run stops there as
				// by Stop, so that the step stays in view. A finished run is stopping already.
				inspection.intervalOk = false;
				setNg(intervalText, "Error " + (tryCount - timing.dataTick) * 1000L);
				timing.dataTick = tryCount;
				showMessage(Color.RED, "No data");
				autoContinue = false;
				handler.post(finishRunnable);
			}
			handler.postDelayed(this, 1000L);
		}
	};

	// stops the receiver link; the service then reports code 3, which records the result
	public final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(RecieverDiagnosticActivity.this, DrGPSLocationService.class);
			intent.setAction("jp.garmerix.DrGPS.STOP");
			startService(intent);
		}
	};

	// the next unit's run
	public final Runnable nextStep = new Runnable() {
		@Override
		public void run() {
			startInspection();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reciever_diagnostic);
		statusText = findViewById(R.id.diagStatus);
		messageText = findViewById(R.id.diagMessage);
		timeText = findViewById(R.id.diagTime);
		fixText = findViewById(R.id.diagFix);
		intervalText = findViewById(R.id.diagInterval);
		satCountText = findViewById(R.id.diagSatCount);
		cn0Text = findViewById(R.id.diagCn0);
		signalText = findViewById(R.id.diagSignal);
		clasText = findViewById(R.id.diagClas);
		correctionText = findViewById(R.id.diagCorrection);
		firmwareText = findViewById(R.id.diagFirmware);
		deviceVersionText = findViewById(R.id.diagDeviceVersion);
		attitudeText = findViewById(R.id.diagAttitude);
		ntripText = findViewById(R.id.diagNtrip);
		filesText = findViewById(R.id.diagFiles);
		modelSpinner = findViewById(R.id.diagModel);
		modeSpinner = findViewById(R.id.diagMode);
		operatorEdit = findViewById(R.id.diagOperator);
		noteEdit = findViewById(R.id.diagNote);
		check1 = findViewById(R.id.diagCheck1);
		check2 = findViewById(R.id.diagCheck2);
		check3 = findViewById(R.id.diagCheck3);
		check4 = findViewById(R.id.diagCheck4);
		check5 = findViewById(R.id.diagCheck5);
		startButton = findViewById(R.id.diagStart);
		stopButton = findViewById(R.id.diagStop);
		msgGraph = findViewById(R.id.diagGraph);

		CompoundButton.OnCheckedChangeListener checks = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				applyChecks();
			}
		};
		for (CheckBox box : new CheckBox[] {check1, check2, check3, check4, check5}) {
			box.setOnCheckedChangeListener(checks);
		}
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startInspection();
			}
		});
		// Stop ends the run without starting the next one.
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				autoContinue = false;
				handler.post(finishRunnable);
			}
		});
		for (int kind = 0; kind < callbacks.length; kind++) {
			callbacks[kind] = new ReceiverCallback(this, kind);
		}
		stopButton.setEnabled(false);
		handler.post(new androidx.activity.DeferredAction(20, resultSender));
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(tick);
		if (serviceBound) {
			serviceBound = false;
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	// ReceiverCallback kind n observes stream n of the service
	public final void observeService(TrackingService state) {
		state.errorEvent.liveData.observe(this, callbacks[0]);
		state.statusEvent.liveData.observe(this, callbacks[1]);
		state.currentFix.liveData.observe(this, callbacks[2]);
		state.receiverReport.probeMessage.liveData.observe(this, callbacks[3]);
		state.receiverReport.deviceInfo.liveData.observe(this, callbacks[4]);
		state.attitude.liveData.observe(this, callbacks[5]);
		state.statusInfo.liveData.observe(this, callbacks[6]);
		state.receiver.liveData.observe(this, callbacks[7]);
		state.receiverReport.rateStatus.liveData.observe(this, callbacks[8]);
		state.statusMessage.liveData.observe(this, callbacks[9]);
		state.fileList.liveData.observe(this, callbacks[10]);
	}

	/**
	 * Starts a run on the receiver paired on the main screen, under the model and mode picked
	 * here, with every check and counter reset.
	 */
	public final void startInspection() {
		String address = PreferenceManager.getDefaultSharedPreferences(this).getString("BluetoothPairedAddress", "");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			showMessage(Color.RED, "No paired device");
			return;
		}
		device = adapter.getRemoteDevice(address);
		inspection = new InspectionResult(modelSpinner.getSelectedItemPosition(), modeSpinner.getSelectedItemPosition());
		applyChecks();
		try {
			operatorNo = Integer.parseInt(operatorEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			operatorNo = 0;
		}
		inspecting = false;
		tryCount = 0;
		msgCount = 0;
		btMsgCount = 0;
		intervalErrors = 0;
		fileCount = 0;
		lastFixTime = 0L;
		timing.initTick = -1;
		timing.dataTick = 0;
		timing.rateTick = 0L;
		for (TextView view : new TextView[] {fixText, intervalText, satCountText, cn0Text, signalText, clasText,
				correctionText, firmwareText, deviceVersionText, attitudeText, ntripText, filesText}) {
			view.setTextColor(Color.WHITE);
			view.setText("--");
		}
		msgGraph.sample.clear();
		msgGraph.invalidate();
		showMessage(Color.WHITE, device.getAddress());
		startButton.setEnabled(false);
		stopButton.setEnabled(true);
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, 1000L);
		Intent intent = new Intent(this, DrGPSLocationService.class);
		intent.setAction("jp.garmerix.DrGPS.START");
		startService(intent);
	}

	// the screen's check boxes into the result record
	public final void applyChecks() {
		InspectionResult result = inspection;
		result.manualCheck1 = check1.isChecked();
		result.manualCheck2 = check2.isChecked();
		result.manualCheck3 = check3.isChecked();
		result.manualCheck4 = check4.isChecked();
		result.checkSd = check5.isChecked();
	}

	// the end of a run, recorded or not
	public final void finishInspection() {
		handler.removeCallbacks(tick);
		startButton.setEnabled(true);
		stopButton.setEnabled(false);
	}

	public final void showStatus(String text) {
		statusText.setText(text);
	}

	public final void showMessage(int color, String text) {
		messageText.setTextColor(color);
		messageText.setText(text);
	}

	public final void showError(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public final void setOk(TextView view, String text) {
		view.setTextColor(Color.GREEN);
		view.setText(text);
	}

	public final void setNg(TextView view, String text) {
		view.setTextColor(Color.RED);
		view.setText(text);
	}
}
