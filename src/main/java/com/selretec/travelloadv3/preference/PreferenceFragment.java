/*
 * Builds the account and settings screen from the shared User singleton and sends every row click
 * to one onClick, which flips a stored setting, opens a sub-screen through MainActivity, or starts
 * a login or forgot-password dialog. The login dialog checks its input and may ask whether the
 * virtual user's future trips should be merged. It then runs LoginTask, which puts the new
 * credentials on the User, fetches itinerary details and puts the old credentials back if that
 * fails. On success LoginTask calls the host's PreferenceCallback and starts precaching.
 * ForgotPasswordTask turns the server's reply into a message. The host activity is checked for
 * PreferenceCallback in onAttach and is also cast to FragmentCallback and MainActivity.
 */
package com.selretec.travelloadv3.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selretec.travelload.GCMIntentService;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.FragmentCallback;
import com.selretec.travelloadv3.activity.HotelBannerBlacklistFragment;
import com.selretec.travelloadv3.activity.InviteAssistantFragment;
import com.selretec.travelloadv3.activity.ItineraryListFragment;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.Config;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.utils.cache.FileCacheListener;
import com.selretec.travelloadv3.views.TLProgressDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Fragment for the account screen; it is its own click listener, so each clickable row set up in
 * onCreateView is handled by the switch in onClick.
 */
public class PreferenceFragment extends Fragment implements View.OnClickListener {
    
    /**
     * Implemented by the host activity. In this code onLoginFinish is only called after a
     * successful LoginTask, so the argument it receives here is always true.
     */
    public interface PreferenceCallback
    {
        void onLoginFinish(boolean loginSucceed);
    }

    private static final String TAG = "travelloadV3.PreferenceFragment";


    /**
     * No-op callback used whenever no activity is attached, so code that calls the callback never
     * needs an activity to be present.
     */
    private static PreferenceCallback dummyCallback = new PreferenceCallback()
    {

        @Override
        public void onLoginFinish(boolean loginSucceed)
        {

        }
    };


    //Every activity containing this fragment should implement the callback
    private PreferenceCallback callback = dummyCallback;
	
	// UI
	private EditText serverUrl;

    public static PreferenceFragment newInstance()
    {
        PreferenceFragment fragment = new PreferenceFragment();
        return fragment;
    }

    public PreferenceFragment()
    {
    }
	
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Fails at attach time, so a host that lacks the interface is found at once instead of
        // when a login finishes.
        if (!(activity instanceof PreferenceCallback))
        {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        
        callback = (PreferenceCallback)activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Swaps back to the no-op callback, so a LoginTask that finishes after the fragment is
        // detached calls the dummy and not the old activity.
        callback = dummyCallback;
    }

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_preferences, container, false);
        
        User user = User.getInstance();
        // Virtual users have no email or password to show, so those rows and their dividers are
        // hidden; for them the switch row reads as login and both account rows are bold.
        if (user.isVirtualUser())
        {
			view.findViewById(com.selretec.travelload.R.id.mailLinearLayout).setVisibility(View.GONE);
			view.findViewById(com.selretec.travelload.R.id.mailDivider).setVisibility(View.GONE);
			view.findViewById(com.selretec.travelload.R.id.pwdLinearLayout).setVisibility(View.GONE);
			view.findViewById(com.selretec.travelload.R.id.pwdDivider).setVisibility(View.GONE);        
		}
        else
        {
			TextView mail = (TextView)view.findViewById(R.id.profil_mail);
			mail.setText(user.getEmailOrVuid());
	
			TextView pwd = (TextView)view.findViewById(R.id.profil_pwd);
			pwd.setText(user.getPasswordFake());
        }

        TextView change = (TextView)view.findViewById(R.id.profil_account_switch);
        change.setOnClickListener(this);

        if(user.isVirtualUser())
        {
			change.setTypeface(null, Typeface.BOLD);
			change.setText(R.string.profil_login);
        }
        
		TextView register = (TextView)view.findViewById(R.id.profil_account_register);
		register.setOnClickListener(this);
		if(user.isVirtualUser())
		{
			register.setTypeface(null, Typeface.BOLD);
		}
        
        view.findViewById(R.id.profil_export).setOnClickListener(this);
		CheckBox cb_export = (CheckBox)view.findViewById(R.id.checkBox_export);
		// The checkbox only mirrors the stored sync flag; it is flipped by hand in onClick when
		// the whole export row is clicked.
		cb_export.setChecked(user.isSyncCal());
        
		view.findViewById(R.id.premium).setOnClickListener(this);
		final TextView premiumActive = (TextView)view.findViewById(R.id.premium_active);
		if(user.isPremium())
		{
			// The premium end date is formatted in the locale's LONG style and put into the
			// active-status string; non-premium users get the inactive text instead.
			final DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);
			premiumActive.setText(String.format(getString(R.string.iap_status_active), dateFormat.format(user.getPremiumUntilDate())));
		}
		else
		{
			premiumActive.setText(R.string.iap_status_inactive);
		}
        
        view.findViewById(R.id.profil_push).setOnClickListener(this);
		TextView pushOn = (TextView)view.findViewById(R.id.profil_push_on);
        // Shows on if either push or reminders are enabled, as decided by PushManager, otherwise
        // the out label.
        pushOn.setText(PushManager.isPushOrReminderEnabled(getActivity()) ? R.string.on : R.string.out);
        
        view.findViewById(R.id.profil_invite).setOnClickListener(this);
        View hotelBanner = view.findViewById(R.id.profil_hotelbanner);
        hotelBanner.setOnClickListener(this);
        // Demo mode hides the hotel banner row; its click handler stays registered.
        if (User.getInstance().isDemoMode()) hotelBanner.setVisibility(View.GONE);
        
        
        View logContainer = view.findViewById(R.id.log_container);
        // The log row is always hidden here, so its click case in onClick is reached only if
        // something else makes it visible.
        logContainer.setVisibility(View.GONE);
        logContainer.setOnClickListener(this);
        
        
        View liveContainer = view.findViewById(R.id.live_container);
        // The test-server row and the URL field are shown only when Config.TESTSERVER_SWITCH is
        // set. The checkbox means live, so it is checked when Config.TESTSERVER is false.
        if (!Config.TESTSERVER_SWITCH) liveContainer.setVisibility(View.GONE);
        liveContainer.setOnClickListener(this);
        
        CheckBox liveCheckbox = (CheckBox)view.findViewById(R.id.live_checkbox);
        liveCheckbox.setChecked(!Config.TESTSERVER);

        serverUrl = (EditText)view.findViewById(R.id.server_url);
        serverUrl.setText(URLUtils.getMtiProxyUrl());
        // An edited URL is saved as PREF_SERVER only when the field loses focus; text typed
        // without leaving the field is not stored.
        serverUrl.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if(!hasFocus)
                    {
                        User.setPreference(User.PREF_SERVER, serverUrl.getText().toString());
                    }
                }
            });
        if (!Config.TESTSERVER_SWITCH) serverUrl.setVisibility(View.GONE);

        return view;
    }
    
    /**
     * Before starting, tells the host which menu entry (menu_account) belongs to this screen; the
     * host must implement FragmentCallback or the cast throws.
     */
    @Override
    public void onStart()
    {
        ((FragmentCallback)getActivity()).onMasterFragmentStart(R.id.menu_account);
        super.onStart();
    }

    @Override
    public void onClick(View v)
    {
        User user = User.getInstance();
        switch (v.getId())
        {
            case R.id.profil_account_switch:
                showAccountSwitchDialog();
                break;
            case R.id.profil_account_register:
                showAccountRegisterFragment();
                break;
            case R.id.profil_push:
                ((MainActivity)getActivity()).showPushPreferences();
                break;
            case R.id.profil_export:
            	TLApplication.track("Calendar_Export");
            	CheckBox cb = (CheckBox)getView().findViewById(R.id.checkBox_export);
                // The new state is the inverse of the checkbox. It is shown, saved on the User,
                // and then calendar events are either synchronized or removed to match it.
                boolean export = !cb.isChecked();
                cb.setChecked(export);
                user.setSyncCal(export);
                if (export)
                {
                    TLEventManager.synchronize();
                }
                else
                {
                    TLEventManager.remove();
                }
                break;
            // Invite is gated in order: demo mode only shows a toast, a virtual user gets the
            // login/premium info, and only a real account opens the assistant screen under
            // menu_account.
            case R.id.profil_invite:
                if (User.getInstance().isDemoMode()) Toast.makeText(getActivity(), R.string.demo_message, Toast.LENGTH_SHORT).show();
                else if(User.getInstance().isVirtualUser()) ErrorUtils.showLoginPremiumInfo(getActivity(), getFragmentManager());
                else
                {
                    final InviteAssistantFragment fragment = InviteAssistantFragment.newInstance();
                    ((MainActivity)getActivity()).commitFragmentToMaster(R.id.menu_account, fragment, R.string.assistance_title, MainActivity.OptionsMenuState.SHOW_NOTHING, "assistant");
                }
                break;
            case R.id.profil_hotelbanner:
                final HotelBannerBlacklistFragment fragment = HotelBannerBlacklistFragment.newInstance();
                ((MainActivity)getActivity()).commitFragmentToMaster(R.id.menu_account, fragment, R.string.hotelbanner_blacklist, MainActivity.OptionsMenuState.SHOW_NOTHING, "hotelbanner_blacklist");
                break;
            case R.id.log_container:
                Toast.makeText(getActivity(), "Thank you for sending debug logs!", Toast.LENGTH_SHORT).show();
                break;
            case R.id.live_container:
                // Checked means live, so Config.TESTSERVER becomes its inverse. The matching base
                // URL is saved as PREF_SERVER, and the field is then refilled from
                // URLUtils.getMtiProxyUrl so it shows the URL as URLUtils derives it. The local
                // serverUrl string hides the EditText field, hence this.serverUrl.
                CheckBox liveCheckBox = (CheckBox)getView().findViewById(R.id.live_checkbox);
                boolean checked = !liveCheckBox.isChecked();
                liveCheckBox.setChecked(checked);
                Config.TESTSERVER = !checked;
                String serverUrl = Config.TESTSERVER ? "http://test.server.example/mti/" : "https://server.example/mti/";
                User.setPreference(User.PREF_SERVER, serverUrl);
                serverUrl = URLUtils.getMtiProxyUrl();
                this.serverUrl.setText(serverUrl);
                break;
            case R.id.premium:
                ((MainActivity)getActivity()).showPremium();
                break;
        }
    }

    /**
     * Opens the register screen in the master pane under menu_account, with the back-stack tag
     * stack_register_account.
     */
    private void showAccountRegisterFragment()
    {
        final Fragment fragment = RegisterFragment.newInstance();
		((MainActivity)getActivity()).commitFragmentToMaster(R.id.menu_account, fragment, R.string.profil_register, MainActivity.OptionsMenuState.SHOW_NOTHING, "stack_register_account");
    }

    private void showAccountSwitchDialog()
    {
    	// Logs the dialog open, then inflates the login layout and pre-fills the email with the
    	// last registered address.
    	TLApplication.track(R.layout.dialog_login);
    	
        final View loginView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login, null);
        final EditText email = (EditText)loginView.findViewById(R.id.login_email);
        final EditText pwd = (EditText)loginView.findViewById(R.id.login_pwd);
        
        email.setText(User.getLastRegisterEmail());
        
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // The positive button gets an empty listener only so that the button exists. The real
        // handler is set in onShow, because clicks through a DialogInterface listener close the
        // dialog, and the login dialog must stay open when the input is rejected.
        final AlertDialog dialog = alert
            .setTitle(R.string.login_login)
            .setView(loginView)
            .setPositiveButton(R.string.login_login, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Default OnClickListener for positive button replaced below
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            })
            .setNeutralButton(R.string.login_forgot, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Forgot password takes over whatever email has been typed so far.
                    showForgotPasswordDialog(email.getText().toString());
                }

            })
            .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
        	@Override
            public void onShow(DialogInterface di)
        	{
        		// getButton returns the button only once the dialog is shown, which is why the
        		// handler is attached inside onShow.
        		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        		button.setOnClickListener(new View.OnClickListener()
        		{
					@Override
					public void onClick(View v)
					{
						String mailString = email.getText().toString();
		                String pwdString = pwd.getText().toString();
		                
		                // If the email or password is empty, nothing happens and the dialog stays
		                // open. A malformed email shows an alert, also without closing the dialog.
		                if (mailString.length() > 0 && pwdString.length() > 0)
		                {
		                    if(User.validateEmail(mailString))
		                    {
		                    	dialog.dismiss();
		                        
		                    	//--- hide keyboard ---
		                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	                imm.hideSoftInputFromWindow(pwd.getWindowToken(), 0);
		    	                
                                // The merge question comes up only when the current user is
                                // virtual and the future itinerary still has days ahead; in every
                                // other case the login runs without a merge.
                                if(User.getInstance().isVirtualUser() && (!TLItinerary.getFutureItinerary().cal.getDaysFuture(false).isEmpty()))
                                {
                                    showVirtualUserLoginMergeDialog(mailString, pwdString);
                                }
                                else
                                {
                                    new LoginTask(mailString, pwdString, false).execute();
                                }
		                    }
		                    else
		                    {
		                    	ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_mail);
		                    }
		                }
					}
				});
        	}
        });    
        dialog.show();
    }

    //Called if a virtual user which already has bookings logs in with a real user account
    private void showVirtualUserLoginMergeDialog(final String mailString, final String pwdString)
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.login_login)
        .setMessage(R.string.login_merge)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                new LoginTask(mailString, pwdString, true).execute();
            }
        })
        .setNeutralButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                new LoginTask(mailString, pwdString, false).execute();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        })
        .create();        
        dialog.show();
    }

    /**
     * Uses the builder's own button listeners, so the dialog closes on any OK click. The trimmed
     * email must be non-empty and valid before a request is sent; a malformed one only shows an
     * alert.
     */
    protected void showForgotPasswordDialog(String userMail)
    {
        TLApplication.track("Lost_Password");

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.login_mail);
        final EditText email = new EditText(getActivity());
        email.setText(userMail);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        
        alert.setView(email)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String mailString = email.getText().toString().trim();
                    if (mailString.length() > 0)
                    {
                        if(User.validateEmail(mailString))
                        {
                            dialog.dismiss();
                            
                            // Hides the keyboard before the request starts, because the dialog
                            // holding the input has just been dismissed.
                            Utils.hideKeyboard(getActivity(), getView());
                            
                            new ForgotPasswordTask(mailString).execute();
                        }
                        else
                        {
                            ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_mail);
                        }
                    }
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            })
            .create()
            .show();
    }

    /**
     * Runs the login off the UI thread. originalMail, originalPassword and originalVirtualUser
     * save the previous identity so it can be restored. loginSucceed is set in the background and
     * read in onPostExecute.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void>
    {
        private final String email;
        private final String password;
        private User user;
        private String originalMail;
        private String originalPassword;
        private boolean originalVirtualUser;
        private boolean mergeVirtualUser;
        boolean loginSucceed = false;
        private AlertDialog progressDialog;

        public LoginTask(String email, String password, boolean mergeVirtualUser)
        {
            this.email = email;
            this.password = password;
            this.mergeVirtualUser = mergeVirtualUser;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread, so the progress dialog is visible before the background work
            // starts; the User singleton is captured here for the rest of the task.
            progressDialog = TLProgressDialog.show(getActivity());
            user = User.getInstance();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                //PUSH Gerät vom aktuellen Nutzer löschen
                try
                {
                    // Unregisters push from the current account before its identity is replaced.
                    // Any error is swallowed so the login still goes ahead.
                    if(PushManager.isPushEnabled())
                    {
                        GCMIntentService.unregister(getActivity(), new PushFragment.SimpleGcmCallback(null));
                    }
                }
                catch(Exception e) {}
                
                //--- backup original user data ----
                originalMail = user.getEmailOrVuid();
                // The password is saved in its encrypted form and put back later with
                // setEncryptedPassword, which matches the form it was read in.
                originalPassword = user.getEncryptedPasswordUnchecked();
                originalVirtualUser = user.isVirtualUser();

                //--- set new user data ---
                user.setVirtualUser(false);
                user.setEmailOrVuid(email);
                user.setPassword(password);

                String url;
                
                // Only a virtual user who chose to merge gets the merge URL, which carries the old
                // vuid. Everyone else gets the plain details URL.
                if(originalVirtualUser && mergeVirtualUser)
                {
                    url = URLUtils.getDetailsMergeVirtualUser(originalMail);
                }
                else
                {
                    url = URLUtils.getDetails(null, null);
                }
                
                // removeAccountData runs inside onWriteCache, so the old account data is cleared
                // only once fetched content reaches the cache-write step, not when a request fails
                // earlier.
                FileCacheListener<String, TLErrorException> listener = new FileCacheListener<String, TLErrorException>()
                        {
                            @Override
                            public boolean onWriteCache(String content) throws TLErrorException
                            {
                                user.removeAccountData();
                                
                                return true;
                            }
                        };
                
                TLItinerary.getFutureItinerary(url, true, listener);

                // Reached only if the fetch returned without throwing.
                loginSucceed = true;
            }
            catch(Exception e)
            {
                // Server error code "1001" gets the login access-denied alert; every other
                // exception goes to the shared error handling.
                if (e instanceof TLErrorException && "1001".equals(((TLErrorException) e).getCode()))
                {
                    ErrorUtils.showAlert(getFragmentManager(), R.string.login_err_access);
                }
                else
                {
                    ErrorUtils.handleExceptions(PreferenceFragment.this, e);
                }
            }

            // Restore original values if we didn't succeed.
            if( ! loginSucceed)
            {
                // Puts back the saved identity after any failure, so a failed login leaves the
                // previous account active.
                user.setVirtualUser(originalVirtualUser);
                user.setEmailOrVuid(originalMail);
                user.setEncryptedPassword(originalPassword);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            try
            {
                progressDialog.dismiss();
            }
            catch(Exception e) {}
            
            // The callback fires only on success, so the host never receives onLoginFinish(false)
            // from this task.
            if(callback != null && loginSucceed)
            {
                callback.onLoginFinish(loginSucceed);
            }
            
            if(loginSucceed)
            {
                // Precaching runs on the thread pool executor, so it does not queue behind other
                // AsyncTasks on the default serial executor.
                new ItineraryListFragment.BackgroundPrecacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
    
    //--------------------------------------------------------------------
    //--- async task for login forgot password
    private class ForgotPasswordTask extends SimpleAsyncTask<Void, Void, String>
    {
        /**
         * The reset URL is built from the email in the constructor on the UI thread.
         * SimpleAsyncTask gets this fragment and a true flag.
         */
        private String url;

        public ForgotPasswordTask(String mail)
        {
            super(PreferenceFragment.this, true);
            url = URLUtils.getPasswordLostUrl(mail);
        }

        @Override
        protected String doInBackground() throws Exception
        {
            return HttpUtils.doHttpGet(url);
        }

        @Override
        protected void onPostExecute(String responseBody, Fragment fragment, Activity activity)
        {
            // Replies are checked in this order: an exact "ok" means the mail was sent, text
            // containing "error:100" or "error:101" gets its own alert, and anything else shows a
            // generic server error and is logged together with a stack trace.
            if("ok".equals(responseBody))
            {
                ErrorUtils.showInfo(getFragmentManager(), R.string.profil_pwd_sent);
            }
            else if(responseBody.contains("error:100"))
            {
                ErrorUtils.showAlert(getFragmentManager(), R.string.profile_pwd_msgnotsend);
            }
            else if(responseBody.contains("error:101"))
            {
                ErrorUtils.showAlert(getFragmentManager(), R.string.profile_pwd_nouser);
            }
            else
            {
                ErrorUtils.showInfo(getFragmentManager(), R.string.server_err);
                Log.e(TAG, "Forgot password server response: " + responseBody, new Throwable());
            }
        }
    }

}
