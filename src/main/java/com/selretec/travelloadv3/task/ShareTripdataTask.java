/*
 * Uploads a share request for a whole trip, a date range or a set of itinerary components,
 * receives a share id and opens the system send chooser with a message linking to it. ShareParams
 * fixes which of the three is shared and the matching sharingType that selects the server URL;
 * doInBackground turns it into the POST body, and onPostExecuteSuccess builds the message through
 * getMessage, whose wording depends on the same parameters.
 */
package com.selretec.travelloadv3.task;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.TextUtils;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.UiAsyncTask;
import com.selretec.travelloadv3.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;

public class ShareTripdataTask extends UiAsyncTask<Void, Void, String> {
    static String TAG = ShareTripdataTask.class.getSimpleName();

    /**
     * Each constructor sets one source and its sharingType (trip, folder or components); the other
     * sources stay null.
     */
    public static class ShareParams {
        String tid;
        private TLTripNamedRange range;
        Collection<String> cids;
        String sharingType;

        public ShareParams(String tid) {
            this.tid = tid;
            sharingType = "trip";
        }

        public ShareParams(TLTripNamedRange namedRange) {
            range = namedRange;
            sharingType = "folder";
        }

        public ShareParams(Collection<String> cids) {
            this.cids = cids;
            sharingType = "components";
        }
    }

    ShareParams params;

    public ShareTripdataTask(Activity activity, ShareParams params) {
        super(activity, true);
        this.params = params;
    }

    public ShareTripdataTask(Fragment fragment, ShareParams params) {
        super(fragment, true);
        this.params = params;
    }

    @Override
    protected String doInBackground() throws Exception {
        String body;
        // Sources are tested in the order tid, range, cids, so the first non-null one decides the
        // body.
        if (params.tid != null) {
            body = params.tid;
            TLApplication.track("Share_Range");

        } else if (params.range != null) {
            // Locale.US keeps the digits ASCII whatever the device locale; the body is the start
            // and end dates as yyyy-MM-dd joined by a comma.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            body = sdf.format(params.range.getStartDate()) + "," + sdf.format(params.range.getEndDate());
            TLApplication.track("Share_Range");

        } else if (params.cids != null && !params.cids.isEmpty()) {
            // Component ids are sent as CSV; sharing one id and sharing several are tracked as
            // different events.
            body = TextUtils.createCsv(params.cids);
            if (params.cids.size() == 1 ) {
                TLApplication.track("Share_Event_Single");
            } else {
                TLApplication.track("Share_Event_Multi");
            }

        } else {
            // Reached for a ShareParams with no source at all or with an empty id collection.
            throw new IllegalArgumentException("No valid Parameter given to share task.");
        }

        String url = URLUtils.getTripShareUrl(params.sharingType);
        String xml = HttpUtils.doHttpPost(url, body);
        ErrorUtils.checkXMLError(xml, url);

        Document doc = Utils.getXmlDocument(xml);
        // The share id is the shid attribute of the document's first child.
        Node shid = doc.getFirstChild().getAttributes().getNamedItem("shid");
        return shid.getNodeValue();
    }

    @Override
    protected void onPostExecuteSuccess(String shareId, Fragment fragment, Activity activity) {

        // create intent
        try {
            // Any exception while building or launching the chooser is caught below and shown as
            // an alert instead of ending the task.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.message_subject));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getMessage(shareId));
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.cmd_action)));
            TLApplication.track("Share_itinerary_mail");

        } catch (Exception ex) {
            // The cast requires the host to be a FragmentActivity to get its support fragment
            // manager.
            ErrorUtils.showAlert(((FragmentActivity)activity).getSupportFragmentManager(), R.string.http_err_notavail);
        }
    }

    private String getMessage(String shareId) {
        // Create Mail text
        DateFormat sdf = SimpleDateFormat.getDateTimeInstance();

        // The id is URL-encoded before being appended as the shareid query value.
        String shareUrl = ("https://share-host.example/?shareid=" + URLUtils.encodeString(shareId));
        // A single component gets event-specific text: stationary events use start date and
        // location, others use departure date plus departure and arrival addresses; if the id is
        // not found in the future itinerary, the generic text at the end is used.
        if ((params.cids != null) && (params.cids.size() == 1)) {
            TLEvent event = TLItinerary.getFutureItinerary().getEvent(params.cids.iterator().next());
            if (event != null) {
                return event.isStationary() ? activity.getString(R.string.share_trip_data_mail_text_single_stationary,
                        sdf.format(event.getStartDate()),
                        event.getStartLocationString(),
                        shareUrl) :
                        activity.getString(R.string.share_trip_data_mail_text_single,
                            sdf.format(event.getDepartureDate()),
                            event.getDepartureAddressString(),
                            event.getArrivalAddressString(),
                            shareUrl);
            }

        } else if (params.range != null) {
            // A range share puts the range's nam value into the text together with the link.
            return activity.getString(R.string.share_trip_data_mail_text_trip,
                    params.range.nam, shareUrl);
        }
        // Trip-id shares, multi-component shares and unmatched single components all get this
        // generic text.
        return activity.getString(R.string.share_trip_data_mail_text, shareUrl);
    }
}
