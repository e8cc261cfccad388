/*
 * Shows a registration form with links to the terms and privacy texts, and a register button that
 * reads the entered email, checks it, hides the keyboard and starts a RegisterTask against the
 * user-create URL in the background. When the task finishes, its XML reply is parsed: an ok
 * element shows a confirmation, stores the email on User and records analytics events, while any
 * other outcome goes to the ErrorUtils handlers. The task does nothing once the fragment is no
 * longer attached.
 */
package com.selretec.travelloadv3.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.FragmentCallback;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fragment to register a new user account
 */
public class RegisterFragment extends Fragment {
    private static final String TAG = RegisterFragment.class.getSimpleName();

    public RegisterFragment() {
    }

    /**
     * Takes no arguments, so the instance carries no Bundle state to restore.
     */
    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        view.findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show Terms
                MoreFragment.showTerms(RegisterFragment.this);
            }
        });
        view.findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show Privacy
                MoreFragment.showPrivacy(RegisterFragment.this);
            }
        });
        view.findViewById(R.id.register).setOnClickListener(new OnRegisterClickListener());
        return view;
    }

    /**
     * The cast requires the hosting activity to implement FragmentCallback; it is told that the
     * account menu entry's master fragment is showing.
     */
    @Override
    public void onStart() {
        ((FragmentCallback)getActivity()).onMasterFragmentStart(R.id.menu_account);
        super.onStart();
    }

    /**
     * A background Task that registers a new user with the given email
     */
    private class RegisterTask extends HttpUtils.HttpAccessTask {
        private final String newUserEmail;

        public RegisterTask(String newUserEmail) {
            // The email becomes part of the request URL; the same URL is rebuilt later so an error
            // reply can be reported against it.
            super(URLUtils.getUserCreateUrl(newUserEmail));
            this.newUserEmail = newUserEmail;
        }

        @Override
        protected void onPostExecute(Exception e, String xmlResponse) {
            // The reply can arrive after the user has left the screen; without this check the
            // fragment manager and error dialogs would be used on a detached fragment.
            if (!isAdded()) return;

            // Parsing only runs when handleExceptions reports false for e.
            if (!ErrorUtils.handleExceptions(RegisterFragment.this, e)) {
                try {
                    // Parse register response
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document doc = db.parse(new InputSource(new StringReader(xmlResponse)));
                    // Any ok element anywhere in the reply counts as success, whatever its
                    // content.
                    NodeList ok = doc.getElementsByTagName("ok");
                    if (ok.getLength() > 0 ) {
                        ErrorUtils.showInfo(getFragmentManager(), R.string.register_valid_text);
                        User.setLastRegisterEmail(newUserEmail);
                        trackRegister();
                        TLApplication.track("Register_Now_Event");

                    } else {
                        NodeList error = doc.getElementsByTagName("error");
                        if (error.getLength() > 0 ) {
                            // checkXMLError gets the request URL for its report; if it does not
                            // throw, the RuntimeException below still sends the reply to the catch
                            // block.
                            ErrorUtils.checkXMLError(xmlResponse, URLUtils.getUserCreateUrl(newUserEmail));
                        }
                        throw new RuntimeException("Register xml resonse did neither return <ok/> nor <error.../>.\n");
                    }

                } catch (Exception ex) {
                    // Error replies, replies with neither element and parse failures all end here,
                    // with the raw XML attached to the report.
                    ErrorUtils.handleExceptions(RegisterFragment.this, "Register Response xml:\n" + xmlResponse, ex);
                }
            }
        }

        private void trackRegister() {
            // Track Register in analytics
            Tracker tracker = TLApplication.getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("register")
                    .build());
        }
    }

    private final class OnRegisterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The field is looked up on each click so the current text is read; an empty field
            // does nothing, while non-empty text that fails validateEmail shows an alert.
            EditText email = (EditText) RegisterFragment.this.getView().findViewById(com.google.android.gms.R.id.email);
            final String mailString = email.getText().toString();
            if (mailString.length() > 0) {
                if (User.validateEmail(mailString)) {
                    // Start a new register task
                    Utils.hideKeyboard(getActivity(), RegisterFragment.this.getView());
                    new RegisterTask(mailString).execute();
                } else {
                    ErrorUtils.showAlert(RegisterFragment.this.getFragmentManager(), R.string.http_err_mail);
                }
            }
        }
    }
}
