package com.selretec.travelloadv3.parser;

import com.selretec.travelloadv3.model.RailStats;

import java.util.Date;

import org.simpleframework.xml.core.Persister;

/**
 * Reads the rail status feed:
 * <pre>
 * &lt;rail nam="ICE 599"&gt;
 *   &lt;sta nam="Frankfurt(Main)Hbf" arr="" arx="" dep="10:05" dpx="10:09" trk="7" dly="4"/&gt;
 *   ...
 * &lt;/rail&gt;
 * </pre>
 * one sta per station in running order: planned (arr, dep) and expected (arx, dpx) times "HH:mm",
 * track and delay in minutes. An unknown train is answered with &lt;error code="1002"/&gt;.
 */
public class RailStatsParser extends BaseFeedParser {

	public RailStatsParser(String feedUrl) {
		super(feedUrl);
	}

	/**
	 * Fetches the status of the train; dlo, alo and cid are those of the rail event.
	 */
	public RailStats parseRailStats(String dlo, String alo, String cid) throws Exception {
		RailStats stats = new Persister().read(RailStats.class, getXml(), false);
		stats.dlo = dlo;
		stats.alo = alo;
		stats.cid = cid;
		stats.timeStamp = new Date();
		return stats;
	}
}
