/*
 * Lists the assistants the user has invited, with their confirmation status, and lets the user
 * invite one by email or remove one after confirming. Each action runs a SimpleAsyncTask against
 * the server, and inviting and removing both end by starting GetAssistantsListTask. That task
 * downloads the XML list, parses it with Simple XML into Assistant objects and hands it to
 * ViewHolder.updateViews, which matches rows to the list by email. The task field holds the latest
 * run so updateProgress can show or hide the spinner by its status.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.utils.cache.SingleFileCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class InviteAssistantFragment extends Fragment
{
	private ViewHolder viewHolder = new ViewHolder();

	/**
	 * Set from each download; after updateViews it holds only the entries that needed a new row,
	 * since entries already shown are struck off it.
	 */
	List<Assistant> assistants;

	private AsyncTask<?, ?, ?> task;

	/**
	 * Builds a new cache object on each call, each over the file name assistants.xml.
	 */
	public static SingleFileCache getCache()
	{
		return new SingleFileCache("assistants.xml");
	}

	public static InviteAssistantFragment newInstance()
	{
		InviteAssistantFragment fragment = new InviteAssistantFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_invite_assistant,
				container, false);

		viewHolder.findViews(view);
		viewHolder.initViews();

		task = new GetAssistantsListTask().execute();
		viewHolder.updateProgress();
		return view;
	}

	protected void showInviteAssistantDialog()
	{
		// Virtual users get the login/premium notice instead of the invite dialog.
		if (User.getInstance().isVirtualUser())
		{
			ErrorUtils.showLoginPremiumInfo(getActivity(), getFragmentManager());
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(R.string.assistance_invite);

			// Set an EditText view to get user input
			final EditText email = new EditText(getActivity());
			// Use an email address keyboard
			email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			alert.setView(email)
					.setMessage(R.string.assistance_invite_text)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int i)
								{
									String mailString = email.getText()
											.toString().trim();

									// Empty input is ignored; a non-empty address that fails
									// User.validateEmail shows an error alert and sends no
									// request.
									if (mailString.length() > 0)
									{
										if (User.validateEmail(mailString))
										{
											// For a valid address, closes the dialog and keyboard
											// and stores the invite task before updateProgress, so
											// the spinner follows it.
											dialog.dismiss();
											Utils.hideKeyboard(getActivity(),
													getView());
											task = new InviteAssistantTask(
													mailString).execute();
											viewHolder.updateProgress();
											TLApplication
													.track("Assistant_Add_User");
										}
										else
											ErrorUtils
													.showAlert(
															getFragmentManager(),
															R.string.http_err_mail);
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int i)
								{
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	/**
	 * The root element xml holds its tas entries inline; required=false lets a reply with no
	 * entries parse to the empty default list.
	 */
	@Root(name = "xml")
	public static class AssistantList
	{
		@ElementList(inline = true, required = false, entry = "tas")
		List<Assistant> assistants = new ArrayList<Assistant>();
	}

	public static class Assistant
	{
		@Attribute
		String eml;

		@Attribute(required = false)
		String ack;

		/**
		 * Only the exact value y counts; a missing ack reads as not yet confirmed.
		 */
		public boolean isAcknowledged()
		{
			return "y".equals(ack);
		}

		/**
		 * Equality rests on eml alone, which lets updateViews match a freshly parsed entry to a
		 * row tagged with an earlier object. Because a matched row is kept as it is, its status
		 * text is set only when the row is first made.
		 */
		@Override
		public boolean equals(Object _other)
		{
			boolean result = false;
			if (_other == null)
			{
				result = false;
			}
			else
			{
				Assistant other = (Assistant) _other;
				result = eml.equals(other.eml);
			}
			return result;
		}
	}

	class ViewHolder
	{
		private View invite;
		private ViewGroup emailList;
		private ViewGroup root;
		private ProgressBar progress;

		private void findViews(View view)
		{
			root = (ViewGroup) view.findViewById(R.id.root);
			invite = view.findViewById(R.id.invite);
			progress = (ProgressBar) view.findViewById(R.id.progressBar);
		}

		private void initViews()
		{
			// The invite view opens the invite dialog; the spinner starts hidden.
			invite.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showInviteAssistantDialog();
				}
			});
			progress.setVisibility(View.GONE);
		}

		private void updateViews()
		{
			if (isAdded())
			{
				int i;
				// Walks backwards so removeViewAt keeps the unvisited indexes valid; only rows
				// tagged with an Assistant are touched, so the leading children stay. Rows whose
				// email is still listed are kept and struck off the list, and the others are
				// removed.
				for (i = root.getChildCount() - 1; i >= 0; i--)
				{
					View item = root.getChildAt(i);
					Object item_tag = item.getTag();
					if (item_tag != null && item_tag instanceof Assistant)
					{
						if (assistants.contains(item_tag))
						{
							assistants.remove(item_tag);
						}
						else
						{
							root.removeViewAt(i);
						}
					}
				}
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				// New rows go in at index 2, after the first two children; iterating backwards
				// keeps list order. Example: a fetched list [a, b, c] with a row for b present
				// leaves [a, c], so c is inserted and then a, giving rows a, c, b.
				for (i = assistants.size() - 1; i >= 0; i--)
				{
					Assistant assistant = assistants.get(i);

					View item = inflater.inflate(
							R.layout.item_invite_assistant, null);

					((TextView) item.findViewById(R.id.email))
							.setText(assistant.eml);

					TextView status = (TextView) item.findViewById(R.id.status);
					status.setText(assistant.isAcknowledged() ? R.string.assistance_confirmed
							: R.string.assistance_invited);

					// The listener captures this row's email, so a removal targets that address.
					item.setOnClickListener(new OnEmailAddressClickListener(
							assistant.eml));
					item.setTag(assistant);

					root.addView(item, 2);
				}
				updateProgress();
			}
		}

		/**
		 * Runs two delayed checks: after 600 ms the spinner is hidden if no task runs, and after
		 * 1000 ms it is shown if one still does, so runs shorter than a second never show it.
		 * updateViews calls this again so the spinner hides after a refresh.
		 */
		void updateProgress()
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (task == null
							|| task.getStatus() == AsyncTask.Status.FINISHED)
					{
						progress.setVisibility(View.GONE);
					}
				}
			}, 600);

			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (task != null
							&& task.getStatus() != AsyncTask.Status.FINISHED)
					{
						progress.setVisibility(View.VISIBLE);
					}
				}
			}, 1000);
		}
	}

	private final class OnEmailAddressClickListener implements View.OnClickListener
	{
		private String email;

		public OnEmailAddressClickListener(String email)
		{
			this.email = email;
		}

		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage(getText(R.string.assistance_remove));
			alert.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener()
					{
						// Sends the removal request, and when it completes replaces task with a
						// list refresh; the rows only change once that refresh arrives.
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							// Remove from server
							task = new HttpUtils.XmlHttpAccessTask(
									InviteAssistantFragment.this, false,
									URLUtils.getRemoveAssistantUrl(email))
							{
								@Override
								protected void onPostExecute(String result,
										Fragment fragment, Activity activity)
								{
									task = new GetAssistantsListTask()
											.execute();
								}
							}.execute();
							viewHolder.updateProgress();
						}
					});

			alert.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							// Canceled.
						}
					});

			alert.show();
		}
	}

	private class GetAssistantsListTask extends
			SimpleAsyncTask<Void, Void, List<Assistant>>
	{
		public GetAssistantsListTask()
		{
			super(InviteAssistantFragment.this, false);
		}

		@Override
		protected List<Assistant> doInBackground() throws Exception
		{
			// Marks the cache for update before loading, and the reply goes through
			// ErrorUtils.checkXMLError before it is parsed.
			getCache().setUpdateNeeded();
			String serviceurl = URLUtils.getAssistantsUrl();
			String result = getCache().loadString(serviceurl, false);
			ErrorUtils.checkXMLError(result, serviceurl);

			Serializer s = new Persister();
			// Non-strict parsing ignores XML elements and attributes that have no matching field.
			AssistantList tripList = s.read(AssistantList.class, result, false);

			return tripList.assistants;
		}

		@Override
		protected void onPostExecute(List<Assistant> result, Fragment fragment,
				Activity activity)
		{
			// Takes the fresh result as the list; updateViews then strikes shown entries off it.
			assistants = result;
			viewHolder.updateViews();
		}
	}

	private class InviteAssistantTask extends
			SimpleAsyncTask<Void, Void, String>
	{
		private String mail;

		public InviteAssistantTask(String mail)
		{
			super(InviteAssistantFragment.this, false);
			this.mail = mail;
		}

		@Override
		protected String doInBackground() throws Exception
		{
			String serviceurl = URLUtils.getInviteAssistantUrl(mail);
			String result = HttpUtils.doHttpGet(serviceurl);
			// Maps server error code 1007 to the already-invited message; the map is passed to
			// ErrorUtils.checkXMLError with the reply.
			HashMap<String, Integer> customErrors = new HashMap<String, Integer>()
			{
				{
					put("1007", R.string.assistance_invite_already_done);
				}
			};
			ErrorUtils.checkXMLError(result, serviceurl, customErrors);
			return result;
		}

		@Override
		protected void onPostExecute(String result, Fragment fragment,
				Activity activity)
		{
			// After a successful invite, replaces the invite task with a list refresh and shows a
			// success toast.
			task = new GetAssistantsListTask().execute();
			Toast.makeText(getActivity(), R.string.assistance_invite_success,
					Toast.LENGTH_SHORT).show();
		}
	}
}
