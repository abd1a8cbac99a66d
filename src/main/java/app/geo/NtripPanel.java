package app.geo;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.MultiEventHandler;

import jp.garmerix.drgps.view.LockableScrollView;

/**
 * The NTRIP section of the main screen. updateTask (MultiEventHandler kind 16) binds the service's
 * NtripState to these views; the NTRIP switch (this click listener) shows or hides the details.
 */
public final class NtripPanel implements View.OnClickListener {
    public LockableScrollView scrollView;
    public LinearLayout traceLogLayout;
    public TextView typeText;
    public TextView localAddrText;
    public TextView hostText;
    public TextView mountPointText;
    public TextView statusText;
    public LinearLayout localAddressLayout;
    public LinearLayout hostLayout;
    public LinearLayout mountPointLayout;
    public TextView stateText;
    public TextView msgRateText;
    public Switch ntripSwitch;
    public LinearLayout errorLayout;
    public TextView errorText;
    public LinearLayout ntripLayout;
    public LinearLayout wifiSsidLayout;
    public TextView wifiSsidText;
    public ProgressBar progressBar;
    public ImageButton controlButton;
    public int iconRes;
    // set while a stop request is pending, so updates do not redraw the panel meanwhile
    public boolean stopping;
    public int retryCount;
    public MultiEventHandler updateTask;
    // height of the panel rows measured last (kept scroll position, DeferredAction case 25)
    public int contentHeight;

    @Override
    public final void onClick(View view) {
        ntripLayout.setVisibility(ntripSwitch.isChecked() ? View.VISIBLE : View.GONE);
    }

    // Blanks every value and hides the error and Wi-Fi rows.
    public final void clear() {
        typeText.setText("");
        localAddrText.setText("");
        hostText.setText("");
        mountPointText.setText("");
        statusText.setText("");
        stateText.setText("");
        msgRateText.setText("");
        errorText.setText("");
        wifiSsidText.setText("");
        errorLayout.setVisibility(View.GONE);
        wifiSsidLayout.setVisibility(View.GONE);
    }
}
