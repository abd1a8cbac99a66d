package app.inspect.receiver;

/**
 * The result record of one receiver inspection: the model and mode it runs under, what each
 * check requires, the check results (OK flags), the rotation range seen and the versions found.
 * ReceiverCallback fills it while data arrives; its flags make the last field of the result CSV.
 */
public final class InspectionResult {

	// model: index in the diagnostic screen's receiver list (0-2, 6 HPG, 3-4 mosaic, 5 SPG)
	public final int model;
	// mode: the inspection mode picked on the screen; mode 5 passes even when recording fails
	public final int mode;

	// what the run requires
	public boolean needTwoSigs;
	public boolean needFourSigs;
	public boolean skipYaw;
	public boolean countMessages = true;
	public boolean autoFinish = true;
	public boolean checkSd;

	// check results
	public boolean finished;
	public boolean fixOk;
	public boolean satCountOk;
	public boolean signalsOk;
	public boolean twoSigs;
	public boolean fourSigs;
	public boolean cn0Ok;
	public boolean firmwareOk;
	public boolean deviceVersionOk;
	public boolean intervalOk;
	public boolean ntripOk;
	public boolean filesOk;
	public boolean clasOk;
	public boolean correctionOk;
	public boolean rotationOk;
	public boolean manualCheck1;
	public boolean manualCheck2;
	public boolean manualCheck3;
	public boolean manualCheck4;

	public double yawBase, yawMin, yawMax;
	public double pitchMin, pitchMax;
	public double rollMin, rollMax;

	public String firmwareVersion = "";
	public String deviceVersion = "";

	public InspectionResult(int model, int mode) {
		this.model = model;
		this.mode = mode;
		// mosaic models track four signals per satellite, the HPG models two
		this.needFourSigs = model == 3 || model == 4;
		this.needTwoSigs = model != 5;
	}

	/**
	 * A result is recorded only when the automatic checks ran to their end (120 correction
	 * messages) in a run that ticked at least once.
	 */
	public boolean canRecord(int tryCount) {
		return finished && tryCount > 0;
	}
}
