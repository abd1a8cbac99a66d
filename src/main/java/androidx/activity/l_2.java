/*
 * An Executor that runs one stored runnable from inside the window's next draw pass: execute saves
 * it and forces a redraw, and onDraw runs it. The draw listener stays on the decor view until the
 * flag read under e.j_3's lock is set, or until ten seconds pass with nothing pending. Removal is
 * then posted, because the platform forbids removing a draw listener inside onDraw.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.b0_2;

import java.util.concurrent.Executor;

public final class l_2 implements Executor, ViewTreeObserver.OnDrawListener, Runnable {
    public Runnable c;
    public final m_2 e;
    /**
     * Uptime deadline for that ten-second window; built at 5000 ms, it is 15000 ms.
     */
    public final long b;
    public boolean d;

    public l_2(b0_2 activity) {
        this.e = activity;
        this.b = SystemClock.uptimeMillis() + 10000L;
        this.d = false;
    }

    public final void a(View view) {
        if (!this.d) {
            this.d = true;
            view.getViewTreeObserver().addOnDrawListener(this);
        }
    }

    @Override
    public final void onDraw() {
        Runnable runnable = this.c;
        if (runnable != null) {
            runnable.run();
            this.c = null;
            p_2 reporter = this.e.j_3;
            boolean reported;
            synchronized (reporter.a) {
                reported = reporter.b;
            }
            if (!reported) {
                return;
            }
        } else if (SystemClock.uptimeMillis() <= this.b) {
            return;
        }
        // Stop listening once reported or after the watch period has passed
        this.d = false;
        this.e.getWindow().getDecorView().post(this);
    }

    @Override
    public final void execute(Runnable runnable) {
        this.c = runnable;
        View decorView = this.e.getWindow().getDecorView();
        // While the listener is attached, a redraw is requested with invalidate on the main thread
        // and postInvalidate elsewhere. Otherwise the work is posted to the next animation frame.
        if (this.d) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new d_2(1, this));
    }

    @Override
    public final void run() {
        this.e.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
