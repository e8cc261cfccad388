/*
 * Shows exchange rates from the user's home currency to each itinerary currency, plus one
 * favourite currency, scaled by an amount the user types. onCreateView reads the home country from
 * the User singleton, wires the base-currency button, the amount field and the info dialog, then
 * starts CurrencyTask. That task first shows rates cached in the app database and then replaces
 * them with freshly parsed ones. The fields homeCountry, amount, countries and allCurrencies are
 * shared by the listeners, the task and the adapter. CurrencyItem reads amount each time it draws,
 * so a new amount only needs a reparse and notifyDataSetChanged, while a new home country triggers
 * a full reload.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.Country;
import com.selretec.travelloadv3.model.CurrencyExchange;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.CurrencyParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.views.CurrencyListFragment;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.SectionItem;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CurrencyFragment extends ListFragment {
    private static final String TAG = "travelloadV3.CurrencyFragment";

    /**
     * ISO code of the base currency's country, kept equal to the User's home country and used as
     * the key into countries when building the rate URL.
     */
    private String homeCountry;
    /**
     * Multiplier applied to every rate shown; it falls back to 100 whenever the field is empty or
     * cannot be parsed.
     */
    private float amount;
    private HashMap<String, Country> countries;
    /**
     * Last list shown, from the cache or the network; a favourite change rebuilds the adapter from
     * it without fetching again.
     */
    private ArrayList<CurrencyExchange> allCurrencies;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracking.track(Tracking.TRACK_KEYS.CURRENCY);

        View view = inflater.inflate(R.layout.fragment_currency, container, false);
        User user = User.getInstance();
        homeCountry = user.getHomeCountry();

        countries = Country.getIso2Country();

        // The label starts out with today's date, so it is white until a fetch supplies the real
        // timestamp.
        setLastupdate(view, new Date());

        final Button listButton = (Button) view.findViewById(R.id.button1);
        // findViewById called on the button with its own id returns the button itself, so the
        // listener is set on listButton.
        listButton.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CurrencyListFragment fragment = CurrencyListFragment.newInstance(new CurrencyListFragment.Callback() {
                    @Override
                    public void onCountrySelected(Country country) {
                        // Flag 0 pops everything above the STACK_CURRENCY entry but keeps that
                        // entry, which closes the country list and returns here.
                        getFragmentManager().popBackStack(MainActivity.STACK_CURRENCY, 0);
                        // Reselecting the current home country skips both the save and the reload.
                        if (!country.iso.equalsIgnoreCase(homeCountry)) {
                            User user = User.getInstance();
                            user.setHomeCountry(country.iso);
                            homeCountry = country.iso;
                            setupListButton(listButton, country);

                            // Rates depend on the base currency, so a new home country needs a
                            // fresh fetch; the task shows the cached list again while it runs.
                            new CurrencyTask().execute();
                        }
                    }
                });

                getFragmentManager().beginTransaction().replace(R.id.master_fragment_container, fragment).addToBackStack("COUNTRY_LIST").commit();
                TLApplication.track("Currency_Base_currency");
            }
        });

        final EditText amountEdit = (EditText) view.findViewById(R.id.editText1);
        // TYPE_NULL keeps the keyboard from opening when the screen appears. The first touch
        // switches to decimal number input and then forwards the event, so the field still takes
        // focus and places the cursor.
        amountEdit.setInputType(InputType.TYPE_NULL);
        amountEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                amountEdit.onTouchEvent(event);
                return true;
            }
        });
        // Empty or unparsable text falls back to 100, and commas are turned into dots, so "12,5"
        // parses to 12.5.
        if (amountEdit.getText() != null && amountEdit.getText().length() > 0) {
            try {
                amount = Float.parseFloat(amountEdit.getText().toString().replace(",", "."));
            } catch (Exception e) {
                Log.e(TAG, "parsing amount", e);
                amount = 100f;
            }
        } else {
            amount = 100f;
        }

        amountEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean consumed = false;
                // Only key releases other than back trigger a recalculation; back is left
                // unconsumed so it can still leave the screen.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_BACK) {
                    doCalculation(amountEdit, keyCode == KeyEvent.KEYCODE_ENTER);                   // hide keyboard only on enter
                    consumed = true;
                }
                return consumed;
            }
        });
        // Recalculates on every text edit, including edits that produce no key event, and never
        // hides the keyboard.
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                doCalculation(amountEdit, false);
            }
        });

        Button info = (Button) view.findViewById(R.id.button2);
        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getActivity().getString(R.string.curr_info));
                builder.setTitle(R.string.curr_info_title);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setCancelable(false);
                builder.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        new CurrencyTask().execute();
        // countries.get returns null for a home country missing from the map, and setupListButton
        // then leaves the button text unchanged.
        setupListButton(listButton, countries.get(homeCountry));
        return view;
    }

    @Override
    public void onStart() {
        ((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_currency);
        // While this screen is visible, the window resizes for the keyboard so the list stays
        // reachable; onStop restores panning for other screens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onStart();
    }

    @Override
    public void onStop() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload:
                new CurrencyTask().execute();
                break;
        }

        // Reload is also passed to super rather than consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // With a favourite set, the last row is the favourite's CurrencyItem. Without one it is
        // the last itinerary currency, so that row opens the picker too.
        if (position == ((BaseAdapter) getListAdapter()).getCount() - 1) {      // last item is selectable only
            CurrencyListFragment fragment = CurrencyListFragment.newInstance(new CurrencyListFragment.Callback() {
                @Override
                public void onCountrySelected(Country country) {
                    getFragmentManager().popBackStack(MainActivity.STACK_CURRENCY, 0);
                    final User user = User.getInstance();
                    // The favourite only affects how the adapter is built, so rebuilding from
                    // allCurrencies is enough and no fetch is needed.
                    user.setOtherCountry(country.iso);
                    setupList(getView(), allCurrencies);
                }
            });

            getFragmentManager().beginTransaction().replace(R.id.master_fragment_container, fragment).addToBackStack("COUNTRY_LIST").commit();
            TLApplication.track("Currency_Favourite");
        }
    }

    private void setupList(View root, ArrayList<CurrencyExchange> allCurrencies) {
        // Task callbacks can arrive after the fragment is detached, when getActivity() would give
        // no context for the adapter.
        if (isAdded()) {
            CurrencyListAdapter adapter = new CurrencyListAdapter(getActivity(), allCurrencies);
            setListAdapter(adapter);
        }
    }

    private void setLastupdate(View root, Date d) {
        TextView lastUpdate = (TextView) root.findViewById(R.id.lastUpdate);
        // A date that is not on today's day is shown in red to flag stale rates; the date is
        // formatted in the medium style of the default locale.
        if (!DateUtils.equalDays(d, new Date())) {
            lastUpdate.setTextColor(getResources().getColor(R.color.red));
        } else {
            lastUpdate.setTextColor(getResources().getColor(R.color.white));
        }

        lastUpdate.setText(String.format(getString(R.string.stats_date), DateFormat.getDateInstance(DateFormat.MEDIUM).format(d)));
    }

    private void setupListButton(Button button, Country country) {
        // A null country leaves the button text as it was.
        if (country != null) {
            button.setText(getString(R.string.curr_home) + " - (" + country.currencyCode + ") " + country.currencyName);
        }
    }

    /**
     * Shows cached rates, fetches fresh rates for the current homeCountry, then replaces the list
     * and the update date.
     */
    private class CurrencyTask extends SimpleAsyncTask<Void, Void, ArrayList<CurrencyExchange>> {
        public CurrencyTask() {
            super(CurrencyFragment.this, false);
        }

        @Override
        protected void onPreExecute() {
            // The cached list is shown at once so the screen is not empty during the fetch; a null
            // cache leaves the list as it was.
            allCurrencies = (ArrayList<CurrencyExchange>) TLApplication.getDB().loadCurrency();
            if (allCurrencies != null) {
                setupList(getView(), allCurrencies);
            }
            super.onPreExecute();
        }

        @Override
        public ArrayList<CurrencyExchange> doInBackground() throws Exception {

            // homeCountry is read when the task runs, so a task started right after a country
            // change fetches the new base currency.
            String url = URLUtils.getCurrency(countries.get(homeCountry).currencyCode);
            CurrencyParser parser = new CurrencyParser(url);
            ArrayList<CurrencyExchange> currency = parser.parseCurrency();
            // An empty response becomes an exception, so onPostExecute never receives an empty
            // list and get(0) below stays in range.
            if (currency.isEmpty()) {
                throw new RuntimeException("Empty currency list for " + homeCountry);
            } else {
                return currency;
            }
        }

        @Override
        public void onPostExecute(ArrayList<CurrencyExchange> result, Fragment fragment, Activity activity) {
            allCurrencies = result;
            setupList(getView(), result);
            // The timestamp of the first entry stands for the whole list.
            setLastupdate(getView(), allCurrencies.get(0).timeStamp);
        }

        @Override
        protected boolean onException(Exception exception, Fragment fragment, Activity activity) {
            return true;
        }
    }

    /**
     * Flattens the rates into rows: a first header, each itinerary currency in order, then a
     * second header and the favourite if one matches. Example: FR (itinerary), US (favourite), GB
     * (neither) gives header1, FR, header2, US.
     */
    private class CurrencyListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final ArrayList<Item> list;

        public CurrencyListAdapter(Context context, ArrayList<CurrencyExchange> currencies) {
            this.inflater = LayoutInflater.from(context);
            list = new ArrayList<Item>();

            list.add(new SectionItem(context.getString(R.string.curr_group1), null));

            CurrencyExchange fav = null;
            User user = User.getInstance();
            for (CurrencyExchange ce : currencies) {
                // Attaches the Country to the shared CurrencyExchange; an unknown ISO code leaves
                // it null, and CurrencyItem then shows the bare code.
                ce.country = countries.get(ce.countryIsoCode);
                if (ce.isFromItinerary) {
                    list.add(new CurrencyItem(context, inflater, ce));
                }
                // If several entries match, the last one wins; a favourite that is also an
                // itinerary currency appears in both groups.
                if (ce.countryIsoCode.equalsIgnoreCase(user.getOtherCountry())) {     // favorite
                    fav = ce;
                }
            }

            if (fav != null) {
                list.add(new SectionItem(context.getString(R.string.curr_group2), null));
                list.add(new CurrencyItem(context, inflater, fav));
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
        public int getViewTypeCount() {
            // One view type per ItemType value, so a recycled section row is never handed to a
            // currency row.
            return Item.ItemType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = list.get(position).getView(inflater, convertView, parent);
            if (getItem(position) instanceof CurrencyItem) {
                // The divider shows only between two consecutive currency rows; it is hidden
                // before a section header and on the last row.
                if ((position + 1 < getCount()) && getItem(position + 1) instanceof CurrencyItem) {      // there is next and next is currency item
                    view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                }
            }

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return ((Item) getItem(position)).isEnabled();
        }
    }

    /**
     * Reads the outer amount on each getView, so rows reflect a new amount after
     * notifyDataSetChanged without rebuilding the adapter.
     */
    private class CurrencyItem implements Item {
        private final LayoutInflater inflater;
        private final Context context;
        private final CurrencyExchange currency;

        public CurrencyItem(Context context, LayoutInflater inflater, CurrencyExchange currency) {
            this.context = context;
            this.inflater = inflater;
            this.currency = currency;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.currencylist_item, parent, false);
            }
             ImageView flag = (ImageView) convertView.findViewById(R.id.imageView1);
            TextView country = (TextView) convertView.findViewById(R.id.textView3);
            TextView curr = (TextView) convertView.findViewById(R.id.textView4);
            TextView rate1 = (TextView) convertView.findViewById(R.id.textView1);
            TextView rate2 = (TextView) convertView.findViewById(R.id.textView2);

            // The flag drawable is looked up by the lowercased ISO code in the app's own package.
            flag.setImageResource(getResources().getIdentifier(currency.countryIsoCode.toLowerCase(Locale.US), "drawable", context.getPackageName()));

            if (currency.country != null) {
                country.setText(currency.country.name);
                curr.setText("(" + currency.country.currencyCode + ") " + currency.country.currencyName);
            } else {
                country.setText(currency.countryIsoCode);
                curr.setText("");
            }
            rate1.setVisibility(View.VISIBLE);
            rate2.setVisibility(View.VISIBLE);
            // Equal rates hide both conversion lines; otherwise both directions are shown.
            if (currency.rateFrom == currency.rateTo) {
                rate1.setVisibility(View.GONE);
                rate2.setVisibility(View.GONE);
            } else {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(2);
                nf.setMaximumFractionDigits(2);
                // Example: amount 100, rateFrom 0.9, codeFrom EUR, codeTo USD gives "100.00 EUR =
                // 90.00 USD", always with two decimals in the default locale's format.
                rate1.setText(nf.format(amount) + " " + currency.codeFrom + " = " + nf.format(amount * currency.rateFrom) + " " + currency.codeTo);
                rate2.setText(nf.format(amount) + " " + currency.codeTo + " = " + nf.format(amount * currency.rateTo) + " " + currency.codeFrom);
            }

            return convertView;
        }

        @Override
        public int getViewType() {
            return Item.ItemType.CURRENCY.ordinal();
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    /**
     * Shared by the key and text listeners: reparses the amount, optionally hides the keyboard,
     * then redraws the rows.
     */
    public void doCalculation(EditText amountEdit, boolean hideKeyboard) {
        try {
            String amountString = amountEdit.getText().toString();
            if ("".equals(amountString)) {
                amount = 100f;
            } else {
                amount = Float.parseFloat(amountString.replace(",", "."));       // replace , with . too
            }
        } catch (Exception e) {
            Log.e(TAG, "parsing amount", e);
            // Clearing the text fires afterTextChanged again, which parses the empty string as
            // 100, so the retry ends there.
            amountEdit.setText("");
            amount = 100f;
        }

        if (hideKeyboard) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(amountEdit.getWindowToken(), 0);
        }
        // No adapter exists until the cache or the fetch has supplied a list.
        if (getListAdapter() != null) {
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }
}
