/*
 * Builds the "More" settings list, a flat sequence of section headers and tappable entries, and
 * turns each tap into an action: a share or feedback mail chooser, a store link, cached terms or
 * privacy text, or a disclaimer or about screen. onCreateView fills a MoreListAdapter in a fixed
 * order, and onItemClick relies on that order, so the two must change together. Terms and privacy
 * text load through TextCacheTask in the background and are handed to the hosting MainActivity
 * once loaded.
 */
package com.selretec.travelloadv3.preference;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.AboutFragment;
import com.selretec.travelloadv3.activity.DisclaimerFragment;
import com.selretec.travelloadv3.activity.FragmentCallback;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.utils.cache.FileCache;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.SectionItem;

import java.util.ArrayList;

public class MoreFragment extends ListFragment implements AdapterView.OnItemClickListener {

    private final static String TAG = "travelloadV3.MoreFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView;

        // The layout is inflated without attaching to the container; the ListFragment finds its
        // list inside this view for setListAdapter and getListView.
        mainView = inflater.inflate(R.layout.fragment_more, container, false);

        // Insertion order fixes the adapter positions: header 0, entries 1 and 2, header 3,
        // entries 4 to 8. Adding, removing or reordering a line here shifts every case in
        // onItemClick.
        MoreListAdapter adapter = new MoreListAdapter(getActivity());

        adapter.addSection(new SectionItem(getString(R.string.app), null));

        adapter.addEntry(getString(R.string.pref_taf));
        adapter.addEntry(getString(R.string.pref_rez));

        adapter.addSection(new SectionItem(getString(R.string.provider), null));

        adapter.addEntry(getString(R.string.pref_support));
        adapter.addEntry(getString(R.string.pref_agb));
        adapter.addEntry(getString(R.string.pref_privacy));
        adapter.addEntry(getString(R.string.pref_disc));
        adapter.addEntry(getString(R.string.pref_about));

        setListAdapter(adapter);

        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is attached here because getListView only works once the fragment view
        // exists.
        getListView().setOnItemClickListener(this);
    }

    /**
     * The host activity must implement FragmentCallback or the cast throws a ClassCastException;
     * it is told the menu_more screen is starting before the superclass runs.
     */
    @Override
    public void onStart() {
        ((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_more);

        super.onStart();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        Fragment nextFragment;

        Log.i(TAG, "pos: " + position);

        // Positions include the section headers at 0 and 3
        switch (position) {
            case 1:
                TLApplication.track("Recommend_Mail");
                Intent emailIntent1 = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent1.putExtra(Intent.EXTRA_SUBJECT, getString(com.caldroid.R.string.app_name));
                // The recommend_mail format string receives the app name and a store link built
                // from the package name, in that argument order.
                emailIntent1.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.recommend_mail), getString(com.caldroid.R.string.app_name), "https://play.google.com/store/apps/details?id=" + TLApplication.getAppContext().getPackageName()));
                emailIntent1.setType("message/rfc822");

                startActivityForResult(Intent.createChooser(emailIntent1, getString(R.string.cmd_action)), 1);
                break;
            case 2:
                TLApplication.track("Rezension");
                Intent i = new Intent(Intent.ACTION_VIEW);

                // The market scheme only opens when an installed app handles it.
                i.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity found to open the store link", e);
                }
                break;

            case 4:
                TLApplication.track("Feedback");
                Intent emailIntent2 = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent2.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.disc_mail) });
                // Blank lines leave room above the device details for the user to type.
                emailIntent2.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n" + TLApplication.getDeviceInformation());
                emailIntent2.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_support) + " " + getString(com.caldroid.R.string.app_name));
                emailIntent2.setType("message/rfc822");

                startActivityForResult(Intent.createChooser(emailIntent2, getString(R.string.cmd_action)), 1);
                break;
            case 5:
                showTerms(this);
                break;
            case 6:
                showPrivacy(this);
                break;
            case 7:
                // Cases 7 and 8 need the host to be a MainActivity, and each pushes its screen
                // under its own back-stack tag.
                nextFragment = new DisclaimerFragment();
                ((MainActivity) getActivity()).commitFragmentToMaster(R.id.menu_more, nextFragment, R.string.pref_disc, MainActivity.OptionsMenuState.SHOW_NOTHING, MainActivity.STACK_DISCLAIMER);
                break;
            case 8:
                nextFragment = new AboutFragment();
                ((MainActivity) getActivity()).commitFragmentToMaster(R.id.menu_more, nextFragment, R.string.pref_about, MainActivity.OptionsMenuState.SHOW_NOTHING, MainActivity.STACK_ABOUT);
                break;
            default:
                break;

        }
    }

    /**
     * Static so that any fragment can open the privacy text; the cache name joins a prefix with
     * the app language, so each language is cached in its own file.
     */
    public static void showPrivacy(Fragment currentFragment) {
        new TextCacheTask(currentFragment, URLUtils.getPrivacyUrl(), "privacy-" + Utils.getAppLanguage()) {

            @Override
            public void onPostExecute(String result, Fragment fragment, Activity activity) {
                ((MainActivity) activity).showPrivacy(result);
            }
        }.execute();
    }


    /**
     * Works like showPrivacy but with the terms URL, a "terms-" cache prefix and
     * MainActivity.showTerms.
     */
    public static void showTerms(Fragment currentFragment) {
        new TextCacheTask(currentFragment, URLUtils.getTermsUrl(), "terms-" + Utils.getAppLanguage()) {

            @Override
            public void onPostExecute(String result, Fragment fragment, Activity activity) {
                ((MainActivity) activity).showTerms(result);
            }
        }.execute();
    }

    /**
     * Subclasses supply only onPostExecute; this class fetches the text for a URL through a
     * FileCache named after the given file with a .txt suffix.
     */
    private static abstract class TextCacheTask extends SimpleAsyncTask<Void, Void, String> {

        private String file;
        private String url;

        public TextCacheTask(Fragment fragment, String url, String file) {
            super(fragment, true);
            this.url = url;
            this.file = file;
        }

        @Override
        public String doInBackground() throws Exception {
            // Runs off the main thread and returns the loaded text as the result passed to
            // onPostExecute.
            return new FileCache(file, ".txt").loadString("", url, false);
        }
    }

    /**
     * Mixes SectionItem headers and MoreItem entries in one list; each item builds its own row
     * view.
     */
    private class MoreListAdapter extends BaseAdapter {

        private final ArrayList<Item> list = new ArrayList<>();
        private final LayoutInflater inflater;

        public MoreListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void addEntry(String more) {
            MoreItem item = new MoreItem(more);
            list.add(item);
            // Every add notifies the list, so rows added after the adapter is set also appear.
            notifyDataSetChanged();
        }

        public void addSection(SectionItem sectionItem) {
            list.add(sectionItem);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The value must lie between 0 and getViewTypeCount() - 1, which holds for ordinals of
            // Item.ItemType; the ListView then only recycles a row into a position of the same
            // type.
            return list.get(position).getViewType();
        }

        @Override
        public int getViewTypeCount() {
            return Item.ItemType.values().length;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        /**
         * Ids are just positions, matching the position-based switch in onItemClick.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = ((Item) getItem(position)).getView(inflater, convertView, parent);

            // Show the divider only between two consecutive entries
            if (getItem(position) instanceof MoreItem) {
                // Both branches set visibility because a recycled row keeps its old divider state.
                // For example, entry 1 followed by entry 2 shows the divider, entry 2 followed by
                // header 3 hides it, and entry 8, the last row, hides it.
                if (((position + 1) < getCount()) && getItem(position + 1) instanceof MoreItem) {
                    v.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.divider).setVisibility(View.GONE);
                }
            }

            return v;
        }
    }

    private class MoreItem implements Item {
        private final String title;

        public MoreItem(String title) {
            this.title = title;
        }

        @Override
        public int getViewType() {
            return ItemType.MORE.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View view;
            // A row is inflated only when none is recycled; by the view type rule, a recycled one
            // is already a simple_list_item row.
            if (convertView == null) {
                view = inflater.inflate(R.layout.simple_list_item, parent, false);
            } else {
                view = convertView;
            }

            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(title);

            return view;
        }

        @Override
        public boolean isEnabled() {
            // Every entry is clickable, so taps reach onItemClick.
            return true;
        }
    }
}
