/*
 * Manages the list of addresses that get push emails and a "selected flights only" flag for the
 * current User. Every change sends an HttpAccessTask to the server, and only on the reply "ok" is
 * the User singleton changed and the screen rebuilt through ViewHolder.updateViews. The latest
 * request is kept in task, which ViewHolder.updateProgress checks after fixed delays to show or
 * hide the spinner. Views are looked up once in onCreateView and then reconciled against the User
 * each time they are updated.
 */
package com.selretec.travelloadv3.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PushEmailFragment extends Fragment {

	private ViewHolder viewHolder = new ViewHolder();
	/**
	 * Only the most recently started request is kept; starting another replaces it, so the spinner
	 * tracks only the last one.
	 */
	private AsyncTask<?, ?, ?> task;

	public static PushEmailFragment newInstance() {
		return new PushEmailFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_push_email,
				container, false);
		// Listeners are attached before updateViews fills in the values from User.
		viewHolder.findViews(view);
		viewHolder.initViews();
		viewHolder.updateViews();
		return view;
	}

	class ViewHolder {
		private ScrollView scrollView;
		private ViewGroup root;
		private View pushEmailAdd;
		private TextView pushEmailSelectedSub;
		private CheckBox pushEmailSelectedCheck;
		private ProgressBar progress;

		private void findViews(View view) {
			scrollView = (ScrollView) view.findViewById(R.id.mailListScrollView);
			root = (ViewGroup) view.findViewById(R.id.root);
			pushEmailAdd = view.findViewById(R.id.push_email_add);
			pushEmailSelectedSub = (TextView) view
					.findViewById(R.id.push_email_selected_sub);
			pushEmailSelectedCheck = (CheckBox) view
					.findViewById(R.id.push_email_selected_check);
			progress = (ProgressBar) view.findViewById(com.google.android.gms.R.id.progressBar);
		}

		private void initViews() {
			pushEmailAdd.setOnClickListener(new OnEmailAddClickListener());
			pushEmailSelectedCheck.setOnClickListener(new OnSelectedFlightsOnlyChangeListener());
			progress.setVisibility(ProgressBar.GONE);
		}

		private void updateViews() {
			// Also called from request callbacks that can arrive after the fragment has been
			// detached, so nothing runs without a host.
			if (isAdded()) {
				User user = User.getInstance();
				
				// The rows are reconciled by their tags. Each row tagged with an address that is
				// still stored is kept and removed from the list; rows with an address that is no
				// longer stored are removed, and the addresses left over are inflated as new rows.
				// For example, stored [a,b] and rows [b,c] give: c removed, b kept, a added. The
				// loop runs backwards so removeViewAt does not shift children not yet visited.
				List<String> remainingEmails = new ArrayList<String>(Arrays.asList(user.getPushEmailAdresses()));
				for (int i = root.getChildCount() - 1; i >= 0; i--) {
					Object tag = root.getChildAt(i).getTag();
					// Children without a String tag are the fixed parts of the layout and are
					// never removed.
					if (tag!=null && (tag instanceof String)) {
						if(remainingEmails.contains(tag)){
							remainingEmails.remove(tag);
						} else {
							root.removeViewAt(i);
						}
					}
				}
				
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				for (String email : remainingEmails) {
					View view = inflater.inflate(R.layout.item_push_email,
							null);
					((TextView) view
							.findViewById(R.id.push_email_address))
							.setText(email);
					view.setOnClickListener(new OnEmailAddressClickListener(email));
					view.setTag(email);
					// Inserted at index 2, after the first two children, so every newly added row
					// lands above the ones added before it.
					root.addView(view, 2);
				}

				pushEmailSelectedSub
						.setVisibility(user
								.isPushEmailSelectedFlightsOnly() ? View.VISIBLE
								: View.GONE);
				pushEmailSelectedCheck
						.setChecked(user
								.isPushEmailSelectedFlightsOnly());
				// The flag can be changed only when at least one address exists.
				pushEmailSelectedCheck
						.setEnabled(user.getPushEmailAdresses().length != 0);
				
				// Virtual users can neither add addresses nor change the flag; existing rows still
				// respond to clicks.
				if (user.isVirtualUser()) {
					pushEmailAdd.setEnabled(false);
					pushEmailSelectedCheck.setEnabled(false);
				}
				
				updateProgress();
			}
		}

		/**
		 * Two delayed checks: at 400 ms the spinner is hidden if no request is running, and at
		 * 1000 ms it is shown if one still is. A request that ends within 1 s never shows it, and
		 * one that ends at 1.5 s shows it for about 0.5 s until a later call hides it.
		 */
		void updateProgress(){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(task==null || task.getStatus()==AsyncTask.Status.FINISHED){
						progress.setVisibility(ProgressBar.GONE);
					}
				}
			}, 400);
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(task!=null && task.getStatus()!=AsyncTask.Status.FINISHED){
						progress.setVisibility(ProgressBar.VISIBLE);
					}
				}
			}, 1000);
		}
	}

	private final class OnSelectedFlightsOnlyChangeListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			User user = User.getInstance();
			// The new value is the stored flag inverted, not the checkbox state, which the click
			// has already flipped on screen.
			final boolean selectedFlightsOnly = !user
					.isPushEmailSelectedFlightsOnly();
			task = new HttpUtils.HttpAccessTask(
					URLUtils.getPushEmailSetSelectedFlightsOnlyUrl(selectedFlightsOnly)) {

						@Override
						protected void onPostExecute(Exception e,
								String responseBody) {
							// Restores the checkbox from the stored value and refreshes the spinner.
							viewHolder.updateViews();
							// Only when the exception is not handled by ErrorUtils is the reply
							// body looked at.
							if (!ErrorUtils.handleExceptions(PushEmailFragment.this, e)) {
								// The flag is stored locally only after the server accepted it,
								// and the views are refreshed a second time to show it.
								if ("ok".equals(responseBody)) {
									User.getInstance()
											.setPushEmailSelectedFlightsOnly(
													selectedFlightsOnly);
									viewHolder.updateViews();
									TLApplication.track("Push_Email_Selected_Flights_Only");
								} else if (responseBody != null && getActivity() != null) {
									Toast.makeText(getActivity(),
											R.string.server_err,
											Toast.LENGTH_LONG).show();
								}
							}
						}

					}.execute();
			// Called after execute so that task already refers to the new request when the delayed
			// checks run.
			viewHolder.updateProgress();
		}
	}

	private final class OnEmailAddClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(getText(R.string.add_mail));
			alert.setMessage(getText(R.string.add_mail_disc));

			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			alert.setView(input);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							viewHolder.scrollView.smoothScrollTo(0, 0);
							// Only trimmed; whether the address is acceptable is decided by the
							// server, which replies "err" for a rejected one.
							final String email = input.getText().toString().trim();
							task = new HttpUtils.HttpAccessTask(
									URLUtils.getPushEmailAddAdressUrl(email)) {

										@Override
										protected void onPostExecute(
												Exception e, String responseBody) {
											// The request has finished by this point, so the 400
											// ms check hides the spinner.
											viewHolder.updateProgress();
											if (!ErrorUtils.handleExceptions(PushEmailFragment.this, e)) {
												if ("ok".equals(responseBody)) {
													User.getInstance()
															.addPushEmailAddress(
																	email);
													viewHolder.updateViews();
													TLApplication.track("Push_Email_Add_User");
												} else if ("err"
														.equals(responseBody) && getActivity() != null) {
													Toast.makeText(
															getActivity(),
															R.string.push_email_add_err,
															Toast.LENGTH_LONG)
															.show();
												} else if (responseBody != null && getActivity() != null) {
													Toast.makeText(
															getActivity(),
															R.string.server_err,
															Toast.LENGTH_LONG)
															.show();
												}
											}
										}

									}.execute();
							viewHolder.updateProgress();
						}

					});

			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});

			alert.show();
		}
	}
	
	private final class OnEmailAddressClickListener implements View.OnClickListener {
		
		private String email;

		public OnEmailAddressClickListener(String email) {
			this.email = email;
		}

		@Override
		public void onClick(View v) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setMessage(getText(R.string.push_email_rec_del));
			alert.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							// The address bound to this row is sent for removal; on "ok" it is
							// dropped from User, and updateViews removes the row by its tag.
							task = new HttpUtils.HttpAccessTask(
									URLUtils.getPushEmailRemoveAdressUrl(email)) {

										@Override
										protected void onPostExecute(
												Exception e, String responseBody) {
											viewHolder.updateProgress();
											if (!ErrorUtils.handleExceptions(PushEmailFragment.this, e)) {
												if ("ok".equals(responseBody)) {
													User.getInstance()
															.removePushEmailAdress(
																	email);
													viewHolder.updateViews();
												} else if (responseBody != null && getActivity() != null) {
													Toast.makeText(
															getActivity(),
															R.string.server_err,
															Toast.LENGTH_LONG)
															.show();
												}
											}
										}

									}.execute();
							viewHolder.updateProgress();
						}

					});

			alert.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});

			alert.show();
		}
	}
}
