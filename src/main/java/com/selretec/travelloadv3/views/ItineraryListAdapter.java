/*
 * Turns itinerary days into one flat list of rows (a date header per day, then that day's banner
 * and event rows) and binds each row through the row object's own getView. The adapter keeps
 * per-position checked and highlighted flags, which getTitleView reads on every bind. When a row
 * is checked and showAddButton is set, updateAddButtons animates that row open to reveal add-event
 * buttons above and below it. Event rows are filled by ViewHolder according to the event's ctp and
 * etp codes. Add-button clicks and banner-dialog choices are forwarded to MainActivity.
 */
package com.selretec.travelloadv3.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.ItineraryListFragment;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.TLBannerLocation;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLDay;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.cache.UrlControlledFileCache;
import com.selretec.travelloadv3.views.animation.ExpandableListItemAdapter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Positions in this adapter index both the local items list and the superclass's copy passed to
 * addAll, so the two must stay in the same order.
 */
public class ItineraryListAdapter extends ExpandableListItemAdapter<Item>
{

	/**
	 * Log tag used when ViewHolder.populate catches a binding failure.
	 */
	private static final String	TAG	= "TL.ItineraryActivity";

	/**
	 * Flattened rows in display order. getItemViewType and getPosition index this list directly.
	 */
	private final List<Item>	items;
	/**
	 * Maps a list position to its checked flag. Keys are positions, not events, so they no longer
	 * line up if the rows change.
	 */
	private SparseBooleanArray	selectedItems;
	/**
	 * Positions of events that share a cid prefix with a selected event. setNewSelection only adds
	 * to it; removeSelection and clearSelection rebuild it empty.
	 */
	private SparseBooleanArray	highlightItems;
	private final LayoutInflater	inflater;
	/**
	 * When true, the next bind of a checked event row expands it to show the add buttons.
	 */
	private boolean				showAddButton;
	private final MainActivity		mainActivity;
	/**
	 * Position whose add panel updateAddButtons opened, or -1 when none is open. This keeps
	 * repeated binds from toggling the animation again.
	 */
	private int addButtonsShownAt = -1;
	/**
	 * Used to re-parse the itinerary after a banner is blacklisted. A null value turns off
	 * expanding for every row.
	 */
	private ItineraryListFragment itineraryListFragment;

	/**
	 * Items must be built before clearSelection, because it sizes both flag arrays from
	 * items.size().
	 */
	public ItineraryListAdapter(ItineraryListFragment itineraryListFragment, MainActivity context, List<TLDay> itiDays) {
		super(context, R.layout.item_expandable, R.id.head, R.id.content_top);
		setSecondContentView(R.id.content_bottom);
		setActionViewResId(R.id.time_box);
		setLimit(1);
		this.itineraryListFragment = itineraryListFragment;
		inflater = LayoutInflater.from(context);
		items = getListItems(itiDays);
		addAll(items);
		getListItems(itiDays);
		clearSelection();
		mainActivity = context;
	}

	/**
	 * For each day this emits one header, then every event from getEvents(true) in order, wrapping
	 * banners as BannerItem. For example, days with 2 events and 0 events give [header, event,
	 * event, header]. An empty day list gives an empty list.
	 */
	public List<Item> getListItems(List<TLDay> itiDays) {

		final List<Item> items = new ArrayList<Item>();

		for (TLDay day : itiDays) {
			// Keeps only the day's ymd key, so the header text is derived from it each time the
			// row is bound.
			class ItinerarySectionItem extends SectionItem {

				private String	ymd;

				public ItinerarySectionItem(String ymd) {
					super(null, null);
					this.ymd = ymd;
				}

				@Override
				public View getView(LayoutInflater inflater2, View convertView, ViewGroup parent) {
					// The title fields are filled here rather than in the constructor, which is
					// why null is passed to super.
					title = DateUtils.getWeekdayString(this.ymd);
					titleRight = DateUtils.getDateString(this.ymd);
					return super.getView(inflater2, convertView, parent);
				}
			}
			items.add(new ItinerarySectionItem(day.ymd));
			for (TLEvent e : day.getEvents(true)) {
				if (e.isBanner()) {
					items.add(new BannerItem(e));
				} else {
					items.add(new EventItem(e));
				}
			}
		}

		return items;
	}

	/**
	 * The ordinal of the row's ItemType lets the list hand recycled views only to rows of the same
	 * kind.
	 */
	@Override
	public int getItemViewType(int position) {
		return items.get(position).getViewType();
	}

	@Override
	public int getViewTypeCount() {
		// There is one view type per ItemType constant, so every ordinal returned by getViewType
		// falls in range.
		return Item.ItemType.values().length;
	}

	/**
	 * Linear scan that matches on both cid and etp, so the OPEN and CLOS rows of the same cid are
	 * found separately. Returns -1 when no event row matches.
	 */
	public int getPosition(TLEvent event) {

		for (int position = 0; position < items.size(); position++) {

			if (items.get(position) instanceof ItineraryListAdapter.EventItem) {
				EventItem item = (EventItem) items.get(position);

				if (item.event.cid.equals(event.cid) && item.event.etp.equals(event.etp)) {
					return position;
				}
			}
		}

		return -1;
	}

	/**
	 * item.getView repopulates the holder, which resets background and text colours. The selection
	 * and highlight styling below must therefore come after that call, or it would be overwritten.
	 */
	@Override
	public View getTitleView(int position, View convertView, ViewGroup parent) {

		Item item = getItem(position);
		View retval = item.getView(inflater, convertView, parent);

		if (item instanceof ItineraryListAdapter.EventItem) {

			if (needsDivider(position)) {
				retval.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			} else {
				retval.findViewById(R.id.divider).setVisibility(View.GONE);
			}

			ViewHolder holder = (ViewHolder) retval.getTag();

			// A checked row may open its add panel and gets inverted colours. A highlighted row
			// only gets a lighter tint. In both of the other branches any panel this row opened is
			// asked to close.
			if (isPositionChecked(position)) {
				updateAddButtons( position, retval, parent, showAddButton );
				retval.findViewById(R.id.back).setBackgroundResource(R.color.selection_transparent);
				holder.invertTextColorAndIcons();
			} else if (isPositionHighlighted(position)) {
				updateAddButtons( position, retval, parent, false );
				retval.findViewById(R.id.back).setBackgroundResource(R.color.selection_very_transparent);
			} else {
				updateAddButtons( position, retval, parent, false );
			}

			// Only the no-content-today hint row gets a clickable area, which forwards the click
			// to the activity's itin_add view if that view exists. The listener is cleared in the
			// other branch because row views are recycled.
			ViewGroup clickArea = (ViewGroup) retval.findViewById(R.id.click_area);
			if (((EventItem) item).event.isNoContentTodayHint()) {
				clickArea.setVisibility(View.VISIBLE);
				clickArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View searchView = mainActivity.findViewById(R.id.itin_add);
						if (searchView != null) {
							searchView.performClick();
						}
					}
				});
			} else {
				clickArea.setVisibility(View.GONE);
				clickArea.setOnClickListener(null);
			}
		}

		return retval;
	}

	/**
	 * True only when this row and the next are both events, and either one is expanded or both
	 * share the same checked state. For example, if row 3 is checked, row 4 is not and neither is
	 * expanded, the result is false, so a selected block has no divider at its edge. The last row
	 * always gives false.
	 */
	private boolean needsDivider(int position) {

		boolean retval = false;
		Item item = getItem(position);

		if (position + 1 < getCount()) {
			if (item instanceof ItineraryListAdapter.EventItem && getItem(position + 1) instanceof ItineraryListAdapter.EventItem) {
				if (isExpanded(position) || isExpanded(position + 1)) {
					retval = true;
				} else if ((isPositionChecked(position) && isPositionChecked(position + 1)) || (!isPositionChecked(position) && !isPositionChecked(position + 1))) {
					retval = true;
				}
			}
		}
		return retval;
	}

	/**
	 * The first content view holds the "add before" buttons.
	 */
	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {
		return initAddEventView(position, convertView, true);
	}

	/**
	 * The second content view holds the same buttons with before set to false.
	 */
	@Override
	public View getContentView2(int position, View convertView, ViewGroup parent) {
		return initAddEventView(position, convertView, false);
	}

	/**
	 * Inflates the add-button layout unless a recycled view is given. It then wires seven buttons,
	 * each carrying its menu id, the row's event and the before flag. Rows that are not events get
	 * the view back unwired.
	 */
	public View initAddEventView(int position, View convertView, boolean before) {

		View retval = convertView;

		if (retval == null) {
			retval = inflater.inflate(R.layout.tl_event_list_item_add, null);
		}

		Item item = getItem(position);

		if (item instanceof ItineraryListAdapter.EventItem) {

			EventItem eventItem = (EventItem) item;

			// Matches the today tint that ViewHolder gives the title row, so an expanded today row
			// looks like one block.
			if (eventItem.event.isToday()) {
				retval.findViewById(R.id.back).setBackgroundResource(R.color.main_alpha);
			} else {
				retval.findViewById(R.id.back).setBackgroundResource(R.color.transparent);
			}
			retval.findViewById(R.id.drive).setOnClickListener(new OnAddEventClickListener(R.id.menu_drive, eventItem.event, before));
			retval.findViewById(R.id.rail).setOnClickListener(new OnAddEventClickListener(R.id.menu_transit, eventItem.event, before));
			retval.findViewById(R.id.flight).setOnClickListener(new OnAddEventClickListener(R.id.item2, eventItem.event, before));
			retval.findViewById(R.id.car).setOnClickListener(new OnAddEventClickListener(R.id.menu_car, eventItem.event, before));
			retval.findViewById(R.id.hotel).setOnClickListener(new OnAddEventClickListener(R.id.menu_hotel, eventItem.event, before));
			retval.findViewById(R.id.restaurant).setOnClickListener(new OnAddEventClickListener(R.id.menu_restaurant, eventItem.event, before));
			retval.findViewById(R.id.generic).setOnClickListener(new OnAddEventClickListener(R.id.menu_generic, eventItem.event, before));
		}

		return retval;
	}

	/**
	 * Runs after an expand or collapse animation to settle the dividers. INVISIBLE is used instead
	 * of GONE so that divider space stays in the layout.
	 */
	@Override
	public void onAnimationEnd(int position, Long wrapperId, ViewGroup animWrapperView, ViewGroup titleContentView, ViewGroup firstContentView, ViewGroup secondContentView) {

		if (isExpanded(position)) {

			// In an expanded checked row, the title and upper panel hide their dividers so they
			// read as one selected block.
			if (isPositionChecked(position)) {
				firstContentView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
				titleContentView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
			} else {
				firstContentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
				titleContentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			}

			if (needsDivider(position)) {
				secondContentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			} else {
				secondContentView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
			}

		} else {
			if (needsDivider(position)) {
				titleContentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			} else {
				titleContentView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Called on every bind, so it only acts on state changes. It opens a panel only when asked,
	 * when none is open and when the row is collapsed. It closes only when this row is the one
	 * recorded and is still expanded. For example, checking row 5 sets the field to 5 and
	 * animates. Later binds of row 5 do nothing. After unchecking, the next bind resets the field
	 * to -1 and collapses.
	 */
	private void updateAddButtons(int position, View v, ViewGroup parent, boolean show) {

		if ( show && addButtonsShownAt == -1 && !isExpanded(position) ) {
			addButtonsShownAt = position;
			startAnimation( parent );
		} else if ( !show && addButtonsShownAt == position && isExpanded(position) ) {
			addButtonsShownAt = -1;
			startAnimation( parent );
		}
	}

	/**
	 * Stores the flag, marks related events as highlighted, then redraws. Earlier highlights are
	 * kept.
	 */
	public void setNewSelection(int position, boolean selectionValue) {

		selectedItems.put(position, selectionValue);
		highlightReleatedItems( getItem(position) );
		notifyDataSetChanged();
	}

	/**
	 * Positions with no entry read as unchecked.
	 */
	public boolean isPositionChecked(int position) {

		Boolean result = selectedItems.get(position);
		return result == null ? false : result;

	}

	/**
	 * Returns the live array, not a copy. clearSelection replaces the array object, so a reference
	 * taken earlier goes stale.
	 */
	public SparseBooleanArray getCurrentCheckedPosition() {

		return selectedItems;
	}

	/**
	 * Drops one checked position but clears every highlight.
	 */
	public void removeSelection(int position) {

		selectedItems.delete(position);
		clearHighlights();
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds both flag arrays empty, using the row count as their starting capacity.
	 */
	public void clearSelection() {

		selectedItems = new SparseBooleanArray(items.size() );
		clearHighlights();
		notifyDataSetChanged();
	}

	/**
	 * Event rows are disabled only for the no-content-today hint, which is handled by its click
	 * area instead. All other rows decide for themselves.
	 */
	@Override
	public boolean isEnabled(int position) {
		Item item = getItem(position);
		return item instanceof ItineraryListAdapter.EventItem ? !((ItineraryListAdapter.EventItem)item).getEvent().isNoContentTodayHint() : item.isEnabled();
	}

	/**
	 * Compares the cid text before the first "/". For example, "AB/1" and "AB/2" both give "AB",
	 * so both rows are highlighted, including the selected one. A cid without a slash is compared
	 * whole. Rows that are not events trigger nothing.
	 */
	private void highlightReleatedItems(Item item) {

		if ( item instanceof ItineraryListAdapter.EventItem ) {
			for ( int position = 0; position < getCount(); position++ ) {
				Item lItem = getItem( position );
				if ( lItem instanceof ItineraryListAdapter.EventItem ) {
					if ( ((EventItem)lItem).getEvent().cid.split("/")[0].equals(((EventItem)item).getEvent().cid.split("/")[0]) ) {
						highlightItems.put(position, true);
					}
				}
			}
		}
	}

	private boolean isPositionHighlighted(int position) {

		Boolean result = highlightItems.get( position );
		return result == null ? false : result;
	}

	private void clearHighlights() {
		highlightItems = new SparseBooleanArray(items.size() );
	}

	/**
	 * Only takes effect on the next bind of a checked row.
	 */
	public void setShowAddbutton(boolean showAddBtn) {

		showAddButton = showAddBtn;
	}

	/**
	 * Row that wraps one TLEvent and renders it through a ViewHolder kept in the view's tag.
	 */
	public class EventItem implements Item
	{
		public static final int	BACKGROUND_NORMAL		= R.drawable.list_item_selector;
		public static final int	BACKGROUND_HIGHLIGHTED	= R.color.selection_very_transparent;
		public static final int	BACKGROUND_SELECTED		= R.color.selection_transparent;

		private final TLEvent	event;

		public EventItem(TLEvent event) {

			this.event = event;
		}

		/**
		 * A recycled view always comes from the same view type, so its tag is already a
		 * ViewHolder. populate rebinds it to this event.
		 */
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tl_event_list_item, null);
				ViewHolder holder = new ViewHolder( mainActivity, convertView );
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.populate(event);
			return convertView;
		}

		@Override
		public int getViewType() {
			return ItemType.EVENT.ordinal();
		}

		public TLEvent getEvent() {

			return event;
		}

		@Override
		public boolean isEnabled() {

			return true;
		}
	}

	/**
	 * Row that shows a banner image and, on tap, a menu of the banner's locations.
	 */
	public class BannerItem implements Item
	{
		private TLEvent	banner;

		public BannerItem(TLEvent banner) {

			this.banner = banner;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.banner_item, null);
			}

			final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);

			// A new background task starts on every bind. The image path comes from the future
			// itinerary's cam.img, not from this banner's event. Any exception yields null, and
			// the image view is then hidden.
			new AsyncTask<Void, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(Void... voids) {
					Bitmap newBitmap = null;
					try {
						String img = TLItinerary.getFutureItinerary().cam.img;
						newBitmap = getBannerCache().loadBitmap(img, false, false);

					} catch (Exception e) {
						e.printStackTrace();
					}

					return newBitmap;
				}

				@Override
				protected void onPostExecute(Bitmap bitmapBackground) {

					if (bitmapBackground != null) {
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageBitmap(bitmapBackground);
					} else {
						imageView.setVisibility(View.GONE);
					}

				}
			}.execute();

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showBannerLocationDialog(banner);

				}
			});

			return convertView;
		}

		@Override
		public boolean isEnabled() {

			return true;
		}

		@Override
		public int getViewType() {

			return ItemType.BANNER.ordinal();
		}

		/**
		 * Menu entries are the location names plus one final blacklist entry. For example, two
		 * locations give three entries. which 0 or 1 opens hotel search for that location, and
		 * which 2 blacklists the banner and re-parses the itinerary.
		 */
		public void showBannerLocationDialog(final TLEvent banner) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					
					if (which<banner.loc.size()) {
						mainActivity.openHotelSearchFromBannerLocation(banner.loc.get(which));
					} else if (which==banner.loc.size()) {
						User.getInstance().addToBannerBlacklist(banner);
						itineraryListFragment.parseItinerary(true, true);
					}
				}
			};
			
			String[] locstr = new String[banner.loc.size()+1];
			
			List<TLBannerLocation> locs = banner.loc;
			
			for (int i=0; i<locs.size(); ++i) {
				locstr[i]=banner.loc.get(i).nam;
			}
			locstr[locstr.length-1] = mainActivity.getString(R.string.add_banner_blacklist);
			
			builder.setItems(locstr, listener);
			
			AlertDialog a = builder.create();
			a.show();

		}
	}

	/**
	 * Caches the subviews of one event row so rebinding does not search the layout again.
	 */
	public static class ViewHolder
	{

		public TLEvent		event;
		public JSONRoute	route;

		public Context		ctx			= null;
		public ViewGroup	back		= null;
		public ViewGroup	time		= null;
		public ImageView	ctpImage	= null;
		public TextView		line1		= null;
		public TextView		line2		= null;
		public TextView		startTime	= null;
		public TextView		endTime		= null;
		public ImageView	startArrow	= null;
		public ImageView	endArrow	= null;
		public TextView		line3		= null;
		public ImageView	status		= null;
		private ImageView	statusManuallyAdded;
		public TextView		term1		= null;
		public TextView		term2		= null;
		public ImageView	marker		= null;
		public LinearLayout	timeBox		= null;

		public ViewHolder(Context context, View v) {
			ctx = context;
			back = (ViewGroup) v.findViewById(R.id.back);
			time = (ViewGroup) v.findViewById(R.id.relativeLayout1);
			ctpImage = (ImageView) v.findViewById(R.id.event_icon);
			line1 = (TextView) v.findViewById(R.id.line1);
			line2 = (TextView) v.findViewById(R.id.line2);
			line3 = (TextView) v.findViewById(R.id.line3);
			startTime = (TextView) v.findViewById(R.id.start_time);
			endTime = (TextView) v.findViewById(R.id.end_time);
			status = (ImageView) v.findViewById(R.id.status_light);
			statusManuallyAdded = (ImageView) v.findViewById(R.id.status_manually);
			startArrow = (ImageView) v.findViewById(R.id.startArrow);
			endArrow = (ImageView) v.findViewById(R.id.endArrow);
			term1 = (TextView) v.findViewById(R.id.textView6);
			term2 = (TextView) v.findViewById(R.id.textView7);
			marker = (ImageView) v.findViewById(R.id.marker);
			timeBox = (LinearLayout) v.findViewById(R.id.time_box);
		}

		/**
		 * Resets every view, then applies the type-specific rules with today tinting. If that
		 * throws, the rules are tried again without tinting. A second failure is only logged,
		 * which may leave the rules partly applied.
		 */
		void populate(TLEvent inEvent) {

			this.event = inEvent;

			resetViews( event );

			try {
				setupViews( event, inEvent.isToday() );
			} catch (Exception e) {
				Log.e(TAG, "", e);
				try {
					setupViews( event, false );
				} catch (Exception ex) {
					Log.e(TAG, "", ex);
				}
			}

		}

		/**
		 * Restores every property a previous bind could have changed, because row views are reused
		 * for other events.
		 */
		private void resetViews(TLEvent inEvent) {
			startTime.setText(inEvent.getStartTimeString());
			endTime.setText(inEvent.getEndTimeString());
			startTime.setVisibility(View.VISIBLE);
			endTime.setVisibility(View.VISIBLE);
			status.setVisibility(View.GONE);
			statusManuallyAdded.setVisibility( inEvent.isManuallyAdded(true) ? View.VISIBLE : View.GONE );
			term1.setVisibility(View.VISIBLE);
			term1.setText(getTrackString(inEvent, true));
			term2.setVisibility(View.VISIBLE);
			term2.setText(getTrackString(inEvent, false));
			endArrow.setVisibility(View.GONE);
			startArrow.setVisibility(View.GONE);
			line1.setText(inEvent.getSummary());
			// The regex matches a literal backslash followed by n in the text and replaces it with
			// a space, keeping the line single.
			line2.setText(inEvent.dlo.replaceAll("\\\\n", " "));
			line2.setEllipsize(TextUtils.TruncateAt.END);
			line2.setSingleLine(true);
			line2.setLineSpacing(0, 1);
			// The arrival line is shown only when it differs from departure. INVISIBLE keeps the
			// row height steady.
			if (!inEvent.alo.equals(inEvent.dlo)) {
				line3.setText(inEvent.alo.replaceAll("\\\\n", " "));
				line3.setVisibility(View.VISIBLE);
			} else {
				line3.setText("");
				line3.setVisibility(View.INVISIBLE);
			}
			line3.setEllipsize(TextUtils.TruncateAt.END);
			line3.setSingleLine(true);
			ctpImage.setVisibility(View.VISIBLE);
			ctpImage.setImageResource(inEvent.getIconSmall());
			marker.setVisibility(View.GONE);
			timeBox.setVisibility(View.VISIBLE);
			line1.setTextColor(Color.BLACK);
			line2.setTextColor(Color.BLACK);
			line3.setTextColor(Color.BLACK);

			// For OPEN rows the arrival line is greyed, and for CLOS rows the departure line is
			// greyed.
			if (!inEvent.isNoContentTodayHint()) {
				if (inEvent.etp.equalsIgnoreCase("OPEN")) {
					line3.setTextColor(ctx.getResources().getColor(R.color.main_grayout_font));
				}
				if (inEvent.etp.equalsIgnoreCase("CLOS")) {
					line2.setTextColor(ctx.getResources().getColor(R.color.main_grayout_font));
				}
			}

			startTime.setTextColor(Color.BLACK);
			endTime.setTextColor(Color.BLACK);
			term1.setTextColor(Color.BLACK);
			term2.setTextColor(Color.BLACK);
			back.setBackgroundResource(R.drawable.list_item_selector);
		}

		/**
		 * Runs after resetViews and overrides its defaults. The order of blocks matters, because
		 * later branches, such as CAR, undo arrows and times set by the OPEN/CLOS block.
		 */
		private void setupViews(TLEvent inEvent, boolean today) {

			if (today) {
				back.setBackgroundResource(R.color.main_alpha);
			}
			if (inEvent.man.equalsIgnoreCase("y")) {
				marker.setVisibility(View.VISIBLE);
			}
			if (inEvent.isNew()) {
				status.setVisibility(View.VISIBLE);
			}

			// Swaps in the formatted address unless it already equals the other line, which avoids
			// showing the same text twice.
			if (!inEvent.isNoContentTodayHint()) {
				if (inEvent.etp.equalsIgnoreCase("OPEN") && !line2.getText().toString().equals(inEvent.getArrivalAddressString())) {
					line3.setText(inEvent.getArrivalAddressString());
				}
				if (inEvent.etp.equalsIgnoreCase("CLOS") && !line3.getText().toString().equals(inEvent.getDepartureAddressString())) {
					line2.setText(inEvent.getDepartureAddressString());
				}
			}

			if (inEvent.etp.equalsIgnoreCase("OPEN")) {
				endTime.setVisibility(View.GONE);
				endArrow.setVisibility(View.VISIBLE);
			} else if (inEvent.etp.equalsIgnoreCase("CLOS")) {
				startArrow.setVisibility(View.VISIBLE);
				startTime.setVisibility(View.GONE);
			}

			// Kinds with an empty branch keep the layout left by the steps above. Any ctp not
			// listed hides the icon.
			if (inEvent.ctp.equalsIgnoreCase("FLIGHT")) {
				// flights keep the default layout
			} else if (inEvent.ctp.equalsIgnoreCase("CAR")) {
				term1.setVisibility(View.INVISIBLE);
				term2.setVisibility(View.VISIBLE);
				if (inEvent.etp.equalsIgnoreCase("OPEN")) {
					term2.setText(inEvent.dib);
				} else if (inEvent.etp.equalsIgnoreCase("CLOS")) {
					term2.setText(inEvent.aib);
				}
				startTime.setVisibility(View.VISIBLE);
				endTime.setVisibility(View.VISIBLE);
				startArrow.setVisibility(View.GONE);
				endArrow.setVisibility(View.GONE);
			} else if (inEvent.ctp.equalsIgnoreCase("RAIL") || inEvent.ctp.equalsIgnoreCase("RAILBUS") ||
							inEvent.ctp.equalsIgnoreCase("RAILSHIP") || inEvent.ctp.equalsIgnoreCase("RAILWALK") ||
							inEvent.ctp.equalsIgnoreCase("RAILANDFLY")) {
				// rail events keep the default layout
			} else if (inEvent.ctp.equalsIgnoreCase("HOTEL")) {
				// Hotel rows use the second line for check-in or check-out wording and hide both
				// term fields.
				if (inEvent.etp.equalsIgnoreCase("OPEN")) {
					endTime.setVisibility(View.GONE);
					endArrow.setVisibility(View.VISIBLE);
					line3.setText(R.string.event_checkin);
					line3.setTextColor(ctx.getResources().getColor(R.color.main_grayout_font));
				} else if (inEvent.etp.equalsIgnoreCase("CLOS")) {
					startTime.setVisibility(View.GONE);
					startArrow.setVisibility(View.VISIBLE);
					line2.setText(inEvent.alo.replaceAll("\\\\n", " "));
					line2.setTextColor(ctx.getResources().getColor(R.color.black));
					line3.setText(R.string.event_checkout);
					line3.setTextColor(ctx.getResources().getColor(R.color.main_grayout_font));
				}
				term1.setVisibility(View.INVISIBLE);
				term2.setVisibility(View.INVISIBLE);
				term1.setText("");
				term2.setText("");
			} else if (inEvent.ctp.equalsIgnoreCase("DRIVE")) {
				term1.setVisibility(View.VISIBLE);
				try {
					term1.setText(NumberFormat.getNumberInstance().format(Double.valueOf(inEvent.dib)));
				} catch (NumberFormatException nfe) {
					term1.setText(inEvent.dib);
				}
				term2.setVisibility(View.VISIBLE);
				term2.setText(inEvent.aib);
			} else if (inEvent.ctp.equalsIgnoreCase("WALK")) {
				term1.setVisibility(View.VISIBLE);
				try {
					term1.setText(NumberFormat.getNumberInstance().format(Double.valueOf(inEvent.dib)));
				} catch (NumberFormatException nfe) {
					term1.setText(inEvent.dib);
				}
				term2.setVisibility(View.VISIBLE);
				term2.setText(inEvent.aib);
			} else if (inEvent.ctp.equalsIgnoreCase("RESTAURANT")) {
				TLData phone = inEvent.getComponentData("phone");
				if (phone != null) {
					line3.setText(phone.val);
				} else {
					line3.setText(R.string.no_phone);
				}
			} else if (inEvent.ctp.equalsIgnoreCase("EVENT")) {
				// generic events keep the default layout
			} else if (inEvent.ctp.equalsIgnoreCase("EMPTY")) {
				// Empty rows show the current clock time as the start time.
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());				
				startTime.setVisibility(View.VISIBLE);
				startTime.setText(formatter.format(new Date()));
			} else {
				ctpImage.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Posted so it runs after layout, when getLayout is available. getEllipsisCount(0) above 1
		 * means more than one character was cut from the first line. OPEN rows then let line2 wrap
		 * to two lines. CLOS rows move line3's text and colour into a two-line line2.
		 */
		public void wrapTwoLinesIfNeeded(final TLEvent inEvent) {

			line2.post(new Runnable() {

				@Override
				public void run() {
					if (inEvent.etp.equalsIgnoreCase("OPEN")) {
						if (line2.getLayout() != null && line2.getLayout().getEllipsisCount(0) > 1) {
							line2.setSingleLine(false);
							line2.setMaxLines(2);
							line2.setLineSpacing(0, 1.25f);
							line3.setVisibility(View.GONE);
						}
					} else if (inEvent.etp.equalsIgnoreCase("CLOS")) {
						if (line3.getLayout() != null && line3.getLayout().getEllipsisCount(0) > 1) {
							line3.setVisibility(View.GONE);
							line2.setSingleLine(false);
							line2.setMaxLines(2);
							line2.setTextColor(line3.getTextColors().getDefaultColor());
							line2.setLineSpacing(0, 1.25f);
							line2.setText(line3.getText());
						}
					}
				}
			});
		}

		/**
		 * Flight and rail values of 1 to 3 characters get a label prefix. For example, rail dib
		 * "7" becomes the rail_track label plus " 7". Longer or empty values are returned
		 * unchanged.
		 */
		private String getTrackString(TLEvent inEvent, boolean departure) {

			String trackString = departure ? inEvent.dib : inEvent.aib;

			if (inEvent.ctp.equalsIgnoreCase("FLIGHT")) {
				if (departure) {
					if (inEvent.dib.length() <= 3 && inEvent.dib.length() > 0)
						trackString = ctx.getString(R.string.flight_term) + " " + inEvent.dib;
				} else {
					if (inEvent.aib.length() <= 3 && inEvent.aib.length() > 0)
						trackString = ctx.getString(R.string.flight_term) + " " + inEvent.aib;
				}
			} else if (inEvent.ctp.equalsIgnoreCase("RAIL")) {
				if (departure) {
					if (inEvent.dib.length() <= 3 && inEvent.dib.length() > 0)
						trackString = ctx.getString(R.string.rail_track) + " " + inEvent.dib;
				} else {
					if (inEvent.aib.length() <= 3 && inEvent.aib.length() > 0)
						trackString = ctx.getString(R.string.rail_track) + " " + inEvent.aib;
				}
			}

			return trackString;
		}

		/**
		 * White text and icon for the selected background. The next populate call restores the
		 * defaults.
		 */
		public void invertTextColorAndIcons() {

			line1.setTextColor(Color.WHITE);
			line2.setTextColor(Color.WHITE);
			line3.setTextColor(Color.WHITE);
			startTime.setTextColor(Color.WHITE);
			endTime.setTextColor(Color.WHITE);
			term1.setTextColor(Color.WHITE);
			term2.setTextColor(Color.WHITE);
			ctpImage.setImageResource(event.getIconWhite());
		}
	}

	/**
	 * Carries the add-button's menu id and the target event. A click passes AddEventData(event,
	 * before) to the activity and records an analytics event.
	 */
	class OnAddEventClickListener implements View.OnClickListener
	{

		TLEvent	event;
		int menuId;
		boolean before;

		public OnAddEventClickListener(int menuId, TLEvent event, boolean before) {
			this.menuId = menuId;
			this.event = event;
			this.before = before;
		}

		@Override
		public void onClick(View v) {
			mainActivity.onAddEventItemSelected( this.menuId, new AddEventData( this.event, before ) );
			TLApplication.track("Itinerary_Event_Longpress");
		}
	}

	/**
	 * Builds a new cache object on each call, configured with a fixed prefix and suffix.
	 */
	public static UrlControlledFileCache getBannerCache() {
		return new UrlControlledFileCache("banner-", ".bitmap");
	}

	/**
	 * Every row is expandable when a fragment was supplied, and none are when it is null.
	 */
	@Override
	public boolean isExpandingEnabled(int position) {
		return itineraryListFragment != null;
	}
}
