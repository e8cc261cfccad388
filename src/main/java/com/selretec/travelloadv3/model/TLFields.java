package com.selretec.travelloadv3.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;

/**
 * The "fds" element of a component: its "dat" fields in document order.
 */
public class TLFields implements Serializable {

	private static final long serialVersionUID = 2087207226283154935L;

	@ElementList(inline = true, required = false)
	public List<TLData> datas = new ArrayList<TLData>();

	/**
	 * Numbers the fields in document order, the tie-break of {@link TLData#compareTo}.
	 */
	@Commit
	public void afterRead() {
		for (int i = 0; i < datas.size(); i++) {
			datas.get(i).index = i;
		}
	}

	@Override
	public String toString() {
		return "TLFields [datas=" + datas + "]";
	}
}
