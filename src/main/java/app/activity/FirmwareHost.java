package app.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's own screens (the main screen and the settings screen): an AppCompat activity,
 * so the screens get the support action bar, the fragment manager and a lifecycle that LiveData
 * observers can be bound to.
 */
public class FirmwareHost extends AppCompatActivity {
}
