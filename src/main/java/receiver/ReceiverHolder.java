package receiver;

import app.inspect.receiver.ResultClient;

import jp.garmerix.drgps.inspect.RecieverDiagnosticActivity;

/**
 * The receiver diagnostic screen with its result-server client: handed to DeferredAction (case 20)
 * to bind the location service, and read by ReceiverCallback to send the result record.
 */
public final class ReceiverHolder {
	public final RecieverDiagnosticActivity activity;
	public final ResultClient client;

	public ReceiverHolder(RecieverDiagnosticActivity activity) {
		this.activity = activity;
		this.client = new ResultClient(activity);
	}
}
