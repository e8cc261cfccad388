package com.selretec.travelloadv3.model;

import android.util.Log;

import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.cache.FileCacheListener;
import com.selretec.travelloadv3.utils.cache.SingleFileCache;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * The message centre's messages, as sent by the server and kept in a file cache:
 * <pre>
 * &lt;xml&gt;
 *   &lt;mes tid="..." typ="1" dat="yyyy-MM-dd HH:mm:ss" exp="..." sub="..." msg="..." frm="..."&gt;
 *     &lt;prp key="compId" val="..."/&gt;
 *   &lt;/mes&gt;
 * &lt;/xml&gt;
 * </pre>
 * typ is 1 for a message and 2 for a flight message.
 */
@Root(name = "xml")
public class TLMessageList {

	private static final String TAG = TLMessageList.class.getSimpleName();

	@ElementList(inline = true, entry = "mes", required = false)
	public List<TLMessage> messages = new ArrayList<TLMessage>();

	public static SingleFileCache getCache() {
		return new SingleFileCache("messages.xml");
	}

	/**
	 * The cached messages, without network access; empty when nothing is cached or readable.
	 */
	public static List<TLMessage> getMessages() {
		try {
			return new Persister().read(TLMessageList.class, getCache().loadString(null, false), false).messages;
		} catch (Exception e) {
			Log.v(TAG, "No cached messages: " + e.getMessage());
			return new ArrayList<TLMessage>();
		}
	}

	/**
	 * Loads the messages through the cache, downloading them when forced or not yet cached. An
	 * error reply is not cached and raises {@link TLErrorException}. Not on the main thread.
	 */
	public static List<TLMessage> getMessages(boolean forceDownload) throws Exception {
		final String url = URLUtils.getMessagesUrl();
		String xml = getCache().loadString(url, forceDownload, new FileCacheListener<String, TLErrorException>() {
			@Override
			public boolean onWriteCache(String newValue) throws TLErrorException {
				ErrorUtils.softCheckXMLError(newValue, url);
				return true;
			}
		});
		ErrorUtils.checkXMLError(xml, url);
		return new Persister().read(TLMessageList.class, xml, false).messages;
	}
}
