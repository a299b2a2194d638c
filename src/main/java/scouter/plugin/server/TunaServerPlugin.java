/*
 * Receives packs through methods the collector calls by their ServerPlugin annotation and forwards
 * each to singleton writers; no method keeps state of its own. An XLog goes to three consumers in
 * turn, the XLog writer, the "server" heatmap meter and the visitor counter, while profiles,
 * texts, objects and alerts each go to one writer.
 */
package scouter.plugin.server;

import scouter.lang.TimeTypeEnum;
import scouter.lang.pack.AlertPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.pack.PerfCounterPack;
import scouter.lang.pack.TextPack;
import scouter.lang.pack.XLogPack;
import scouter.lang.pack.XLogProfilePack;
import scouter.lang.plugin.PluginConstants;
import scouter.lang.plugin.annotation.ServerPlugin;
import scouter.server.core.VisitorCalc;
import scouter.util.DateTimeUtil;

import tuna.server.counter.heatmap.HeatMapMeteringManager;
import tuna.server.db.elastic.AlertESWR;
import tuna.server.db.elastic.ObjectESWR;
import tuna.server.db.elastic.RealtimeCounter5mESWR;
import tuna.server.db.elastic.RealtimeCounterESWR;
import tuna.server.db.elastic.TextESWR;
import tuna.server.db.elastic.XLogESWR;
import tuna.server.db.elastic.XLogProfileESWR;

/**
 * Built-in server plugin, found by the collector in this package: hands the packs it receives to
 * the Elasticsearch writers and to the heatmap and visitor meters.
 */
public class TunaServerPlugin {

	@ServerPlugin(PluginConstants.PLUGIN_SERVER_XLOG)
	public void xlog(XLogPack pack) {
		XLogESWR.getInstance().add(pack);
		HeatMapMeteringManager.getHeatMapMetering("server").add(pack);
		VisitorCalc.getInstance().put(pack);
	}

	@ServerPlugin(PluginConstants.PLUGIN_SERVER_PROFILE)
	public void profile(XLogProfilePack pack) {
		// The profile's time and txid are passed alongside the profile bytes and the pack itself.
		XLogProfileESWR.getInstance().add(pack.time, pack.txid, pack.profile, pack);
	}

	@ServerPlugin(PluginConstants.PLUGIN_SERVER_TEXT)
	public void text(TextPack pack) {
		// Texts are filed under the UTC date (yyyymmdd) at arrival, not a time taken from the
		// pack; e.g. a text received just after midnight UTC lands in the new day.
		TextESWR.getInstance().add(DateTimeUtil.yyyymmdd_utc(System.currentTimeMillis()), pack.xtype, pack.hash, pack.text, pack);
	}

	@ServerPlugin(PluginConstants.PLUGIN_SERVER_OBJECT)
	public void object(ObjectPack pack) {
		ObjectESWR.getInstance().add(pack);
	}

	@ServerPlugin(PluginConstants.PLUGIN_SERVER_ALERT)
	public void alert(AlertPack pack) {
		AlertESWR.getInstance().add(pack);
	}

	/**
	 * Realtime counters go to the realtime index, 5-minute ones to the 5-minute index.
	 */
	@ServerPlugin(PluginConstants.PLUGIN_SERVER_COUNTER)
	public void counter(PerfCounterPack pack) {
		// Counters of any other time type are dropped.
		if (pack.timetype == TimeTypeEnum.REALTIME) {
			RealtimeCounterESWR.getInstance().add(pack);
		} else if (pack.timetype == TimeTypeEnum.FIVE_MIN) {
			RealtimeCounter5mESWR.getInstance().add(pack);
		}
	}
}
