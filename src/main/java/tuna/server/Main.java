/*
 * Works out the server's home directory, publishes it and the derived configuration path as system
 * properties, then starts everything in a fixed order before handing control to
 * scouter.server.Main with the same arguments. It registers the extension pack types and
 * processors, and calls getInstance on a long list of singletons so that each is built during
 * startup. It then starts the HTTP API server. The home properties are set before any
 * configuration singleton is created, and the extension points are registered before the base
 * server starts.
 */
package tuna.server;

import java.io.IOException;
import java.net.URL;

import scouter.config.CommonConfigure;
import scouter.net.RequestCmd2;
import scouter.server.Configure;
import scouter.server.core.VisitorCalc;
import scouter.server.geoip2.GeoIpUtil2;
import scouter.server.geoip2.GisDataMgr;
import scouter.server.netio.data.PackExtProcessChain;
import scouter.util.StringUtil;

import tuna.server.browser.BrowserMgr;
import tuna.server.counter.CounterManager;
import tuna.server.counter.CounterWorker;
import tuna.server.counter.heatmap.HeatMapMeteringManager;
import tuna.server.counter.heatmap.HeatMapObserver;
import tuna.server.counter.heatmap.HeatMapTask;
import tuna.server.db.elastic.ConnectionManager;
import tuna.server.db.elastic.EndUserProfileESWR;
import tuna.server.db.elastic.EndUserTxESWR;
import tuna.server.db.elastic.HeatMapESWR;
import tuna.server.db.elastic.RealtimeCounter5mESWR;
import tuna.server.db.elastic.RealtimeCounterESWR;
import tuna.server.db.elastic.TextSearchHelper;
import tuna.server.db.elastic.VisitorESWR;
import tuna.server.db.elastic.XLogESWR;
import tuna.server.db.elastic.XLogProfileESWR;
import tuna.server.http.ApiHttpServer;
import tuna.server.manager.CounterKeyManager;
import tuna.server.manager.StatusCacheRelay;
import tuna.server.pack.ext.processor.EndUserPackProcessor;
import tuna.server.pack.ext.processor.ErrorLogPackProcessor;
import tuna.server.pack.ext.processor.SlowQueryPackProcessor;
import tuna.server.pack.ext.processor.WebPackProcessor;

public class Main {
	/** Esnecil Manager */
	public static IEsnecilReader esnReader;
	
	/**
	 * Uses an explicit t2.home property as is. Otherwise it derives the home from where this
	 * class's own .class file was loaded.
	 */
	public static void main(String[] args) throws IOException, Exception {
		String t2Home = System.getProperty("t2.home");
		if (StringUtil.isEmpty(t2Home)) {
			// Each word args[0] yields when split on "/" or "\" adds one more parent level to
			// strip from the derived path.
			int libDepth = 0;
			if (args.length >= 1) {
				libDepth += StringUtil.getWordCount(args[0], "/");
				libDepth += StringUtil.getWordCount(args[0], "\\");
			}

			Class clazz = tuna.server.Main.class;
			ClassLoader loader = clazz.getClassLoader();
			if (loader == null) {
				loader = ClassLoader.getSystemClassLoader();
			}

			// The resource URL of this class file, for example
			// "jar:file:/opt/x/lib/app.jar!/tuna/server/Main.class" when loaded from a jar.
			URL url = loader.getResource(clazz.getName().replace('.', '/') + ".class");
			String mainClassPath = "";
			if (url != null) {
				mainClassPath = url.toString();
			}

			String runningBase = "";
			if (StringUtil.isNotEmpty(mainClassPath)) {
				int jarPos = mainClassPath.indexOf("jar!");
				if (StringUtil.isNotEmpty(mainClassPath) && jarPos >= 0) {
					// For the example URL, the text before "jar!" is "jar:file:/opt/x/lib/app.",
					// and stripping one segment leaves "jar:file:/opt/x/lib".
					runningBase = getParent(mainClassPath.substring(0, jarPos), 1 + libDepth);
				} else {
					// For a class loaded from a directory such as
					// "file:/opt/x/classes/tuna/server/Main.class", stripping three segments
					// removes Main.class, server and tuna, leaving "file:/opt/x/classes".
					runningBase = getParent(mainClassPath, 3 + libDepth);
				}
			}
			runningBase = runningBase.replace("jar:", "").replace("file:", "");
			// After the prefixes are removed, a Windows path looks like "/C:/x/lib". The colon
			// past index 0 triggers dropping the leading slash, giving "C:/x/lib".
			if (runningBase.indexOf(":") > 0) {
				t2Home = runningBase.substring(1);
			} else {
				t2Home = runningBase;
			}
		}

		// These properties are written before Configure.getInstance below, so configuration is
		// created after its path is known.
		System.setProperty("t2.home", t2Home);
		System.setProperty("scouter.config", t2Home + "/conf/t2.conf");
		System.setProperty("user.dir", t2Home);
		
		System.out.println("############################################################");
		System.out.println("# t2.home=" + t2Home);
		System.out.println("############################################################");

		// Pack types and processors are added before any singleton starts and before the base
		// server runs.
		registExtensionPoint();
		
		// It's necessary to initialize confugre
		Configure.getInstance();
		CommonConfigure.getInstance();
		
		// Esnecil Manager
		esnReader = EsnecilReader_1_3.getInstance();

		RequestCmd2.init();
		CounterManager.getInstance();
		CounterWorker.getInstance();
		GeoIpUtil2.getInstance();
		GisDataMgr.getInstance();
		BrowserMgr.getInstance();
		// getClient is called so the client is requested during startup rather than on first use.
		ConnectionManager.getInstance().getClient();
		
		// Meterings keyed "server" and "e2e" are requested up front so both exist before the
		// heat-map observer and task start.
		HeatMapMeteringManager.getHeatMapMetering("server");
		HeatMapMeteringManager.getHeatMapMetering("e2e");
		HeatMapObserver.getInstance();
		HeatMapTask.getInstance();
		
		CounterKeyManager.getInstance();
		VisitorCalc.getInstance();
		
		// Elastic Search Settings
		TextSearchHelper.getInstance();
		XLogProfileESWR.getInstance();
		HeatMapESWR.getInstance();
		XLogESWR.getInstance();
		EndUserProfileESWR.getInstance();
		EndUserTxESWR.getInstance();
		RealtimeCounterESWR.getInstance();
		RealtimeCounter5mESWR.getInstance();
		VisitorESWR.getInstance();
		VisitorCalc.getInstance();
		StatusCacheRelay.getInstance();
		
		// The HTTP JSON API for dashboards.
		ApiHttpServer.start();

		// The base server's main runs last, after all extension singletons and the API server are
		// in place.
		scouter.server.Main.main(args);
	}
	
	/**
	 * Adds the extension pack enum to the pack registry and appends four processors to the shared
	 * PackExtProcessChain.
	 */
	private static void registExtensionPoint() {
		scouter.lang.pack.PackEnum.registPackEnum(new tuna.server.pack.ext.ExtPackEnum());
		PackExtProcessChain.addProsessor(new SlowQueryPackProcessor());
		PackExtProcessChain.addProsessor(new ErrorLogPackProcessor());
		PackExtProcessChain.addProsessor(new WebPackProcessor());
		PackExtProcessChain.addProsessor(new EndUserPackProcessor());
	}

	/**
	 * Strips the last '/'-separated segment count times. Returns null as soon as no '/' is found
	 * past position 0, for example "a/b" with count 2.
	 */
	private static String getParent(String path, int count) {
		for (int i = 0; i < count; i++) {
			int index = path.lastIndexOf('/');
			if (index <= 0) {
				return null;
			}
			path = path.substring(0, index);
		}
		return path;
	}
}
