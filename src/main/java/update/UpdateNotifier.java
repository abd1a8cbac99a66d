package update;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs service work on the main thread: handler is bound to the main looper; update() posts the
 * refresh of the foreground notification.
 */
public class UpdateNotifier {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable refresh;

    public void update() {
        Runnable r = this.refresh;
        if (r != null) {
            this.handler.post(r);
        }
    }
}
