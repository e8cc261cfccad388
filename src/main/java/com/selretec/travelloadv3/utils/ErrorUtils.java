package com.selretec.travelloadv3.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.views.AlertDialogFragment;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.core.PersistenceException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * ErrorUtils
 * Utility class for handling errors and exceptions
 *
 */
public class ErrorUtils {
    private final static String TAG = "travelloadV3.ErrorUtils";

    /**
     * Returns a string resource for an error code received from rest service.
     * @param sErrorCode rest service error message
     * @return string resource id
     */
    public static @StringRes
    int getMessageResource(@Nullable String sErrorCode) {
        int nErrorCode = Integer.parseInt(sErrorCode);
        @StringRes int nStringRes = R.string.server_err;
        switch (nErrorCode) {
            case 1002:
                nStringRes = R.string.http_err_no_operation;
                break;
            case 1000:
                nStringRes = R.string.http_err_notavail;
                break;
            case 1001:
                if (User.getInstance().isVirtualUser()) {
                    nStringRes = R.string.http_err_access_user_virtual;
                } else {
                    nStringRes = R.string.http_err_access_user_logged_in;
                }
                break;
            case 1004:
            case 1015:
            case 4:// App
                nStringRes = R.string.app_err;
                break;
            case -99:
                nStringRes = R.string.newRoute_err;
                break;
            case -100: // App - General Error
                nStringRes = R.string.app_err;
                break;
            case -101: // Server Error format
                nStringRes = R.string.app_err_server_format;
                break;
            case 1006:
                nStringRes = R.string.http_err_premiumonly;
                break;
            case 1008:
            case 8:
                // mail already registered
                nStringRes = R.string.register_err_mail;
                break;
            case 1007:
            case 9:
                // user already registered
                nStringRes = R.string.register_err_exists;
                break;
            case 7:
                // registration failed
                nStringRes = R.string.register_err_failed;
                break;
            case 2:
                nStringRes = R.string.http_err_status;
                break;
            case 1010:
                nStringRes = R.string.http_err_too_many_results;
                break;
            case 1014:
                nStringRes = R.string.places_favourite_exists;
        }
        return nStringRes;
    }

    /**
     * Shows an alert in a dialogfragment with a string resource
     * @param fragMgr fragmentmabager
     * @param sRes string ressource of msg
     */
    public static void showAlert(FragmentManager fragMgr,
                                 @StringRes int sRes) {
        try {
            // Alert dialogs should usually not be closed when they are clicked
            AlertDialogFragment dlg = AlertDialogFragment.newInstance(null, false);
            dlg.setMessage(sRes);
            dlg.show(fragMgr, "alert");
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
    }

    /**
     * Shows an alert in a dialogfragment
     * @param fragMgr fragmentmanager
     * @param sMsg message for alert
     */
    public static void showAlert(FragmentManager fragMgr,
                                 String sMsg) {
        try {
            // Alert dialogs should usually not be closed when they are clicked
            AlertDialogFragment dlg = AlertDialogFragment.newInstance(null, false);
            dlg.setMessage(sMsg);
            dlg.show(fragMgr, "alert");
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
    }

    /**
     * Shows an info dialog
     * @param fragMgr
     * @param sRes
     */
    public static void showInfo(FragmentManager fragMgr,
                                @StringRes int sRes) {
        if (sRes != 0) {
            ErrorUtils.showInfo(fragMgr, TLApplication.getAppContext().getString(sRes));
        }
    }
    /**
     * Shows an info dialog
     * @param fragMgr
     * @param sMsg
     */
    public static void showInfo(FragmentManager fragMgr,
                                String sMsg) {
        try {
            AlertDialogFragment dlg = AlertDialogFragment.newInstance(null, false);
            dlg.setMessage(sMsg);
            dlg.setTitle(R.string.info);
            dlg.setIcon(R.drawable.no_content_small);
            dlg.show(fragMgr, "alert");
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
    }
    public static void showLoginPremiumInfo(final Activity activity,
                                            FragmentManager fragMgr) {
        Handler handler = null;
        if (activity instanceof MainActivity) {
            handler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    // Yes is clicked, then check if user
                    // is premium
                    if (msg.what == 0) {
                        if (User.getInstance().isVirtualUser()) {
                            // Open preferences
                            ((MainActivity) activity).openPreferences();
                        } else {
                            // Not premium -> show premium info
                            ((MainActivity) activity).showPremium();
                        }
                    }
                }
            };
        }

        // Alert dialogs should usually not be closed when they are clicked
        // if there is a handler -> premium info is will be shown afterwards
        AlertDialogFragment dlg = AlertDialogFragment.newInstance(handler,
                handler != null);
        dlg.setTitle(R.string.info);

        if (User.getInstance().isVirtualUser()) {
            dlg.setMessage(R.string.http_err_loginonly);
        } else {
            dlg.setMessage(R.string.http_err_premiumonly);
        }

        dlg.show(fragMgr, "alert");
    }

   public static boolean handleExceptionsSilent(@Nullable String logMessage, @NonNull Exception e) {
        return ErrorUtils.handleExceptions(null, null, logMessage, e);
   }

    public static boolean handleExceptionsToast(@NonNull Activity activity, @NonNull Exception e) {
        return ErrorUtils.handleExceptions(activity, null, "", e);
    }
    public static boolean handleExceptions(Fragment fragment,
                                           @NonNull Exception e) {
        return ErrorUtils.handleExceptions(fragment, "", e);
    }
    public static boolean handleExceptions(Fragment fragment,
                                           String logMessage,
                                           Exception e) {
        if (fragment == null) {
           return handleExceptions(null, null, logMessage, e);
        } else {
            return handleExceptions(fragment.getActivity(), fragment.getFragmentManager(), logMessage, e);
        }
    }
    /**
     * This method takes an exception and shows it in a toast or alert
     * @param activity
     * @param fragMgr
     * @param e
     */
    public static boolean handleExceptions(Activity activity,
                                           FragmentManager fragMgr,
                                           @Nullable String logMessage,
                                           Exception e) {
        boolean isError = false;
        if (e != null) {
            isError = true;
            if (activity != null && fragMgr != null &&
                    e instanceof TLErrorException &&
                    "1006".equals(((TLErrorException) e).getCode())) {
                // Premium Error
                ErrorUtils.showLoginPremiumInfo(activity, fragMgr);
            } else {
                @StringRes int sRes = getExceptionMessageResource(e);
                // Show exceptions
                String errorShown = "(not shown)";
                if (fragMgr != null) {
                    errorShown = "(in Dialog)";
                    ErrorUtils.showAlert(fragMgr, sRes);
                } else if (activity != null) {
                    errorShown = "(in Toast)";
                    Toast.makeText(activity, sRes, Toast.LENGTH_SHORT).show();
                }

                String message = "Message " + errorShown + ": " + TLApplication.getAppContext().getString(sRes);
                if (logMessage != null && !logMessage.isEmpty()) {
                    message = logMessage + "\n" + message;
                }
                Log.e(TAG, message, e);
            }
        }
        return isError;
    }

    private static String getStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
    /**
     * Returns a string resource id for an exception
     * @param e
     * @return
     */
    public static @StringRes int getExceptionMessageResource(Exception e) {
        @StringRes int res = R.string.app_err;

        // Show exceptions
        if (e instanceof TLErrorException) {
            TLErrorException ex = ((TLErrorException) e);
            res = ex.getMessageResource();
        } else if (e instanceof SocketTimeoutException) {
            res = R.string.http_err_timeout;
        } else if (e instanceof IOException) {
            res = R.string.http_err;
        } else if (e instanceof PersistenceException) {
            res = R.string.app_err_server_format;
        } else if (e instanceof ActivityNotFoundException) {
            res = R.string.no_app_found;
        }
        return res;
    }

    /**
     * Checks if a String conatins an error from the REST API
     * @param xml XML object from REST API
     * @param requestURL url that generated the xml data
     * @throws TLErrorException - traveload error
     * @throws SAXException
     */
    public static void checkXMLError(String xml, String requestURL)
            throws TLErrorException, SAXException {
        checkXMLError(xml, requestURL, Collections.<String, Integer>emptyMap());
    }
    /**
     * Checks if a string conatins an error element from the REST API
     * @param xml XML object received from REST API
     * @param requestURL url that generated the xml data
     * @param replacements   map holding raw error codes and their replacement Android resources
     * @throws TLErrorException travelload error
     * @throws SAXException
     */
    public static void checkXMLError(String xml, String requestURL,
                                     Map<String, Integer> replacements)
            throws TLErrorException, SAXException {
        // check xml for errors
        if (xml != null && xml.length() != 0) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Do not resolve document type declarations or external entities
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // Feature not supported by this parser
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db;
                Document doc;
                db = dbf.newDocumentBuilder();
                doc = db.parse(new InputSource(new StringReader(xml)));
                NodeList list = doc.getElementsByTagName("error");
                if (list.getLength() > 0) {
                    NamedNodeMap map = list.item(0).getAttributes();
                    String sCode = map.getNamedItem("code").getNodeValue();
                    String sMessage = "";
                    if(map.getNamedItem("message") != null){
                        sMessage = map.getNamedItem("message").getNodeValue();
                    }
                    if(map.getNamedItem("msg") != null){
                        sMessage = map.getNamedItem("msg").getNodeValue();
                    }
                    TLErrorException e = new TLErrorException(sCode, sMessage, requestURL);
                    if (replacements.containsKey(sCode)) {
                        e.setMessageResource(replacements.get(sCode));
                    }
                    throw e;
                }
            } catch (ParserConfigurationException e) {
                throw new SAXException(e);
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
    }

    /**
     * Checks if a string contains an error element from REST API,
     * but ignores parsing errors
     * @param sXML XML object received from REST API
     * @param requestURL url that generated the XML object
     * @throws TLErrorException travelload error
     */
    public static void softCheckXMLError(String sXML, String requestURL)
            throws TLErrorException {
        // check xml for errors
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve document type declarations or external entities
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db;
            Document doc;
            db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(new StringReader(sXML)));
            NodeList list = doc.getElementsByTagName("error");
            if (list.getLength() > 0) {
                ErrorUtils.checkXMLError(sXML, requestURL);
            }
        } catch (ParserConfigurationException
                | SAXException
                | IOException e) {
            // Parsing errors are ignored
        }
    }

}
