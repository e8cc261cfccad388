/*
 * Shows the settings screen for push notifications and trip reminders. A master switch mirrors
 * PushManager.isPushEnabled(). Turning it on opens a dialog whose checkboxes build a set of push
 * flags; on OK with at least one flag, it registers with GCM through a GcmCallback. Turning it off
 * unregisters instead. The callbacks save or clear the flags through PushManager, then resync the
 * switch on the UI thread and dismiss the progress dialog kept in a field. Each reminder row opens
 * a ReminderFragment for its type and refreshes its on/off count when that dialog is dismissed.
 */
package com.selretec.travelloadv3.preference;

import static com.selretec.travelloadv3.preference.PushManager.PushFlag.PUSH_ARRIVAL;
import static com.selretec.travelloadv3.preference.PushManager.PushFlag.PUSH_DEPARTURE;
import static com.selretec.travelloadv3.preference.PushManager.PushFlag.PUSH_GATE;
import static com.selretec.travelloadv3.preference.PushManager.PushFlag.PUSH_TIME;
import static com.selretec.travelloadv3.preference.PushManager.PushFlag.PUSH_TRIP_CHANGE;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import com.selretec.travelload.GCMIntentService;
import com.selretec.travelload.GCMIntentService.GCMCallback;
import com.selretec.travelload.NotificationService;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.preference.PushManager.PushFlag;
import com.selretec.travelloadv3.preference.PushManager.ReminderType;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.views.TLProgressDialog;

import java.util.EnumSet;

public class PushFragment extends Fragment implements OnClickListener{
	private static final String TAG = "travelloadV3.PushFragment";
	
	/**
	 * Flags chosen in the latest push dialog. This field is replaced by an empty set each time
	 * showPushDialog runs, and the GcmCallback built from it shares that same set. It stays null
	 * until the dialog has been shown once.
	 */
	private EnumSet<PushFlag> pushFlagsInDialog;
	/**
	 * Progress dialog shown while a register or unregister call is pending; GcmCallback dismisses
	 * it when the result arrives.
	 */
	private AlertDialog progressDialog;
	
	public static PushFragment newInstance() {
		PushFragment f = new PushFragment();
		return f;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_push, container, false);
		
		v.findViewById(R.id.reminder_flight).setOnClickListener(this);
		v.findViewById(R.id.reminder_rail).setOnClickListener(this);
		v.findViewById(R.id.reminder_drive).setOnClickListener(this);
		v.findViewById(R.id.push_email).setOnClickListener(this);
				
		return v;
	}
	
	@Override
	public void onResume() {
		// Each time the fragment becomes visible, the switch and the reminder labels are resynced
		// from stored state.
		setPushSwitchChecked(PushManager.isPushEnabled());
		
		refreshReminderViews();
		
		super.onResume();
	}
	
	/**
	 * The listener is detached around setChecked so that changing the switch from code does not
	 * fire it, which would reopen the push dialog or start an unregister. It is then reattached.
	 * Nothing happens while the fragment is not added, because there is no view to update.
	 */
	private void setSwitchChecked(int id, boolean checked, OnCheckedChangeListener listener) {
		if (isAdded()) {
			Switch s = (Switch)getView().findViewById(id);
			s.setOnCheckedChangeListener(null);
			s.setChecked(checked);
			s.setOnCheckedChangeListener(listener);
		}
	}

	private void setPushSwitchChecked(boolean checked) {
		
		// A fresh listener is installed on every call, so each resync also restores the
		// user-facing behaviour of the switch.
		setSwitchChecked(R.id.push_switch, checked, new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the switch does not register on its own. The dialog decides, and its
				// dismiss listener sets the switch from the flags that were chosen.
				if (isChecked) {
					showPushDialog();
				} else {
					progressDialog = TLProgressDialog.show(getActivity());
					
					GCMIntentService.unregister(getActivity(), new GcmCallback(pushFlagsInDialog, getActivity()));
				}
				
				setupPushDesc();
			}
		});
		// The description is refreshed both on user changes and on changes made from code.
		setupPushDesc();
	}

	/**
	 * Each label shows how many reminder offsets are stored for that type.
	 */
	private void refreshReminderViews() {
		setOnOff(R.id.reminder_flight_on, PushManager.getReminderEnabledCount(ReminderType.FLIGHT));
		setOnOff(R.id.reminder_rail_on, PushManager.getReminderEnabledCount(ReminderType.RAIL));
		setOnOff(R.id.reminder_drive_on, PushManager.getReminderEnabledCount(ReminderType.DRIVE));
	}
	
	@Override
	public void onPause() {
		// The notification service is started on every pause. startService returns null when the
		// service cannot be found, which is logged with a new Throwable to capture a stack trace.
		// Any exception is caught so that super.onPause() still runs.
		try {
			Intent notificationService = new Intent(getActivity(), NotificationService.class);
			ComponentName service = TLApplication.getAppContext().startService(notificationService);
			if (service == null) {
				Log.e(TAG, "Error while starting notification service", new Throwable());
			}
		} catch (Exception e) {
			Log.e(TAG, "Starting notification service", e);
		}
		super.onPause();
	}
	
	/*
	 * View.OnClickListener
	 */
	@Override
	public void onClick(View v) {

		// Virtual users get the login/premium info instead of any row action.
		if (User.getInstance().isVirtualUser()) {
			ErrorUtils.showLoginPremiumInfo(getActivity(), getFragmentManager());
		} else {
			switch (v.getId()) {
				case R.id.reminder_flight: {
					showReminderDialog(ReminderType.FLIGHT);
					break;
				}
				case R.id.reminder_rail: {
					showReminderDialog(ReminderType.RAIL);
					break;
				}
				case R.id.reminder_drive: {
					showReminderDialog(ReminderType.DRIVE);
					break;
				}
				case R.id.push_email: {
					((MainActivity)getActivity()).showPushEmailPreferences();
					break;
				}
			}
		}
	}


	/**
	 * Builds the label from the count. For example, 3 uses push_on_plural formatted with 3, 1 uses
	 * push_on, and 0 or a negative count uses push_off. The view is looked up through the
	 * activity, and a missing view is skipped.
	 */
	private void setOnOff(int id, int count) {
		TextView tv = (TextView)getActivity().findViewById(id);
		if (tv != null) {
			String text;
			if (count > 1) {
				text = String.format(getString(R.string.push_on_plural), count);
			} else if (count == 1) {
				text = String.format(getString(R.string.push_on), count);
			} else {
				text = getString(R.string.push_off);
			}
			tv.setText(text);
		}
	}

	private void showPushDialog() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.dialog_push_service, null);

		TLApplication.track(R.layout.dialog_push_service);
		
		// Each row click toggles that row's checkbox, so the whole row acts as the tap target.
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.push_time_change:
					CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox_time_change);
					cb.setChecked(!cb.isChecked());
					break;

				case R.id.push_gate_change:
					cb = (CheckBox) view.findViewById(R.id.checkBox_gate_change);
					cb.setChecked(!cb.isChecked());
					break;

				case R.id.push_departure:
					cb = (CheckBox) view.findViewById(R.id.checkBox_departure);
					cb.setChecked(!cb.isChecked());
					break;

				case R.id.push_arrival:
					cb = (CheckBox) view.findViewById(R.id.checkBox_arrival);
					cb.setChecked(!cb.isChecked());
					break;
					
				case R.id.push_trip_change:
					cb = (CheckBox) view.findViewById(R.id.checkBox_trip_change);
					cb.setChecked(!cb.isChecked());
					break;

				}
			}
		};

		view.findViewById(R.id.push_time_change).setOnClickListener(onClickListener);
		view.findViewById(R.id.push_gate_change).setOnClickListener(onClickListener);
		view.findViewById(R.id.push_departure).setOnClickListener(onClickListener);
		view.findViewById(R.id.push_arrival).setOnClickListener(onClickListener);
		view.findViewById(R.id.push_trip_change).setOnClickListener(onClickListener);

		// The set is reset here, so a cancelled dialog leaves it empty. The dismiss listener then
		// turns the switch back off.
		pushFlagsInDialog = EnumSet.noneOf(PushFlag.class);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.push_apns);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Non-premium users see the premium info and no flags are added, so the switch
				// returns to off on dismiss.
				if (!User.getInstance().isPremium()) {
					ErrorUtils.showLoginPremiumInfo(getActivity(), getFragmentManager());
				} else {
				
					if (((CheckBox)view.findViewById(R.id.checkBox_time_change)).isChecked()) {
						pushFlagsInDialog.add(PUSH_TIME);
					}
					if (((CheckBox)view.findViewById(R.id.checkBox_gate_change)).isChecked()) {
						pushFlagsInDialog.add(PUSH_GATE);
					}
					if (((CheckBox)view.findViewById(R.id.checkBox_departure)).isChecked()) {
						pushFlagsInDialog.add(PUSH_DEPARTURE);
					}
					if (((CheckBox)view.findViewById(R.id.checkBox_arrival)).isChecked()) {
						pushFlagsInDialog.add(PUSH_ARRIVAL);
					}
					if (((CheckBox)view.findViewById(R.id.checkBox_trip_change)).isChecked()) {
						pushFlagsInDialog.add(PUSH_TRIP_CHANGE);
					}
					
					// With the time and gate boxes checked, the set is {PUSH_TIME, PUSH_GATE}. The
					// switch stays on, and registration sends the encoded mask 1|2 = 3.
					setPushSwitchChecked(!pushFlagsInDialog.isEmpty());
					
					if (!pushFlagsInDialog.isEmpty()) {
						progressDialog = TLProgressDialog.show(getActivity());
						GCMIntentService.register(getActivity(), new GcmCallback(pushFlagsInDialog, getActivity()));
					}
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		
		// This runs after both OK and cancel. OK has already filled the set by then, so the switch
		// ends up on exactly when a registration was started.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				setPushSwitchChecked(!pushFlagsInDialog.isEmpty());
			}
		});
		dialog.show();
	}
	
	/**
	 * Static callback with no fragment reference that only persists the result. On success it
	 * stores the requested flags; on unregister or error it stores an empty mask, which makes
	 * PushManager.isPushEnabled() false.
	 */
	public static class SimpleGcmCallback implements GCMCallback {
		private EnumSet<PushFlag> registerPushCode;

		public SimpleGcmCallback(EnumSet<PushFlag> registerPushCode) {
			this.registerPushCode = registerPushCode;
		}
		
		@Override
		public int getRegisterPushCode() {
			return PushFlag.encode(registerPushCode);
		}
		
		@Override
		public void onRegistered() {
			Log.d(TAG, "onRegistered");
			PushManager.setPushFlags(registerPushCode);
		}
		
		@Override
		public void onUnRegistered() {
			Log.d(TAG, "onUnRegistered");
			PushManager.removePushFlags();
		}
		
		@Override
		public void onError(String errorId) {
			Log.e(TAG, "onError: "+errorId);
			PushManager.removePushFlags();
		}
	}
	
	/**
	 * Adds UI updates to the persisting callback. Each result is posted with runOnUiThread only
	 * while the fragment is still added, because it needs getActivity().
	 */
	private class GcmCallback extends SimpleGcmCallback {
		public GcmCallback(EnumSet<PushFlag> registerPushCode,Context context) {
			super(registerPushCode);
		}

		@Override
		public void onRegistered() {
			super.onRegistered();
			if (isAdded()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setPushSwitchChecked(true);
						
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});

			}
		}

		@Override
		public void onUnRegistered() {
			super.onUnRegistered();
			if (isAdded()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setPushSwitchChecked(false);
						
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});
			}
		}

		@Override
		public void onError(String errorId) {
			super.onError(errorId);
			if (isAdded()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Error when trying to register the push service
						ErrorUtils.showAlert(getFragmentManager(), R.string.push_error);
		
						// After an error the stored flags have already been cleared, so the switch
						// is forced off to match.
						setPushSwitchChecked(false);
						
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});
			}
		}
	}
	
	/**
	 * executePendingTransactions runs the show transaction right away, so getDialog() is non-null
	 * when the listener is attached. Setting this listener replaces the one DialogFragment
	 * installs on its dialog, which is why fragment.dismiss() is called inside it to remove the
	 * fragment.
	 */
	public void showReminderDialog(final ReminderType type) {
		TLApplication.track(type);
		final DialogFragment fragment = ReminderFragment.newInstance(type);
        fragment.show(getFragmentManager(), "dialog");
        getFragmentManager().executePendingTransactions();
        fragment.getDialog().setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.i(TAG, "dismissed");
				fragment.dismiss();
				
				// Labels are refreshed only while the fragment is attached and the activity is not
				// finishing, since both lookups go through getActivity().
				if (isAdded() && !getActivity().isFinishing()) {
					refreshReminderViews();
				}
			}
		});
	}
	
	/**
	 * When the switch is on, the text lists the flags stored in PushManager, not those in the
	 * dialog. Each flag appears on its own "- " line; with the switch off it shows push_off.
	 */
	private void setupPushDesc() {
		if (isAdded()) {
			TextView tv = (TextView)getActivity().findViewById(R.id.push_description);
			Switch s = (Switch) getView().findViewById(R.id.push_switch);
			if (s.isChecked()) {
				String text = String.format(getString(R.string.push_apns_text), PushManager.getPushFlagsAsText());
				tv.setText(text);
			} else {
				tv.setText(R.string.push_off);
			}
		}
	}
	
}
