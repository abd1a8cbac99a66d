package app.gnss;

/**
 * The receiver's attitude as the service hands it to the panels: yaw (heading), roll and pitch in
 * 1e-5 degrees, per-axis valid flags (bit 0 yaw, 1 roll, 2 pitch) and the tilt/hold status bits
 * (low byte the offset angle in 1/255 turns, the byte above it the hold state).
 */
public class AttitudeMessage extends ClientBase {
   public int yaw;
   public int roll;
   public int pitch;
   public int flags;
   public int statusBits;

   // handed to the service's observers each time the worker updates it
   public final androidx.lifecycle.MutableLiveData<AttitudeMessage> liveData = new androidx.lifecycle.MutableLiveData<>();
}
