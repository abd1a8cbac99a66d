/*
 * Dispatches several unrelated UI callbacks through one class: the int kind chosen at construction
 * picks the branch, and target holds the object that branch casts and updates. Kind 12 turns
 * observed file-list batches into list entries, deletions and a download progress dialog. Kinds 13
 * and 14 route transfer progress to an upload or firmware bar, while kind 16 and the default feed
 * NTRIP or survey-in status into panels. Other entry points serve a swipe-dismiss accessibility
 * action, app-bar window insets and a bracketed toString. Each kind must be paired with the target
 * type its branches cast to, or a ClassCastException follows.
 */
package app.ui;

import app.audio.NtripState;
import app.data.FileGroupList;
import app.files.FileEntry;
import app.firmware.FirmwareUpdate;
import app.worker.WorkerFragment;
import app.geo.NtripPanel;
import app.geo.TimedDialog;
import app.geo.SurveyInPanel;
import app.gnss.ClientBase;
import app.gnss.FileGroup;
import app.gnss.FileInfo;
import app.gnss.ReceiverStatus;
import app.net.NetworkAddress;
import app.upload.FileUpload;
import app.util.FileEntryComparator;
import app.transfer.TransferProgress;
import app.ui2.DelayedTask;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.DeferredAction;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.lifecycle.Observer;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;

import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.R;

public final class MultiEventHandler implements AccessibilityViewCommand, OnApplyWindowInsetsListener, Observer {
	/**
	 * Selects the branch in every switch below; constructors set it and no method in this class
	 * writes it afterwards.
	 */
	public int kind;
	/**
	 * Kind-specific object cast on use: a FloatBuffer for 15, FileUpload for 13, FirmwareUpdate
	 * for 14, WorkerFragment for 12, NtripPanel for 16, SurveyInPanel for the default status
	 * binding, AppBarLayout for insets, a String for 19.
	 */
	public Object target;
	public MultiEventHandler(int kind) {
		this.kind = kind;
		switch (kind) {
		case 11: {
		} break;
		case 15: {
			// 24 vertices of 3 floats make 72 floats, and at 4 bytes each that is the 288 bytes
			// that 12 * 3 * 8 gives.
			ByteBuffer bb = ByteBuffer.allocateDirect(12 * 3 * 8);
			bb.order(ByteOrder.nativeOrder());
			FloatBuffer fb = bb.asFloatBuffer();
			this.target = fb;
			// Six faces of four vertices each; the front at z 0.5 spans y ±0.1 and the back at z
			// -0.5 spans ±0.2, so the box tapers. put leaves the position at 72, so it is rewound
			// to 0 just after for readers.
			fb.put(new float[]{
					// Front face.
					-0.5f, -0.1f, 0.5f,
					0.5f, -0.1f, 0.5f,
					-0.5f, 0.1f, 0.5f,
					0.5f, 0.1f, 0.5f,
					// Back face.
					-0.5f, -0.2f, -0.5f,
					0.5f, -0.2f, -0.5f,
					-0.5f, 0.2f, -0.5f,
					0.5f, 0.2f, -0.5f,
					// Side face (left).
					-0.5f, -0.1f, 0.5f,
					-0.5f, -0.2f, -0.5f,
					-0.5f, 0.1f, 0.5f,
					-0.5f, 0.2f, -0.5f,
					// Side face (right).
					0.5f, -0.1f, 0.5f,
					0.5f, -0.2f, -0.5f,
					0.5f, 0.1f, 0.5f,
					0.5f, 0.2f, -0.5f,
					// Up face.
					-0.5f, 0.1f, 0.5f,
					0.5f, 0.1f, 0.5f,
					-0.5f, 0.2f, -0.5f,
					0.5f, 0.2f, -0.5f,
					// Down face.
					-0.5f, -0.1f, 0.5f,
					0.5f, -0.1f, 0.5f,
					-0.5f, -0.2f, -0.5f,
					0.5f, -0.2f, -0.5f,
			});
			((Buffer) fb).position(0);
		} break;
		// Any kind other than 11 and 15 gets a new NetworkAddress here; the two-argument
		// constructor skips all of this setup.
		default: {
			this.target = new NetworkAddress("192.168.3.8", 8611);
		} break;
		}
	}
	@Override
	public final boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
		// Only a view the behavior lets it dismiss is moved; returning false reports the action as
		// not handled.
		if (((SwipeDismissBehavior) target).canSwipeDismissView(view)) {
			final boolean isRtl = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
			// With start-to-end, which is 0 in the library, hideToLeft holds only in right-to-left
			// layouts: a left-to-right view moves right by its own width, a right-to-left one
			// moves left.
			final int originalDirection = SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END;
			final boolean hideToLeft = (originalDirection == 0 && isRtl)
					|| (originalDirection == 1 && !isRtl);
			view.setTranslationX(hideToLeft ? -view.getWidth() :
					view.getWidth());
			// The full-width shift plus zero alpha hides the view at once, with no animation,
			// before the listener is told.
			view.setAlpha(0f);
			SwipeDismissBehavior.OnDismissListener listener = ((SwipeDismissBehavior) target).getListener();
			if (listener != null) {
				listener.onDismiss(view);
			}
			return true;
		}
		return false;
	}
	public final boolean selectItem(int index) {
		// osmdroid's long-press step of the marker overlay. Its gesture listener is protected in
		// the library, and the OSM map controller takes the overlay's long presses itself, so
		// nothing here can or needs to forward the item.
		return false;
	}
	/**
	 * Kind 13 expects a FileUpload target and reports progress in hundredths of a percent:
	 * 4567 sets the bar to 45 and shows "45.67%". Every other kind, 14 included, expects a
	 * FirmwareUpdate and takes whole percents.
	 */
	public final void handleResult(TransferProgress item) {
		switch (kind) {
		case 13: {
			FileUpload uploader = (FileUpload) this.target;
			// Once reset stops the upload, late results are ignored.
			if (uploader.running) {
				final int progress = item.code;
				String msg = item.message;
				// -1 and 211 both end the upload through reset; -1 shows a fixed text, 211 shows
				// the message carried with the result.
				if (progress == -1) {
					Toast.makeText(uploader.progressBar.getContext(), "File upload to receiver success", Toast.LENGTH_LONG).show();
					uploader.reset();
				} else if (progress == 211) {
					Toast.makeText(uploader.progressBar.getContext(), msg, Toast.LENGTH_LONG).show();
					uploader.reset();
				} else {
					uploader.progressBar.setProgress(progress / 100);
					uploader.statusView.setText(String.format("%.2f%%", progress / 100.0));
				}
			}
		} break;
		default: {
			FirmwareUpdate command = (FirmwareUpdate) this.target;
			// While active is false, every result is dropped.
			if (command.active == false) return;
			final int progress = item.code;
			String msg = item.message;
			// 200 and 201 change nothing on screen, 202 and -2 end the update through cancel, and
			// any other code is a whole percent, so 37 shows as (37%).
			if (progress == 201 || progress == 200) {
			} else if (progress == 202) {
				Toast.makeText(command.progressBar.getContext(), "Extension module firmware updated!", Toast.LENGTH_LONG).show();
				command.cancel();
			} else if (progress == -2) {
				Toast.makeText(command.progressBar.getContext(), msg, Toast.LENGTH_LONG).show();
				command.cancel();
			} else {
				command.progressBar.setProgress(progress);
				command.statusView.setText(String.format("(%d%%)", progress));
			}
		} break;
		}
	}
	@Override
	public final void onChanged(Object args) {
		switch (kind) {
		case 12: {
			FileGroupList groups = (FileGroupList) args;
			BaseBundle bundle = groups.extras;
			// Both codes come from the list's extras; a missing key reads as 0, which for the
			// second code selects the listing branch.
			int cmd = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE1", 0);
			int cmdext = bundle.getInt("jp.garmerix.KEY_EXTRA_CODE2", 0);
			if (cmd == 206) {
				if (cmdext == 0) {
					WorkerFragment fragment = (WorkerFragment) this.target;
					// Any pending timer is stopped before the batch is applied; a failure to
					// cancel is ignored.
					if (fragment.timer != null) {
						try {
							fragment.timer.cancel();
							fragment.timer = null;
						} catch (Exception e) {
						}
					}
					fragment = (WorkerFragment) this.target;
					// lastCount records how many groups were already handled, so only groups from
					// there up to the current size are processed; it is advanced before the loop,
					// so a group that throws is not revisited.
					int index = fragment.lastCount;
					int count;
					try {
						index = fragment.lastCount;
						count = groups.size();
						fragment.lastCount = count;
					} catch (Exception e) {
						return;
					}
					ArrayList<FileEntry> entries = fragment.entries;
					try {
						// Starting from group 0 means a fresh listing, so old entries are dropped.
						if (index == 0) entries.clear();
						// Only paths containing ubx, or nmea when protocol is 1, are listed,
						// matched as a substring anywhere in the path.
						String extension = "ubx";
						if (fragment.protocol == 1) extension = "nmea";
						while (index < count) {
							FileGroup group = groups.get(index);
							for (int i = 0, cnt = group.files.size(); i < cnt; ++i) {
								ArrayList<FileInfo> list = group.files;
								if (i < list.size()) {
									if ((list.get(i).path().indexOf(extension)) != -1) {
										FileEntry entry = new FileEntry();
										entry.file = new File(list.get(i).path());
										entry.size = list.get(i).length;
										// indexOf compares through FileEntry.equals, so an entry
										// equal to one already shown is not added twice.
										if (entries.indexOf(entry) == -1) {
											entries.add(entry);
										}
									}
								}
							}
							// Sorting, notifying and refreshing run after each group, so the list
							// updates as every group lands.
							Collections.sort(entries, new FileEntryComparator(0, fragment));
							fragment.adapter.notifyDataSetChanged();
							fragment.refresh();
							// A group holding fewer than 10 files triggers fetchMore on the
							// fragment.
							if (group.files.size() < 10) {
								fragment.fetchMore();
							}
							index ++;
						}
					} catch (Exception e) {
					}
					return;
				}
				// Deletion reports: each reported path is compared by equality with the shown
				// entries' file names, and every match is removed.
				if (cmdext == 2) {
					WorkerFragment fragment = (WorkerFragment) this.target;
					int index = fragment.lastCount;
					int count;
					try {
						index = fragment.lastCount;
						count = groups.size();
						fragment.lastCount = count;
					} catch (Exception e) {
						return;
					}
					try {
						while (index < count) {
							FileGroup group = groups.get(index);
							int deleteNum = 0;
							for (int i = 0; i < group.files.size(); ++i) {
								String name = group.files.get(i).path();
								// Walking backwards keeps removals from shifting indexes not yet
								// visited.
								for (int j = fragment.entries.size() - 1; j >= 0; j--) {
									if (fragment.entries.get(j).file.getName().equals(name)) {
										fragment.entries.remove(j);
										fragment.adapter.notifyDataSetChanged();
										deleteNum++;
									}
								}
							}
							// The toast and refresh happen once per group with at least one
							// removal; deleteNum fills the format string, e.g. 3.
							if (deleteNum > 0) {
								Toast.makeText(fragment.activity, String.format(fragment.getString(R.string.deleted_message), deleteNum), Toast.LENGTH_LONG).show();
								fragment.refresh();
							}
							index++;
						}
					} catch (Exception e) {
					}
					return;
				}
				// Unlike the branches above, nothing here is wrapped in try.
				if (cmdext == 4) {
					// delete all files
					WorkerFragment fragment = (WorkerFragment) this.target;
					int index = fragment.lastCount;
					int count = groups.size();
					fragment.lastCount = count;
					while (index < count) {
						FileGroup group = groups.get(index);
						int deleteNum = group.count;
						String extension = "ubx";
						if (fragment.protocol == 1) extension = "nmea";
						// A group whose first path equals the bare extension, with a positive
						// count, clears every shown entry and reports count as the number deleted;
						// a group for the other protocol's extension changes nothing.
						if (group.files.get(0).path().equals(extension) && deleteNum > 0) {
							Toast.makeText(fragment.activity, String.format(fragment.getString(R.string.deleted_message), deleteNum), Toast.LENGTH_LONG).show();
							fragment.entries.clear();
							fragment.adapter.notifyDataSetChanged();
							fragment.refresh();
						}
						index++;
					}
					return;
				}
				if (cmdext == 1 || cmdext == 8) {
					WorkerFragment fragment = (WorkerFragment) this.target;
					// Progress is ignored unless the activity's shownTab equals protocol - 1.
					if ((fragment.activity).shownTab != (fragment.protocol - 1)) {
						return;
					}
					// The dialog is built lazily on the first progress report, titled with the
					// Name extra, and the screen is kept on until a finishing report clears the
					// flag.
					if (fragment.dialog == null) {
						final String name = bundle.getString("Name");
						try {
							View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.progress_dialog_horiz, null, false);
							AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), 0);
							builder.setTitle("Downloading file " + name + "\n Please wait...");
							builder.setView(view).setCancelable(false);
							fragment.progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
							fragment.statusText = (TextView) view.findViewById(R.id.txtStatus);
							fragment.statusText.setVisibility(View.VISIBLE);
							fragment.dialog = builder.create();
							fragment.dialog.show();
						} catch (Exception e) {
						}
						((WorkerFragment) this.target).getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					// A null bar means building the dialog failed, so the report is dropped.
					if ((fragment.progressBar) == null) {
						return;
					}
					int total = bundle.getInt("Total", 0);
					int current = bundle.getInt("Current", 0);
					// Example: Total 2048000 and Current 1024000 show 1000KB/2000KB (50.0%); the
					// bar takes raw byte counts as max and progress.
					fragment.statusText.setText(String.format("%dKB/%dKB (%.1f%%)", current / 1024, total / 1024, current * 100.0 / total));

					fragment.progressBar.setMax(total);
					fragment.progressBar.setProgress(current);
					// Equal values end the download: a positive total passes one fixed message to
					// finishDownload, while equal non-positive values, as when both keys are
					// missing, pass the other message ending in Unknown error. Anything else
					// returns and leaves the screen-on flag set.
					if (total > 0 && total == current) {
						fragment.dialog.dismiss();
						fragment.dialog = null;
						fragment.progressBar = null;
						WorkerFragment.finishDownload(fragment, "正常にダウンロードが完了しました");
					} else if (total == current) {
						fragment.dialog.dismiss();
						fragment.dialog = null;
						fragment.progressBar = null;
						WorkerFragment.finishDownload(fragment, "ダウンロードでエラーが発生しました。\n Unknown error");
					} else {
						return;
					}
				} else {
					return;
				}
			} else if (cmd == 207) {
				// An error without an open dialog is ignored; with ErrorMsg the dialog closes and
				// that text follows a fixed prefix. With a dialog open, control then reaches the
				// flag clearing after the chain even when ErrorMsg is absent.
				WorkerFragment fragment = (WorkerFragment) this.target;
				if (fragment.dialog == null) return;
				if (bundle.containsKey("ErrorMsg")) {
					String name = bundle.getString("ErrorMsg");
					fragment.dialog.dismiss();
					fragment.dialog = null;
					fragment.progressBar = null;
					WorkerFragment.finishDownload(fragment, "ダウンロードでエラーが発生しました。\n" + name);
				}
			} else {
				return;
			}
			((WorkerFragment) this.target).getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} break;
		// Kind 16 and any kind without its own case bind a ClientBase, while 13 and 14 forward
		// progress.
		case 16: {
			this.bindItem((ClientBase) args);
		} break;
		case 14: {
			handleResult((TransferProgress) args);
		} break;
		case 13: {
			handleResult((TransferProgress) args);
		} break;
		default: {
			this.bindItem((ClientBase) args);
		} break;
		}
	}
	public final void bindItem(ClientBase item) {
		switch (kind) {
		case 16: {
			NtripState ntrip = (NtripState) item;
			// Exceptions while drawing are swallowed, and a DeferredAction of kind 25 wrapping
			// this handler is posted to ntripLayout after every call, drawn or not.
			try {
				// Only an NtripState with modeBits above 0 on a panel that is not stopping is
				// drawn; otherwise just the status text is blanked.
				if (ntrip.modeBits > 0 && ((NtripPanel) this.target).stopping == false) {
					int connType = ntrip.connectionType;
					// Type 64 hides the address, host, mount and control views; any type of 64 or
					// above blanks the local address, status and mount texts; the error row shows
					// only for types other than 64 and 8 with a non-empty pendingNote.
					boolean bt = (connType == 64);
					boolean wifi = (connType == 8);
					((NtripPanel) this.target).localAddressLayout.setVisibility(bt ? View.GONE : View.VISIBLE);
					((NtripPanel) this.target).hostLayout.setVisibility(bt ? View.GONE : View.VISIBLE);
					((NtripPanel) this.target).mountPointLayout.setVisibility(bt ? View.GONE : View.VISIBLE);
					((NtripPanel) this.target).errorLayout.setVisibility(!bt && !wifi && !ntrip.pendingNote.equals("") ? View.VISIBLE : View.GONE);
					((NtripPanel) this.target).progressBar.setVisibility(View.GONE);
					((NtripPanel) this.target).controlButton.setVisibility(View.VISIBLE);
					((NtripPanel) this.target).errorText.setText(ntrip.pendingNote);
					((NtripPanel) this.target).localAddrText.setText(connType >= 64 ? "" : ntrip.localAddress);
					((NtripPanel) this.target).ntripSwitch.setVisibility(View.VISIBLE);
					((NtripPanel) this.target).ntripLayout.setVisibility(((NtripPanel) this.target).ntripSwitch.isChecked() ? View.VISIBLE : View.GONE);
					// The SSID row shows only when the status text is non-empty, state is not 5,
					// and it is not a type-8 text containing SSID.
					if ((connType >= 64 ? "" : ntrip.statusText).equals("") || ntrip.state == 5) {
						((NtripPanel) this.target).wifiSsidLayout.setVisibility(View.GONE);
					} else if (wifi && (connType >= 64 ? "" : ntrip.statusText).indexOf("SSID") >= 0) {
						((NtripPanel) this.target).wifiSsidLayout.setVisibility(View.GONE);
					} else {
						((NtripPanel) this.target).wifiSsidLayout.setVisibility(View.VISIBLE);
						if ((connType >= 64 ? "" : ntrip.statusText) != null) {
							((NtripPanel) this.target).wifiSsidText.setText(connType >= 64 ? "" : ntrip.statusText);
						} else {
							((NtripPanel) this.target).wifiSsidText.setText("");
						}
					}
					((NtripPanel) this.target).typeText.setText(ntrip.getModeText());
					((NtripPanel) this.target).hostText.setText(ntrip.getCasterEndpoint());
					((NtripPanel) this.target).mountPointText.setText(connType >= 64 ? "" : ntrip.mountPoint);
					((NtripPanel) this.target).stateText.setText(ntrip.getStateText());
					((NtripPanel) this.target).statusText.setText(ntrip.getStateText());
					((NtripPanel) this.target).msgRateText.setText(ntrip.state == 5 ? ntrip.getMessageSummary() : "");
					// Pause is the default icon; only states 0 and 6 switch it to play.
					int icon = android.R.drawable.ic_media_pause;
					((NtripPanel) this.target).controlButton.setVisibility(bt ? View.GONE : View.VISIBLE);
					// When true, the timed dialog stays open.
					boolean keepProgress = true;
					// keepProgress stays true only for states 0, 6 and 8; any other state, unknown
					// ones included, closes an open TimedDialog.
					switch (ntrip.state) {
					case 0:
					case 6: {
						icon = android.R.drawable.ic_media_play;
						((NtripPanel) this.target).stateText.setTextColor(Color.RED);
					} break;
					case 1: {
						((NtripPanel) this.target).stateText.setTextColor(Color.YELLOW);
						keepProgress = false;
					} break;
					case 2:
					case 10: {
						((NtripPanel) this.target).stateText.setTextColor(Color.GREEN);
						keepProgress = false;
					} break;
					case 3:
					case 7: {
						((NtripPanel) this.target).stateText.setTextColor(Color.GREEN);
						keepProgress = false;
					} break;
					case 5: {
						// Example: 4500 ms since lastActivity colours the text yellow; over 10000
						// ms on type 64 also resets state to 0, though this call still colours by
						// the state-5 rule.
						long elapsed = System.currentTimeMillis() - ntrip.lastActivity;
						if (elapsed > 10000 && ntrip.connectionType == 64) {
							ntrip.state = 0;
						}
						((NtripPanel) this.target).stateText.setTextColor(elapsed >= 3000 ? Color.YELLOW : Color.GREEN);
						keepProgress = false;
					} break;
					case 8: {
						((NtripPanel) this.target).stateText.setTextColor(Color.YELLOW);
					} break;
					case 9: {
						((NtripPanel) this.target).stateText.setTextColor(Color.YELLOW);
						keepProgress = false;
					} break;
					default: {
						keepProgress = false;
					} break;
					}
					if (!keepProgress && TimedDialog.instance != null) {
						TimedDialog.instance.dismiss();
						TimedDialog.instance = null;
					}
					((NtripPanel) this.target).statusText.setTextColor(((NtripPanel) this.target).stateText.getTextColors());
					// The image is replaced only when the icon changes, with the tag mirroring
					// iconRes.
					if (icon != ((NtripPanel) this.target).iconRes) {
						((NtripPanel) this.target).iconRes = icon;
						((NtripPanel) this.target).controlButton.setImageResource(((NtripPanel) this.target).iconRes);
						((NtripPanel) this.target).controlButton.setTag(((NtripPanel) this.target).iconRes);
					}
				} else {
					((NtripPanel) this.target).statusText.setText("");
				}
			} catch (Exception e) {
			}
			((NtripPanel) this.target).ntripLayout.post(new DeferredAction(25, this));
		} break;
		default: {
			// value is in hundredths, so 1234 shows 12.3; state 1 shows the panel with the
			// in-progress text.
			ReceiverStatus status = (ReceiverStatus) item;
			((SurveyInPanel) this.target).layout.setVisibility(status.state == 1 ? View.VISIBLE : View.GONE);
			((SurveyInPanel) this.target).statusText.setText(status.state == 1 ? "in-progress" : "deactive");
			((SurveyInPanel) this.target).timeText.setText(Integer.toString(status.count));
			((SurveyInPanel) this.target).accuracyText.setText(String.format("%.1f", status.value / 100.0));
			SurveyInPanel panel = (SurveyInPanel) this.target;
			// The active flag makes the map enabling and the 2000 ms delayed task run once, on
			// the first active report.
			if (panel.active == false && status.active == 1) {
				panel.active = true;
				// active is set before the host check, so without a host setReceiverMode and the
				// delayed task are skipped for good rather than retried.
				if (panel.host != null) {
					MainActivity activity = (MainActivity) panel.host;
					activity.setReceiverMode(true);
					Runnable task = new DelayedTask(activity, 2);
					activity.mainHandler.postDelayed(task, 2000);
				}
			}
		} break;
		}
	}
	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View v,
														WindowInsetsCompat insets) {
		AppBarLayout appBarLayout = (AppBarLayout) this.target;
		// getClass throws NullPointerException when no bar was supplied, failing before any use.
		appBarLayout.getClass();
		final WindowInsetsCompat onWindowInsets =
				ViewCompat.isLaidOut(appBarLayout) ? insets : null;
		// The bar keeps its last insets privately, so a laid-out bar is refreshed on every call.
		if (onWindowInsets != null) {
			// Drawing is enabled only when the bar has a status-bar foreground and a top inset to
			// paint it into; the insets are returned unconsumed, so other listeners still see
			// them.
			appBarLayout.setWillNotDraw(!(appBarLayout.getStatusBarForeground() != null && onWindowInsets.getSystemWindowInsetTop() > 0));
			appBarLayout.requestLayout();
		}
		return insets;
	}
	/**
	 * Sets only the two fields, skipping the one-argument form's allocations.
	 */
	public MultiEventHandler(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}
	@Override
	public String toString() {
		switch (kind) {
		case 19: {
			// Needs a String target; e.g. abc gives <abc>.
			return "<" + (String) this.target + ">";
		} default: {
			return super.toString();
		}
		}
	}
	public MultiEventHandler(SwipeDismissBehavior behavior) {
		// This form leaves target null.
		this.kind = 7;
		// getClass throws NullPointerException on a null behavior before any setter runs.
		behavior.getClass();
		// The clamps keep each value within 0..1; 0.1 and 0.6 already are, so fading begins at 0.1
		// and completes at 0.6 of the swipe range.
		behavior.setStartAlphaSwipeDistance(Math.min(Math.max(0f, 0.1f), 1f));
		behavior.setEndAlphaSwipeDistance(Math.min(Math.max(0f, 0.6f), 1f));
		behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
	}
	public MultiEventHandler(MaterialButtonToggleGroup group) {
		// Delegates with kind 2 and the group as target, so no per-kind setup runs.
		this(2, group);
	}
}
