/*
 * Fetches a shared trip by its share id in the background and, on success, asks the main activity
 * to reload the future itinerary so the imported trip is shown.
 */
package com.selretec.travelloadv3.task;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.UiAsyncTask;
import com.selretec.travelloadv3.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ImportSharedTripTask extends UiAsyncTask<Void, Void, String> {

    String shareId;
    public ImportSharedTripTask(Activity activity, String shareId) {
        super(activity, true);
        this.shareId = shareId;
    }

    public ImportSharedTripTask(Fragment fragment, String shareId) {
        super(fragment, true);
        this.shareId = shareId;
    }

    @Override
    protected String doInBackground() throws Exception {

        String url = URLUtils.getSharedTripItineraryUrl(shareId);
        String xml = HttpUtils.doHttpGet(url);
        ErrorUtils.checkXMLError(xml, url);

        Document doc = Utils.getXmlDocument(xml);
        // The trip id is the tid attribute of the document's first child; if the attribute is
        // absent, getNamedItem returns null and the next line throws inside the background step.
        Node shid = doc.getFirstChild().getAttributes().getNamedItem("tid");
        return shid.getNodeValue();
    }

    @Override
    protected void onPostExecuteSuccess(String tid, Fragment fragment, Activity activity) {
        ((MainActivity)activity).onFutureItineraryRequestUpdate(true, false);
    }
}
