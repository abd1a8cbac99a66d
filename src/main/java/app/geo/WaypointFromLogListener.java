/*
 * Handles clicks in the dialog that makes a waypoint from a recorded log. Mode 0 reads the time
 * typed in the dialog and asks SurveySession.parseLogFile for the span that starts then and lasts
 * the configured averageSeconds, then reports the outcome. Any other mode just closes the dialog.
 */
package app.geo;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.audio.SurveySession;
import dialog.DialogHolder;
import data.FileListFragment;
import jp.garmerix.drgps.R;

public final class WaypointFromLogListener implements View.OnClickListener {
  public final int mode;
  public final DialogHolder owner;

  public WaypointFromLogListener(DialogHolder owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void onClick(View v) {
    switch (mode) {
      case 0:
        try {
          // The keyboard is hidden first so it does not stay up once the dialog closes or a
          // message is shown.
          if (owner.dialog.getCurrentFocus() != null) {
            InputMethodManager imm =
                (InputMethodManager)
                    owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
              imm.hideSoftInputFromWindow(
                  owner.dialog.getCurrentFocus().getWindowToken(),
                  0);
            }
          }
          SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
          // SimpleDateFormat parses in the default time zone onto the first day of the epoch; for
          // example, 08:00:00 at UTC+9 gives -3,600,000 ms, which floorMod turns into 82,800,000,
          // that is 23:00 UTC.
          Date d = sdf.parse(owner.timeEdit.getText().toString());
          // as the UTC time of day the log's GGA carries (east of UTC a morning time is negative)
          d.setTime(Math.floorMod(d.getTime(), 86400000L));
          int res = SurveySession.parseLogFile(owner.context,
              owner.file,
              d.getTime(),
              d.getTime() + (owner.settings.averageSeconds * 1000));
          // Result 0 is success. Codes 1, 3 and any other code become exceptions carrying a
          // localized message, so they share the catch below with parse failures, and the dialog
          // stays open for another try.
          if (res == 0) {
            Toast.makeText(owner.context, R.string.waypoint_finish, Toast.LENGTH_LONG).show();
            owner.dialog.dismiss();
            // FileListFragment is refreshed only when the owner has a listener and an instance exists.
            if (owner.listener != null) {
              FileListFragment fragment = FileListFragment.instance;
              if (fragment != null) {
                fragment.refresh();
                return;
              }
              return;
            }
            return;
          } else if (res == 1) {
            throw new RuntimeException(
                owner.context.getString(R.string.waypoint_nofix_error));
          } else if (res == 3) {
            throw new RuntimeException(
                owner.context.getString(R.string.waypoint_filename_error));
          } else {
            throw new RuntimeException(
                owner.context.getString(R.string.waypoint_basepos_error));
          }
        } catch (Exception e) {
          owner.showMessage("\nError!\n" + e.getMessage());
          return;
        }
      default:
        owner.dialog.dismiss();
        break;
    }
  }
}
