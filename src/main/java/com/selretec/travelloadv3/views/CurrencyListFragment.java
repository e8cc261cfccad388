/*
 * Lists countries that have a currency, grouped under a heading for each first letter of the
 * country name, and hands a tapped country to a Callback. onCreate fetches the country map from
 * Country.getIso2Country, and onCreateView builds the adapter from its values. The adapter
 * flattens the groups into a single list of heading and country items, which drives both the row
 * views and the lookup on click. Headings are sorted, and the countries under each heading are
 * sorted with Collections.sort.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.Country;
import com.selretec.travelloadv3.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class CurrencyListFragment extends ListFragment {
    private static final String TAG = "travelloadV3.CurrencyListFragment";
    /**
     * Starts as a no-op, so a fragment made without newInstance ignores clicks; newInstance
     * replaces it with whatever callback is passed.
     */
    private Callback callback = new Callback() {
        @Override
        public void onCountrySelected(Country country) {
        }
    };
    private HashMap<String, Country> countries;


    public static CurrencyListFragment newInstance(Callback callback) {
        CurrencyListFragment fragment = new CurrencyListFragment();
        fragment.callback = callback;

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        countries = Country.getIso2Country();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.countrylist, container, false);
        // With a null map no adapter is set and the list stays empty.
        if (countries != null) {
            CurrencyListAdapter adapter = new CurrencyListAdapter(getActivity(), countries.values());

            setListAdapter(adapter);
        }

        return view;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        CurrencyListAdapter adapter = (CurrencyListAdapter) getListAdapter();
        // position indexes the adapter's flattened list, heading rows included; only country rows
        // reach the callback.
        Item item = (Item) adapter.getItem(position);

        if (item instanceof CountryItem) {
            callback.onCountrySelected(((CountryItem) item).country);
        }

    }


    public interface Callback {
        void onCountrySelected(Country country);
    }


    /**
     * list holds heading and country items in display order; an item's index in it is both its row
     * position and its row id.
     */
    private class CurrencyListAdapter extends BaseAdapter {
        private final ArrayList<Item> list;
        private final LayoutInflater inflater;
        private final Context ctx;

        public CurrencyListAdapter(Context context, Collection<Country> data) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.ctx = context;

            list = new ArrayList<>();

            ArrayList<Country> tmp = new ArrayList<>(data);

            HashMap<String, ArrayList<Country>> map = new HashMap<>(26);

            for (Country c : tmp) {
                // Countries with an empty currency code are left out entirely; names must be
                // non-empty, as the first character is the grouping key.
                if (c.currencyCode.length() > 0) {
                    // Example: the names Austria, Albania and Belgium give the keys A and B, with
                    // two countries under A.
                    String s = c.name.substring(0,
                            1);

                    ArrayList<Country> l;
                    if (map.get(s) != null) {
                        l = map.get(s);
                    } else {
                        l = new ArrayList<>();
                    }
                    l.add(c);
                    map.put(s, l);
                }
            }


            // Each key becomes a heading row followed by its countries, so the example yields A,
            // its two countries in Country's sort order, then B and Belgium.
            for (String s : Utils.asSortedList(map.keySet())) {
                list.add(new SectionItem(s, null));

                ArrayList<Country> section = map.get(s);
                Collections.sort(section);

                for (Country c : section) {
                    list.add(new CountryItem(inflater, ctx, c));
                }
            }
        }


        @Override
        public int getCount() {
            return list.size();
        }


        @Override
        public Object getItem(int position) {
            return list.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public int getItemViewType(int position) {
            return list.get(position).getViewType();
        }


        @Override
        public int getViewTypeCount() {
            // One view type for each ItemType constant, matching the ordinal each item returns, so
            // recycled views are only handed to rows of the same kind.
            return Item.ItemType.values().length;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = list.get(position).getView(inflater, convertView, parent);
            // The divider shows only between two consecutive country rows, so the last country
            // before a heading or at the end of the list has none. Visibility is set on every call
            // because a recycled view may carry the other setting.
            if (getItem(position) instanceof CountryItem) {
                if (position + 1 < getCount() && getItem(position + 1) instanceof CountryItem) {
                    v.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.divider).setVisibility(View.GONE);
                }
            }

            return v;
        }
    }


    /**
     * Binds one Country to a countrylist_item row, either recycled or newly inflated.
     */
    private class CountryItem implements Item {
        private final LayoutInflater inflater;
        private final Context context;
        private final Country            country;


        public CountryItem(LayoutInflater inflater, Context context, Country country) {
            this.country = country;
            this.inflater = inflater;
            this.context = context;
        }


        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.countrylist_item, parent, false);
            }

            ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
            TextView name = (TextView) view.findViewById(R.id.textView1);
            TextView curr = (TextView) view.findViewById(R.id.textView2);

            // The flag is the drawable named after the lowercased ISO code, lowercased with
            // Locale.US so the result does not depend on the device locale; getIdentifier yields 0
            // when no such drawable exists.
            iv.setImageResource(getResources().getIdentifier(country.iso.toLowerCase(Locale.US), "drawable", context.getPackageName()));

            name.setText(country.name);
            // Shown as the currency name followed by the code in parentheses.
            curr.setText(country.currencyName + " (" + country.currencyCode + ")");

            return view;
        }


        @Override
        public int getViewType() {
            // Must stay in step with getViewTypeCount, which counts the ItemType constants.
            return ItemType.COUNTRY.ordinal();
        }


        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
