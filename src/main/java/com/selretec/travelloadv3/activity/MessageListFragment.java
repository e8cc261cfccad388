/*
 * Shows trip reminders followed by messages, and refreshes them on each start, on pull-to-refresh
 * and on the reload menu item. refresh() first builds the list from the messages TLMessageList
 * already holds, then runs MessageTask. That task records the dat of those messages in
 * oldMessageDats and fetches the list again in the background. After a successful fetch
 * alreadyLoaded is set, so later starts reuse the held list; pull-to-refresh and reload clear the
 * flag first. Taps open event details, a filtered trip list or push preferences, and long messages
 * expand in place through MessageListAdapter.
 */
package com.selretec.travelloadv3.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLMessage;
import com.selretec.travelloadv3.model.TLMessageList;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.SectionItem;
import com.selretec.travelloadv3.views.animation.ExpandableListItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MessageListFragment extends ListFragment {
	
	private static final String	TAG	= "travelloadV3.MessageListFragment";
	
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Dat values of messages held before the latest fetch; a message whose dat is absent here gets
	 * the new badge. MessageTask writes it on its worker thread and getItems reads it on the UI
	 * thread, hence the synchronized wrapper.
	 */
	private Set<String> oldMessageDats = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Last task started by refresh(), kept so onPause can cancel it.
	 */
	private MessageTask messageTask;
	/**
	 * True after a fetch has succeeded; while it holds, MessageTask shows the held messages
	 * instead of fetching.
	 */
	private boolean alreadyLoaded;
	
	public static MessageListFragment newInstance() {
		MessageListFragment f = new MessageListFragment();
		return f;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		alreadyLoaded = false;
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		ListView lv = (ListView) result.findViewById(android.R.id.list);
		// A transparent divider hides the ListView's own separators, since rows draw their own
		// divider in getTitleView.
		lv.setDivider(getResources().getDrawable(R.color.transparent));
		return result;
	}
	
	
	/**
	 * Replaces the adapter with a new one built from the current reminders and the given messages,
	 * with new badges taken from oldMessageDats. Runs on the UI thread once the view exists, as it
	 * uses getListView().
	 */
	private ListAdapter loadData(List<TLMessage> messages) {
		MessageListAdapter adapter = new MessageListAdapter(getActivity(),
				getItems(Reminder.getAllReminders(), messages, oldMessageDats));
		adapter.setAbsListView(getListView());
		setListAdapter(adapter);

		return adapter;
	}

	/**
	 * Shows the held messages at once, then starts a MessageTask, which fetches only when
	 * alreadyLoaded is false.
	 */
	public void refresh() {
		loadData(TLMessageList.getMessages());
		messageTask = new MessageTask();
		messageTask.execute();
	}
	
	@Override
    public void onStart() {
		((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_message);
        ViewGroup viewGroup = (ViewGroup) getView();
        mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());
        mPullToRefreshLayout.setId(R.id.ptr_layout);
        // The pull-to-refresh layout is inserted into this fragment's view on every start and
        // removed again in onStop, so the two steps must stay paired.
        ActionBarPullToRefresh.from(getActivity()).insertLayoutInto((ViewGroup) getView()).theseChildrenArePullable(new int[] { 
                android.R.id.list, android.R.id.empty }).listener(new OnRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
                // Clearing the flag first makes MessageTask fetch rather than reuse the held list.
                alreadyLoaded = false;
                refresh();
            }
        }).setup(mPullToRefreshLayout);
        
        refresh();
        super.onStart();
    }
	
	@Override
	public void onPause() {
		if (messageTask != null) {
			// Stops a running fetch when the fragment leaves the foreground; the next onStart
			// starts a new one.
			messageTask.cancel(true);
		}
		super.onPause();
	}
	
	@Override
    public void onStop() {
        super.onStop();
        // Detaches the attacher before the inserted layout is removed, undoing what onStart set
        // up.
        mPullToRefreshLayout.setPullToRefreshAttacher(null);
        Utils.removeInsertedLayout((ViewGroup) getView(), mPullToRefreshLayout);
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		MessageListAdapter adapter = (MessageListAdapter) getListAdapter();
		// Section header rows match neither type, so tapping them does nothing.
		if (adapter.getItemViewType(position) == Item.ItemType.MESSAGE.ordinal()) {
			TLApplication.track(Item.ItemType.MESSAGE);
			MessageItem item = (MessageItem) adapter.getItem(position);
			String compId = item.message.getCompId();
			// If the event is not in the future itinerary, openDetails returns false and nothing
			// is shown.
			if (compId != null) {
				openDetails(compId);
			} else {
				// Is tripId given?
				if (!TLItinerary.getFutureItinerary().getCalendarFilteredByCid(
						item.message.tid).isEmpty()) {
					((MainActivity) getActivity())
							.openFilteredTripList(item.message.tid,
									item.message.sub, true);
				} else {
					// Reached when the trip id matches no entry of the future calendar.
					ErrorUtils.showInfo(getFragmentManager(), R.string.message_no_data);
				}
			}
		} else if (adapter.getItemViewType(position) == Item.ItemType.REMINDER.ordinal()) {
			ReminderItem reminder = (ReminderItem) adapter.getItem(position);
			String reminderCid = reminder.reminder.getCid();
			// A reminder with an empty cid has no event to open, so push settings are shown
			// instead.
			if ("".equals(reminderCid)) {
				((MainActivity) getActivity()).showPushPreferences();
			} else {
				if (!openDetails(reminderCid)) {
					ErrorUtils.showInfo(getFragmentManager(), R.string.message_no_data);
				}
			}
		}
	}

	private boolean openDetails(String compId) {
		// Only the future itinerary is searched, so an id found nowhere in it gives false.
		TLCalendar cal = TLItinerary.getFutureItinerary().cal;
		TLEvent event = cal.getEvent(compId);
		if (event != null) {
			((MainActivity) getActivity()).openEventDetails(event, false);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_reload:
			// Works like pull-to-refresh: clear the flag so the next task fetches.
			alreadyLoaded = false;
			refresh();
			break;
		default:
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the flat row list: a reminders header, then each reminder, or one placeholder if
	 * there are none, then a messages header and one row per message. For example, two reminders
	 * and three messages give 2 + 2 + 3 = 7 items. With an empty oldMessageDats every message
	 * shows the new badge.
	 */
	private List<Item> getItems(List<Reminder> reminders, List<TLMessage> messages, Set<String> oldMessageDats) {
		List<Item> items = new ArrayList<Item>();
		
		items.add(new SectionItem(this.getActivity().getString(R.string.msg_reminder),null));
		if (reminders.size() == 0) {
			items.add(new ReminderItem(Reminder.getNoReminder()));
		} else {
			for (Reminder r : reminders) {
				items.add(new ReminderItem(r));
			}
		}

		items.add(new SectionItem(this.getActivity().getString(R.string.msg_messages),null));
		for (TLMessage message : messages) {
			items.add(new MessageItem(message, !oldMessageDats.contains(message.dat)));
		}
		return items;
	}

	/**
	 * Maps the message type to a logo: 1 gives the message image, 2 the flight image, and any
	 * other number the no-content image. The type must be a decimal integer string, or
	 * Integer.valueOf throws NumberFormatException.
	 */
	private int getTypeImage(String type) {
		int img = R.drawable.no_content_big;
		int numType = Integer.valueOf(type);
		switch (numType) {
		case 1:
			img = R.drawable.message_big;
			break;
		case 2:
			img = R.drawable.flight_big;
			break;
		}
		return img;
	}

	/**
	 * Row for one reminder, showing a logo chosen by ctp and, when an event is attached, its
	 * destination, summary and time until departure.
	 */
	private class ReminderItem implements MessageListItem {
		private final Reminder reminder;

		
		public ReminderItem(Reminder reminder) {
			this.reminder = reminder;
		}
	
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup root) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_message_list, null);
				holder = new ViewHolder();
				holder.logo = (ImageView) convertView.findViewById(R.id.message_logo);
				holder.title = (TextView) convertView.findViewById(R.id.message_title);
				holder.text = (TextView) convertView.findViewById(R.id.message_text);
				holder.message = (TextView) convertView.findViewById(R.id.message_message);
				holder.time = (TextView) convertView.findViewById(R.id.message_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			showOrHide(holder.title, reminder.getTitle());
			showOrHide(holder.text, reminder.getText());
			
			// Message and time are reset first because a recycled view may still show another
			// row's values.
			holder.message.setVisibility(View.GONE);
			holder.message.setText("");
			
			holder.logo.setImageResource(R.drawable.no_content_big);
			holder.time.setVisibility(View.GONE);
			
			// ctp is compared ignoring case; any value other than FLIGHT, DRIVE or RAIL keeps the
			// no-content logo.
			if (reminder.getCtp().equalsIgnoreCase("FLIGHT")) {
				holder.logo.setImageResource(R.drawable.flight_big);
			} else if (reminder.getCtp().equalsIgnoreCase("DRIVE")) {
				holder.logo.setImageResource(R.drawable.drive_big);
			} else if (reminder.getCtp().equalsIgnoreCase("RAIL")) {
				holder.logo.setImageResource(R.drawable.rail_big);
			}

			// Extended data about the event
			TLEvent event = reminder.getEvent();
			
			if (event != null) {
				showOrHide(holder.title, reminder.getEvent().getSummaryDestination());
				String reminderText = reminder.getEvent().getSummary();
				// Walk and drive events show the component's distance data instead of the summary.
				if (reminder.getEvent().isWalkDrive()) {
					reminderText = getString(R.string.distance)
							+ " "
							+ reminder.getEvent().getComponent()
									.getData("distance").val;
				}
				showOrHide(holder.text, reminderText);
				holder.message.setVisibility(View.VISIBLE);
				holder.message.setText("");
				Date date = event.getDepartureDate();
				if (date != null) {
					holder.time.setVisibility(View.VISIBLE);
					// Whole minutes from now until departure, truncated toward zero; a departure
					// already past gives zero or less and takes the minutes text.
					long delta = (date.getTime() - new Date().getTime()) / 1000 / 60;
					String inText = getActivity().getText(R.string.in_time)
							.toString();
					// Under 120 minutes the text is in minutes, up to 48 whole hours it is in
					// hours, and beyond that in days. For example, 90 gives 90 minutes and 300
					// gives 5 hours; 3000 gives 50 hours, which is over 48, so 3000 / 60 / 24 = 2
					// days.
					if (delta < 120) {
						holder.time.setText((inText + " " + delta + " " + getActivity()
								.getText(R.string.minutes)));
					} else {
						if (delta / 60 <= 48)
							holder.time.setText((inText + " " + delta / 60 + " " + getActivity()
									.getText(R.string.hours)));
						else {
							long days = delta / 60 / 24;
							holder.time.setText((inText + " " + days
									+ (days > 1 ? " " + getActivity().getString(R.string.days)
											: " " + getActivity().getString(R.string.day))));
						}
					}
				}

			}

			return convertView;
		}
		
		/**
		 * Null or empty text hides the view, so the row closes up instead of leaving a blank line.
		 */
		void showOrHide(TextView tv, String value) {
			if (value != null && !"".equals(value)) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(value);
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean isExpandable() {
			return false;
		}

		@Override
		public int getViewType() {
			return Item.ItemType.REMINDER.ordinal();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Row for one message; isNew decides whether the new badge shows.
	 */
	private class MessageItem implements MessageListItem {
		TLMessage message;
		private boolean isNew;

		public MessageItem(TLMessage message, boolean isNew) {
			this.message = message;
			this.isNew = isNew;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup root) {
			ViewHolder holder;
			// This holder also caches more, status and back, which only message rows use.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_message_list, null);
				holder = new ViewHolder();
				holder.logo = (ImageView) convertView.findViewById(R.id.message_logo);
				holder.title = (TextView) convertView.findViewById(R.id.message_title);
				holder.text = (TextView) convertView.findViewById(R.id.message_text);
				holder.message = (TextView) convertView.findViewById(R.id.message_message);
				holder.more = (TextView) convertView.findViewById(R.id.more);
				holder.time = (TextView) convertView.findViewById(R.id.message_time);
				holder.status = (ImageView) convertView.findViewById(R.id.status_new);
				holder.back = (ViewGroup) convertView.findViewById(R.id.back);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Both branches set the background because a recycled view may carry the other one.
			if (message.isToday()) {
				holder.back.setBackgroundResource(R.drawable.list_item_selector_main_alpha);
			} else {
				holder.back.setBackgroundResource(R.drawable.list_item_selector);
			}

			// An empty sender falls back to the app name string.
			if (!message.frm.isEmpty()) {
				holder.title.setText(message.frm);
			} else {
				holder.title.setText(getActivity().getString(com.caldroid.R.string.app_name));
			}

			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(message.sub);

			// Long messages show two ellipsized lines and the more label, and their full text
			// appears when the row expands. Short ones show everything, with each literal
			// backslash followed by n turned into a real line break.
			if (isExpandable()) {
				holder.message.setText(message.msg);
				holder.message.setLines(2);
				holder.message.setEllipsize(TextUtils.TruncateAt.END);
				holder.message.setTextColor(Utils.getColor(R.color.main_grayout_font));
				holder.more.setVisibility(View.VISIBLE);
			} else {
				holder.message.setText(message.msg.replaceAll("\\\\n", "\n"));
				holder.message.setMaxLines(Integer.MAX_VALUE);
				holder.message.setEllipsize(null);
				holder.message.setTextColor(Utils.getColor(R.color.black));
				holder.more.setVisibility(View.GONE);
			}

			holder.logo.setImageResource(getTypeImage(message.typ));
			holder.status.setVisibility(isNew ? View.VISIBLE : View.GONE);

			// A dat of one character or less counts as no date and hides the time.
			if (message.dat.length() > 1) {
				holder.time.setVisibility(View.VISIBLE);
				// convert message.dat to the system time zone
				Date date = DateUtils.getDateWithSystemTimeZone(message.dat);

				// Today's messages show the time of day; older ones show the count from
				// daysBetweenDays, using day for 1 or less and days above.
				if (android.text.format.DateUtils.isToday(date.getTime())) {
					holder.time.setText(DateUtils.getTimeFromDate(date));
				} else {
					long days = DateUtils.daysBetweenDays(date, new Date());
					holder.time.setText(days
							+ (days > 1 ? " " + getActivity().getString(R.string.days)
									: " " + getActivity().getString(R.string.day)));
				}
			} else {
				holder.time.setVisibility(View.GONE);
			}

			// Runs after the colour choice above, so a warning always turns the text red.
			if (message.hasWarning()) {
				holder.message.setTextColor(getActivity().getResources().getColor(R.color.red));
			}

			return convertView;
		}

		@Override
		public boolean isExpandable() {
			// Exactly 300 characters is not expandable.
			return message.msg.length() > 300;
		}

		@Override
		public int getViewType() {
			return Item.ItemType.MESSAGE.ordinal();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Child views of one row, kept in the view's tag to avoid repeated findViewById.
	 */
	private class ViewHolder {
		ImageView logo;
		TextView title;
		TextView more;
		TextView text;
		TextView time;
		TextView message;
		ImageView status;
		ViewGroup back;
	}

	/**
	 * Reminder and message rows implement this, unlike section headers; the adapter relies on it
	 * for dividers and expansion.
	 */
	private interface MessageListItem extends Item {
		public boolean isExpandable();
	}

	/**
	 * Each row has a head filled by the item's own view and a content part that shows when a
	 * message row expands.
	 */
	private class MessageListAdapter extends ExpandableListItemAdapter<Item> {

		private final LayoutInflater inflater;
		private final Context ctx;

		public MessageListAdapter(Context context, List<Item> items) {
			super(context, 
					R.layout.item_message_list_expandable,
					R.id.head,
					R.id.content,
					items);
			inflater = LayoutInflater.from(context);
			ctx = context;
		}
		
		@Override
		public View getTitleView(int position, View convertView,
				ViewGroup parent) {
			Item item = getItem(position);
			View result = item.getView(inflater, convertView, parent);
		
			// The divider sits in the row that holds the head, so it is looked up through the
			// parent's parent.
			View headView = (View) parent.getParent();
			View divider = (View) headView.findViewById(R.id.divider);
			divider.setVisibility(View.GONE);
			// The divider shows only between two consecutive reminder or message rows. For
			// example, the last reminder, which is followed by the messages header, gets none, and
			// neither does the last row.
			if (position + 1  < getCount()) {
				Item itemNext = getItem(position + 1);
				if (item instanceof MessageListItem && itemNext instanceof MessageListItem) {
					divider.setVisibility(View.VISIBLE);
				}
			}
			return result;
		}
		
		@Override
		public View getContentView(int position, View convertView,
				ViewGroup parent) {
			// Non-message rows get an empty TextView, since they never expand.
			if (convertView == null) {
				convertView = new TextView(ctx);
			}
			
			Item item = getItem(position);
			if (item instanceof MessageItem) {
				MessageItem mi = (MessageItem) item;
				TextView tv = (TextView) convertView;
				tv.setPadding(20, 16, 16, 16);
				// The full message goes here, without the backslash-n conversion applied in the
				// head.
				convertView.setBackgroundResource(R.color.main_alpha);
				tv.setText(mi.message.msg);
			}
			return convertView;
		}
		@Override
		public boolean isExpandingEnabled(int position) {
			// Reminder rows always return false, so only messages over 300 characters can expand.
			if (getItem(position) instanceof MessageListItem) {
				MessageListItem messageListItem = (MessageListItem) getItem(position);
				return messageListItem.isExpandable();
			} else {
				return false;
			}
		}
		
		@Override
		public boolean onAnimationStart(int position, Long id,
				ViewGroup rootView, ViewGroup head, ViewGroup divider,
				ViewGroup content) {
			// A tap on a row that is already expanded is handled as a normal item click and
			// returns false; a collapsed row returns true only when it is a message.
			if (isExpanded(position)) {
				onListItemClick(getListView(), rootView, position, id);
				return false;
			} else {
				return getItem(position) instanceof MessageItem;
			}
		}

		@Override
		public int getViewTypeCount() {
			// One view type per ItemType value; getItemViewType returns an ordinal, which always
			// lies in that range.
			return Item.ItemType.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getViewType();
		}
	}

	/**
	 * Fetches messages off the UI thread and rebuilds the list on success, sharing alreadyLoaded
	 * and oldMessageDats with the fragment.
	 */
	private class MessageTask extends ExceptionAsyncTask<Void, Void, List<TLMessage>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// After an earlier success the held list is shown, the pull indicator stops and the
			// task cancels itself; otherwise the indicator starts.
			if (alreadyLoaded) {
				List<TLMessage> messages = TLMessageList.getMessages();
				loadData(messages);
				mPullToRefreshLayout.setRefreshComplete();
				cancel(false);
			} else {
				mPullToRefreshLayout.setRefreshing(true);
			}
		}

		@Override
		protected List<TLMessage> doInBackground() throws Exception {
			// Collect old messages
			List<TLMessage> messages = TLMessageList.getMessages();
			// Recording what was held before the fetch means only fetched messages that were not
			// held before keep the new badge next time.
			for (TLMessage msg : messages) {
				oldMessageDats.add(msg.dat);
			}
			return TLMessageList.getMessages(true);
		}

		@Override
		protected void onPostExecute(Exception e, List<TLMessage> results) {
			// The indicator stops first, even when the fetch failed or the fragment is no longer
			// attached.
			mPullToRefreshLayout.setRefreshComplete();
			// Check if this fragment still bounded to activity
			if (isAdded()) {
				// An exception is shown as a toast and the list is left unchanged; alreadyLoaded
				// is set only for a non-null result without error.
				if (!ErrorUtils.handleExceptionsToast(getActivity(), e)) {
					if (results != null) {
						alreadyLoaded = true;
						loadData(results);
					}
				}
			}
		}
	}
}
