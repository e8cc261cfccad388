/*
 * Keeps the signed-in account's state (identity, encrypted password, token, country choices,
 * calendar sync, banner blacklist, push email list and assorted flags) in the private
 * SharedPreferences file "user". Most getters reread that file and refresh a cached field, and
 * instance setters write through one shared editor and commit at once. getInstance creates a
 * single shared object but revalidates it through init on every call; when no identity is stored,
 * or a non-virtual user has no password, init wipes local data and throws. CreateVirtualUserTask
 * fills in a server-issued virtual id when isAvailable reports none, which lets getInstance
 * succeed afterwards. removeAccountData clears caches and preferences but keeps the identity.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.selretec.travelloadv3.activity.AllItinerariesListFragment;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.model.favourite.FavouriteLocationList;
import com.selretec.travelloadv3.utils.Encrypt;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class User {
    public static final String PREF_APP_START_SUCCEED = "pref_did_start_succeed";
    public static final String PREF_SERVER = "pref_server";


    /**
     * Created on the first getInstance call and reused afterwards; init still runs on every call.
     */
    private static User singleton = null;

    private static final String TAG = "TL.User";
    /**
     * Keys inside the "user" preferences file; removeAccountData clears all of them and then
     * writes back only email, virtual flag, password and the help-screen flag.
     */
    private static final String EMAIL_KEY = "TL.email";
    private static final String USER_ID_KEY = "TL.userID";
    private static final String USER_TOKEN_KEY = "TL.token";
    private static final String HOME_COUNTRY = "TL.homeCountry";
    private static final String OTHER_COUNTRY = "TL.otherCountry";
    private static final String PWD_KEY = "TL.pwd";
    private static final String SYNC_CALENDAR = "TL.sync";
    private static final String FIRST_LOGIN = "TL.first_login";
    private static final String PUSH_EMAIL_ADDRESSES = "TL.pushEmailAddresses";
    private static final String PUSH_EMAIL_SELECTED_FLIGHTS_ONLY = "TL.pushEmailSelectedFlightsOnly";

    /**
     * A user without password. If this is set to true, no encrypted PW should be stored for this user!
     */
    private static final String VIRTUAL_USER_KEY = "TL.vuser";

    /**
     * A managed user
     */
    private static final String MANAGED_USER_KEY = "TL.managedUser";

    /**
     * Read and written through static methods, so it works before any user exists;
     * removeAccountData's clear also drops it.
     */
    private static final String LAST_REGISTER_EMAIL_KEY = "TL.lastregisteremail";

    private static final String DID_DISMISS_HELP_SCREEN = "TL.did_dismiss_help_screen";

    /**
     * Counts only together with the virtual flag; see isDemoMode.
     */
    private static final String DEMO_MODE = "demo_mode";

    /**
     * For Banner handling
     */
    private static final String BANNER_BLACKLIST = "TL.banner_blacklist";

    /**
     * Cached copies that the matching getters overwrite from preferences on each read, so the
     * stored values take precedence.
     */
    private String email;
    private String userID;
    private String usertoken;
    private String password;

    private String homeCountry;
    private String otherCountry;

    private boolean virtualUser;

    private String premiumUntilDate;

    /**
     * One editor shared by the instance setters and created lazily by getEditor; puts and removes
     * queued on it are all applied by the next commit.
     */
    private SharedPreferences.Editor editor;

    private boolean syncCal;


    /**
     * Every construction writes FIRST_LOGIN as false to disk, including the short-lived instances
     * made by isAvailable and CreateVirtualUserTask.
     */
    private User() {
        setFirstLogin(false);
    }

    /**
     * Because init reruns each time, an identity removed from preferences elsewhere makes this
     * call throw RuntimeException instead of returning stale data.
     */
    public static User getInstance() {
        if (singleton == null) {
            singleton = new User();
        }
        singleton.init();
        return singleton;
    }

    /**
     * Throws when the stored identity is empty, or, for a non-virtual user, when
     * getEncryptedPassword finds no stored password.
     */
    private void init() {
        try {
            getEmailOrVuid();
            if (email == null || "".equals(email))
                throw new RuntimeException("No user defined");

            if (!isVirtualUser()) {
                getEncryptedPassword();
            }
        } catch (Throwable t) {
            // Discard the user data that could not be loaded
            removeAccountData();
            // removeAccountData writes email, virtual flag and password back after its clear, so
            // they are removed again here; with no identity left, isAvailable returns false and a
            // new virtual user can be created.
            getEditor().remove(EMAIL_KEY).remove(VIRTUAL_USER_KEY).remove(PWD_KEY).commit();

            // rethrow as runtime exception
            throw new RuntimeException("CRITICAL: Error initializing User. Removed account completely to allow re-creation of virtual user on next startup.", t);
        }
    }

    public String getEmailOrVuid() {
        email = getPrefs().getString(EMAIL_KEY, "");
        return email;
    }

    public void setEmailOrVuid(String email) {
        this.email = email;
        getEditor().putString(EMAIL_KEY, email);
        getEditor().commit();
    }

    public String getUserID() {
        userID = getPrefs().getString(USER_ID_KEY, "");
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
        getEditor().putString(USER_ID_KEY, userID);
        getEditor().commit();
    }

    public String getUsertoken() {
        usertoken = getPrefs().getString(USER_TOKEN_KEY, "");
        return usertoken;
    }

    public void setUsertoken(String usertoken) {
        this.usertoken = usertoken;
        getEditor().putString(USER_TOKEN_KEY, usertoken);
        getEditor().commit();
    }

    /**
     * Virtual users are rejected before the preferences are read, and a missing password is an
     * error rather than a null result, so init can rely on this to validate non-virtual users.
     */
    public String getEncryptedPassword() {
        if (isVirtualUser()) {
            throw new RuntimeException("Tried to access password of a Virtual User. Virtual Users have no passwords.");
        } else {
            password = getEncryptedPasswordUnchecked();
            if (password == null)
                throw new RuntimeException("Password of user is not set.");
            return password;
        }
    }

    /**
     * DO NOT use this unless you know what you're doing. Use getEncryptedPassword()
     * which checks for consistency!
     */
    public String getEncryptedPasswordUnchecked() {
        // Returns null when no password is stored; isVirtualUser uses exactly this null test as
        // its default.
        return getPrefs().getString(PWD_KEY, null);
    }

    /**
     * Set already encrypted password for this user
     */
    public void setEncryptedPassword(String pw) {
        // Null is accepted for virtual users, so removeAccountData can write back an absent
        // password without throwing.
        if (isVirtualUser() && pw != null) {
            throw new RuntimeException("Tried to set password to a virtual user.");
        } else {
            if (pw == null) {
                this.password = null;
                getEditor().remove(PWD_KEY);
            } else {
                this.password = pw;
                getEditor().putString(PWD_KEY, password);
            }
        }
        getEditor().commit();
    }

    /**
     * Encrypt password and save only the encrypted version!
     */
    public void setPassword(String pw) {
        // Only encryptString(md5(pw)) is stored; null passes through unchanged and removes the
        // stored password.
        setEncryptedPassword(pw != null ? Encrypt.encryptString(Encrypt.md5(pw)) : pw);
    }

    public String getPasswordFake() {
        return "*****";
    }


    public boolean isManagedUser() {
        return getPrefs().getBoolean(MANAGED_USER_KEY, false);
    }

    public void setManagedUser(boolean managedUser) {
        this.editor.putBoolean(MANAGED_USER_KEY, managedUser);
        this.editor.commit();
    }

    /**
     * Premium requires a date string on the future itinerary and today before that date plus one
     * day. A date parsed as midnight at the start of day D becomes midnight of D+1, so the check
     * holds through all of day D. If the date handling throws, the earlier true result is kept.
     */
    public boolean isPremium() {
        boolean isPremium = (TLItinerary.getFutureItinerary().pre != null);

        if (isPremium) {
            // Check if due date has exceeded
            try {
                Calendar dueDate = Calendar.getInstance();
                dueDate.setTime(getPremiumUntilDate());

                // Add 1 day, so that today is still valid
                dueDate.add(Calendar.DATE, 1);

                isPremium = new Date().before(dueDate.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isPremium;
    }

    /**
     * raw premium until date
     */
    public String getPremiumUntilDateString() {
        return TLItinerary.getFutureItinerary().pre;
    }

    /**
     * premium until date as date object or null
     */
    public Date getPremiumUntilDate() {
        // Expects the yyyy-MM-dd form with a US locale so parsing does not depend on the device
        // locale; a ParseException gives null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date untilDate;
        try {
            untilDate = sdf.parse(getPremiumUntilDateString());
        } catch (ParseException e) {
            e.printStackTrace();
            untilDate = null;
        }
        return untilDate;
    }

    /**
     * Removes all local data from the app. Does NOT log out or unsubscribe push notif.
     */
    public synchronized void removeAccountData() {
        // Caches, stored stats and reminders are cleared before the preferences, and the identity
        // is read before the clear because the clear erases it.
        TLItinerary.clearItineraryCaches(true);
        AllItinerariesListFragment.getNamedItineraryListCache().cleanup();
        TLMessageList.getCache().cleanup();
        FavouriteLocationList.getCache().cleanup();
        TLApplication.getDB().deleteAllStats();

        Reminder.deleteAll();

        String email = getEmailOrVuid();
        boolean virtual = isVirtualUser();
        String pw = getEncryptedPasswordUnchecked();

        // clear preferences, this wipes all data on disk
        // except for help screen
        getEditor().clear().commit();

        // Restore some items
        setEmailOrVuid(email);
        // setVirtualUser runs before setEncryptedPassword: for a virtual user it removes the
        // password key, and the restored password is then null, which setEncryptedPassword
        // accepts.
        setVirtualUser(virtual);
        setEncryptedPassword(pw);

        premiumUntilDate = "";

        // Written as true after the clear, whatever its earlier value was.
        setHelpScreenDismissed();
    }

    public String getHomeCountry() {
        // Returns the given default when no country was stored; the setters store any string
        // unchecked.
        homeCountry = getPrefs().getString(HOME_COUNTRY, "DE");
        return homeCountry;
    }

    public void setHomeCountry(String homeCountry) {
        this.homeCountry = homeCountry;
        getEditor().putString(HOME_COUNTRY, homeCountry);
        getEditor().commit();
    }

    public String getOtherCountry() {
        otherCountry = getPrefs().getString(OTHER_COUNTRY, "US");
        return otherCountry;
    }

    public void setOtherCountry(String otherCountry) {
        this.otherCountry = otherCountry;
        getEditor().putString(OTHER_COUNTRY, otherCountry);
        getEditor().commit();
    }

    /**
     * @param email2validate String
     * @return if this string a valide email: true or false
     */
    public static boolean validateEmail(String email2validate) {
        // Null gives false; otherwise the whole string must match Android's
        // Patterns.EMAIL_ADDRESS.
        if (email2validate == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email2validate).matches();
        }
    }

    public boolean isSyncCal() {
        syncCal = getPrefs().getBoolean(SYNC_CALENDAR, false);
        return syncCal;
    }

    public void setSyncCal(boolean syncCal) {
        this.syncCal = syncCal;
        getEditor().putBoolean(SYNC_CALENDAR, syncCal);
        getEditor().commit();
    }

    public boolean isVirtualUser() {
        // When the flag was never written, a user counts as virtual exactly when no password is
        // stored, so a stored password alone implies a non-virtual user.
        virtualUser = getPrefs().getBoolean(VIRTUAL_USER_KEY, getEncryptedPasswordUnchecked() == null);
        return virtualUser;
    }

    public void setVirtualUser(boolean virtualUser) {
        this.virtualUser = virtualUser;
        getEditor().putBoolean(VIRTUAL_USER_KEY, virtualUser);
        // Dropping the password here keeps virtual users passwordless, which init and
        // getEncryptedPassword depend on.
        if (virtualUser) {
            getEditor().remove(PWD_KEY);
        }
        getEditor().commit();
    }


    public boolean isFirstLogin() {
        // Defaults to true, but the constructor writes false, so true is seen only after
        // setFirstLogin(true), as done when a virtual user is created.
        return getPrefs().getBoolean(FIRST_LOGIN, true);
    }

    public void setFirstLogin(boolean newValue) {
        getEditor().putBoolean(FIRST_LOGIN, newValue).commit();
    }

    /**
     * Subclasses supply onError. When no identity is stored, the superclass call fetches XML from
     * the virtual-user creation URL; the id attribute of the first user element becomes the stored
     * identity, marked virtual.
     */
    public abstract static class CreateVirtualUserTask extends HttpUtils.HttpAccessTask {

        public CreateVirtualUserTask() {
            super(URLUtils.getVUserCreateUrl());
        }

        protected abstract void onError(Exception e);

        @Override
        protected String doInBackground() throws Exception {
            // With an identity already stored, no request is made and null is returned.
            if (User.isAvailable()) {
                // Already signed in, no need to create.
                cancel(false);
            } else {
                // Call servlet.
                String xml = super.doInBackground(); // Blocking.

                // Process response.
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xml));
                Document doc = db.parse(is);

                // A response without a user element makes item(0) return null, and a missing id
                // attribute makes getNamedItem return null, so either case throws here.
                Node userNode = doc.getElementsByTagName("user").item(0);
                NamedNodeMap attrs = userNode.getAttributes();
                Node idNode = attrs.getNamedItem("id");

                // Success!
                User u = new User();
                u.setEmailOrVuid(idNode.getNodeValue());
                u.setVirtualUser(true);
                // Once the virtual id is stored, init succeeds without a password, so getInstance
                // works from here on.
                User.getInstance().setFirstLogin(true);

                return xml;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exception, String result) {
            // Only failures are reported; a successful result needs no further handling because
            // the identity is already stored.
            if (exception != null) {
                onError(exception); // report error
                return;
            }
        }
    }

    public static String getLastRegisterEmail() {
        return getPrefs().getString(LAST_REGISTER_EMAIL_KEY, "");
    }

    public static void setLastRegisterEmail(String email) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(LAST_REGISTER_EMAIL_KEY, email);
        editor.commit();
    }

    public static SharedPreferences getPrefs() {
        // Fetched through the application context on every call, so static methods can use it
        // without an instance.
        return TLApplication.getAppContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getEditor() {
        if (this.editor == null) {
            this.editor = getPrefs().edit();
        }
        return this.editor;
    }

    public boolean didDismissHelpScreen() {
        return getPrefs().getBoolean(DID_DISMISS_HELP_SCREEN, false);
    }

    public void setHelpScreenDismissed() {
        getPrefs().edit().putBoolean(DID_DISMISS_HELP_SCREEN, true).commit();
    }

    /**
     * The key is the trimmed text after the first colon of the banner's first location name: "Ad:
     * Summer" splits into "Ad" and " Summer", giving "Summer"; in "a:b:c" only "b" is used.
     * Non-banners, banners without locations and names without a colon give false.
     */
    public boolean isBannerBlacklisted(TLEvent banner) {
        boolean isBannerBlacklisted = false;
        if (banner.isBanner() && !banner.loc.isEmpty()) {
            String[] name = banner.loc.get(0).nam.split(":");
            if (name.length > 1) {
                isBannerBlacklisted = getBannerBlacklist().contains(name[1].trim());
            }
        }
        return isBannerBlacklisted;
    }

    public Set<String> getBannerBlacklist() {
        // The returned set must not be modified, because getStringSet may return the stored
        // instance; the add and remove methods copy it first.
        return getPrefs().getStringSet(BANNER_BLACKLIST, new HashSet<String>(0));
    }

    public void addToBannerBlacklist(TLEvent banner) {
        if (banner.isBanner() && !banner.loc.isEmpty()) {
            String[] name = banner.loc.get(0).nam.split(":");
            if (name.length > 1) {
                addToBannerBlacklist(name[1].trim());
            }
        }
    }

    public Set<String> addToBannerBlacklist(String name) {
        // Works on a copy, since the set from getStringSet must not be changed in place. A null
        // name writes nothing and returns the current entries.
        Set<String> blacklist = new HashSet<String>(getPrefs().getStringSet(BANNER_BLACKLIST, new HashSet<String>(1)));
        if (name != null) {
            blacklist.add(name);
            getPrefs().edit().putStringSet(BANNER_BLACKLIST, blacklist).commit();
        }
        return blacklist;
    }


    public Set<String> removeFromBannerBlacklist(String name) {
        Set<String> blacklist = new HashSet<String>(getPrefs().getStringSet(BANNER_BLACKLIST, new HashSet<String>(1)));
        if (name != null) {
            blacklist.remove(name);
            getPrefs().edit().putStringSet(BANNER_BLACKLIST, blacklist).commit();
        }
        return blacklist;
    }

    public boolean isPushEmailSelectedFlightsOnly() {
        return getPrefs().getBoolean(PUSH_EMAIL_SELECTED_FLIGHTS_ONLY, false);
    }

    public void setPushEmailSelectedFlightsOnly(boolean selectedFlightsOnly) {
        getPrefs().edit().putBoolean(PUSH_EMAIL_SELECTED_FLIGHTS_ONLY, selectedFlightsOnly).commit();
    }

    public String[] getPushEmailAdresses() {
        // Addresses are stored joined by ";". Splitting "" gives one empty element, which is
        // mapped to an empty array.
        String mailRegister = getPrefs().getString(PUSH_EMAIL_ADDRESSES, "");
        String[] addresses = mailRegister.split(";");
        if ("".equals(addresses[0])) {
            addresses = new String[0];
        }
        return addresses;
    }

    public void setPushEmailAdress(String[] pushEmails) {
        // Joins with ";" and removes the final separator: a and b give "a;b;" and then "a;b". An
        // empty array stores "".
        String mailRegister = "";
        for (String mail : pushEmails) {
            mailRegister += mail + ";";
        }
        if (!"".equals(mailRegister))
            mailRegister = mailRegister.substring(0, mailRegister.length() - 1);
        getPrefs().edit().putString(PUSH_EMAIL_ADDRESSES, mailRegister).commit();
    }

    public void removePushEmailAdress(String delete) {
        String[] mails = getPushEmailAdresses();
        // The result array is sized for the worst case and trimmed to the i kept entries: [a, b,
        // a] with a deleted keeps i = 1 and stores [b].
        String[] newmails = new String[mails.length];
        int i = 0;
        for (String mail : mails) {
            if (!delete.equals(mail)) {
                newmails[i++] = mail;
            }
        }
        setPushEmailAdress(Arrays.copyOf(newmails, i));
    }

    /**
     * An address already present ends the call without writing; otherwise the address goes into
     * the spare last slot and the list is stored again.
     */
    public void addPushEmailAddress(String add) {
        String[] mails = getPushEmailAdresses();
        String[] newmails = new String[mails.length + 1];
        int i = 0;
        for (String mail : mails) {
            if (mail.equals(add)) {
                // Nothing to be added
                return;
            }
            newmails[i++] = mail;
        }
        newmails[newmails.length - 1] = add;
        setPushEmailAdress(newmails);
    }

    /**
     * Reads and writes any key in the same "user" file, so values stored this way are also wiped
     * by removeAccountData.
     */
    public static void setPreference(String name, String value) {
        getPrefs().edit().putString(name, value).commit();
    }

    public static String getPreference(String name, String defaultValue) {
        return getPrefs().getString(name, defaultValue);
    }

    public static void setPreference(String name, boolean value) {
        getPrefs().edit().putBoolean(name, value).commit();
    }

    public static boolean getPreference(String name, boolean defaultValue) {
        return getPrefs().getBoolean(name, defaultValue);
    }

    public void toggleDemoMode() {
        getPrefs().edit().putBoolean(DEMO_MODE, !isDemoMode()).commit();
    }

    public boolean isDemoMode() {
        // A stored demo flag counts only for virtual users, so a non-virtual user is never in demo
        // mode.
        return isVirtualUser() && getPrefs().getBoolean(DEMO_MODE, false);
    }

    public boolean showNativeWeather() {
        return false;
    }

    public static boolean isAvailable() {
        // Uses a new instance instead of getInstance, so checking for an identity never throws or
        // wipes data; the constructor still writes FIRST_LOGIN as false on each call.
        return !"".equals(new User().getEmailOrVuid());
    }
}
