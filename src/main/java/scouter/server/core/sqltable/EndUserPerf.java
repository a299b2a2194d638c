/*
 * Runs one background thread that takes end-user browser packs from a bounded queue and, for each
 * pack, first turns its resource-timing JSON into stored resource profiles and then adds its
 * timings to per-object meters. add() is the entry point for other threads. Each JSON document is
 * flattened into "path timing" lines by processProfile, which uses the shared node stack as its
 * current key path. resouceDecode turns those lines into EndUserProfile records, registers each
 * resource path as "res" text and hands the records to profileWr. The parser and node stack are
 * touched only by the worker thread.
 */
package scouter.server.core.sqltable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import scouter.lang.counters.E2ETypeConstants;
import scouter.lang.pack.EndUserPack;
import scouter.lang.pack.EndUserProfile;
import scouter.lang.pack.TextPack;
import scouter.server.Logger;
import scouter.server.core.CoreRun;
import scouter.server.core.TextCore;
import scouter.server.core.cache.TextCache;
import scouter.util.HashUtil;
import scouter.util.RequestQueue;
import scouter.util.StringUtil;

import tuna.server.ConfigureT2;
import tuna.server.counter.CounterManager;
import tuna.server.counter.MeterPerf;
import tuna.server.db.elastic.EndUserProfileESWR;

public class EndUserPerf extends Thread {
		
	/**
	 * volatile so the double-checked locking in getInstance never hands out a half-built instance.
	 */
	private static volatile EndUserPerf inst;
	JSONParser parser = null;
	private ConfigureT2 conf;
	
	private EndUserProfileESWR profileWr;

	/**
	 * Bounded by core_queue_size, so add() can fail when producers outrun the worker.
	 */
	RequestQueue<EndUserPack> queue = new RequestQueue<EndUserPack>(ConfigureT2.getInstance().core_queue_size);
	/**
	 * The first call creates the single instance and starts its thread; later calls only return
	 * it.
	 */
	public static EndUserPerf getInstance() {
		if (inst == null) {
			synchronized (EndUserPerf.class) {
				if (inst == null) {
					inst = new EndUserPerf();
					inst.setName(EndUserPerf.class.getSimpleName() + " Daemon Thread");
					inst.start();
				}
			}
		}
		return inst;
	}
	private EndUserPerf() {
		parser = new JSONParser();
		conf=ConfigureT2.getInstance();
		profileWr = EndUserProfileESWR.getInstance();
	}
	/**
	 * Handles packs one at a time in queue order until CoreRun reports shutdown.
	 */
	public void run() {
		while (CoreRun.running()) {
			EndUserPack pack = queue.get();
			process(pack);
		}
	}
	private void process(EndUserPack pack) {
		processResource(pack);
		processMetric(pack);
	}

	public void add(EndUserPack pack) {
		// When the queue is full, put returns false; the pack is dropped and only a log line
		// records it.
		boolean ok = queue.put(pack);
		if (ok == false) {
			Logger.println(EndUserPerf.class.getSimpleName(), 10, "queue exceeded!!");
		}
	}
	
	/**
	 * Keys from the JSON root down to the object being walked; getPath joins them into the path
	 * prefix, and processProfile's push/pop pairs leave it empty after a full walk.
	 */
	Stack<String> node=new Stack<String>();
	private void processResource(EndUserPack pack) {
		List<String> valueList=new ArrayList<String>();
		try {
			// An empty string skips both parsing and profile output; a null value throws here and
			// is only logged in the catch.
			if (pack.resourceTiming.equals("")) {
				return;
			}
			JSONObject o = (JSONObject) parser.parse(pack.resourceTiming);
	    		processProfile(o,pack.uuid,valueList);
	    		if(conf.log_enduser_profile) {
	    			for(int i=0;i<valueList.size();i++) {
	    				System.out.println(valueList.get(i));
				}
	    		}
	    		resouceDecode(pack.uuid,pack.endTime,pack.objName,valueList);
	    		node.clear();
	    		valueList.clear();

		} catch (Exception ex) {
			Logger.println("EndUser processReource:" + ex.getMessage());
		}
		
	}
	// Each entry is "<resource path> <type+start(base36)>,<duration(base36)>,..."
	private void resouceDecode(String uuid,long time,String objName,List<String> profileList) {
		try {
	    		List<EndUserProfile> list=new ArrayList<EndUserProfile>();
			for(int i=0;i<profileList.size();i++) {
				String resource=profileList.get(i);
	    			// The path must be free of spaces: only the first two space-separated tokens
	    			// are read, and a line with no space is skipped.
	    			String[] resourceInfos = resource.split(" ");
	    			if(resourceInfos.length > 1) {
		    			String element = resourceInfos[0];
		    			String[] timeInfo = resourceInfos[1].split(",");
		    			
		    			// At least three comma fields are required, though only the first two are
		    			// read.
		    			if(timeInfo.length>2) { 
			    			EndUserProfile profile = new EndUserProfile();
		    				// Entries whose first field starts with "*" produce no profile and
		    				// register no text.
		    				if(!timeInfo[0].startsWith("*")) {
			    				TextPack tpack = new TextPack();
			    				tpack.xtype = "res";
			    				// Only the hash is kept on the profile, so the path is registered
			    				// as text to let TextCache.get("res", hash) resolve it later.
			    				int hash = HashUtil.hash(element);
			    				tpack.hash=hash;
			    				tpack.text=element;
			    				TextCore.add(tpack);
			    				
			    				// The first character of the first field is the type and the rest
			    				// is the start in base 36: "3k" gives type "3" and start 20.
			    				char type=timeInfo[0].charAt(0);
			    				profile.type=String.valueOf(type);
			    				// Type "6" carries no start offset, so start is forced to 0, as it is
			    				// for an empty or unparsable one.
			    				if(!profile.type.equals("6")) {
			    					String startTime=timeInfo[0].substring(1);
			    					try {
			    						profile.start=Integer.parseInt(startTime,36);
			    					}catch(Exception ex){
			    						profile.start=0;
			    					}
			    				}else {
			    					profile.start=0;
			    				}
			    				profile.time=time;
			    				profile.hash=hash;
			    				profile.uuid=uuid;
			    				int duration =0;
			    				try{
			    					// Base 36 again: "1z" gives 1*36 + 35 = 71; an unparsable
			    					// value gives 0.
			    					duration =Integer.parseInt(timeInfo[1],36);
			    		     	}catch(Exception ex){
			    		     		duration=0;
			    		     	}
			    				// Negative durations (a leading "-" parses) are clamped to 0.
			    				if(duration <0)duration=0;
			    				profile.duration=duration;
			    				list.add(profile);
		    				}
		    			}
	    			}
			}
			// Every decoded profile is written, and type "5" durations also go into the "20E"
			// meter, the same meter processMetric fills with XHR elapsed time.
			for(int i=0;i<list.size();i++) {
				EndUserProfile p=list.get(i);
				profileWr.add(p);
				if(p.type.equals("5")) {
					MeterPerf meter = CounterManager.getInstance().getMeter(objName,"20E");
					if( p.duration >= 0 ) {
						meter.add(p.duration);
						meter.aggType=1;
					}
				}
				if(conf.log_enduser_profile) {
					Logger.println(TextCache.get("res", p.hash));
					Logger.println(list.get(i));
				}
			}
		}catch(Exception e) {
			Logger.println("EndUser resouceDecode:" + e.getMessage());
		}
	}
	/**
	 * Depth-first walk: a nested object pushes its key, recurses and pops it; any other value
	 * becomes one line of path + key + " " + value. An empty object adds nothing.
	 */
	private void processProfile(JSONObject o,String uuid,List<String> profileList) throws Exception {		
    		Iterator<String> keys = o.keySet().iterator();
    		if (keys.hasNext() == false)
    			return;
    		while (keys.hasNext()) {
    			String key = keys.next();
    			Object value = o.get(key);
    			if (value instanceof JSONObject) {
    				node.push(key);
    				processProfile((JSONObject) value,uuid,profileList);
    	    			node.pop();
    	    		}else {
    	    			profileList.add(getPath()+key+" "+value);
    	    		}
    		}
	}
	/**
	 * Keys are joined with no separator, so any "/" or similar must already be part of the keys.
	 */
	private String getPath() {
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<node.size();i++) {
			sb.append(node.get(i));
		}
		return sb.toString();
	}
	/**
	 * DOCUMENT packs feed eleven timing meters plus location meters, XHR packs feed only "20E",
	 * and any pack with an error file hash counts one error. A negative timing leaves its meter
	 * untouched; timing meters use aggType 1 and the error meter aggType 2.
	 */
	private void processMetric(EndUserPack epack) {

		if (epack.type == E2ETypeConstants.DOCUMENT) {
			
			MeterPerf meter = CounterManager.getInstance().getMeter(epack.objName,"01E");
			if( epack.elapsedTime >= 0 ) {
				meter.add(epack.elapsedTime);
				meter.aggType=1;
			}
			
			meter =CounterManager.getInstance().getMeter(epack.objName,"07E");
			if( epack.timeToDomInteracitve >= 0 ) {
				meter.add(epack.timeToDomInteracitve);
				meter.aggType=1;
			}
			meter =CounterManager.getInstance().getMeter(epack.objName,"02E");
			if( epack.networkTime >= 0 ) {
				meter.add(epack.networkTime);
				meter.aggType=1;
			}
			
			meter =CounterManager.getInstance().getMeter(epack.objName,"03E");
			if( epack.serverTime >= 0 ) {
				meter.add(epack.serverTime);
				meter.aggType=1;
			}
			
			meter =CounterManager.getInstance().getMeter(epack.objName,"04E");
			if( epack.domProcessingTime >= 0 ) {
				meter.add(epack.domProcessingTime);
				meter.aggType=1;
			}
			meter =CounterManager.getInstance().getMeter(epack.objName,"06E");
			if( epack.timeToDomComplte >= 0 ) {
				meter.add(epack.timeToDomComplte);
				meter.aggType=1;
			}
			
			meter =CounterManager.getInstance().getMeter(epack.objName,"08E");
			if( epack.loadTime >= 0 ) {
				meter.add(epack.loadTime);
				meter.aggType=1;
			}
			
			meter =CounterManager.getInstance().getMeter(epack.objName,"09E");
			if( epack.timeToFirstByteRecv >= 0 ) {
				meter.add(epack.timeToFirstByteRecv);
				meter.aggType=1;
			}
			
			meter =CounterManager.getInstance().getMeter(epack.objName,"10E");
			if( epack.connectionTime >= 0 ) {
				meter.add(epack.connectionTime);
				meter.aggType=1;
			}
			
			meter =CounterManager.getInstance().getMeter(epack.objName,"11E");
			if( epack.sslConnectionTime >= 0 ) {
				meter.add(epack.sslConnectionTime);
				meter.aggType=1;
			}
			meter =CounterManager.getInstance().getMeter(epack.objName,"12E");
			if( epack.domainLookupTime >= 0 ) {
				meter.add(epack.domainLookupTime);
				meter.aggType=1;
			}
			
			// The page's elapsed time also goes into its country's and its region's meter.
			if( epack.elapsedTime >= 0 && StringUtil.isNotEmpty(epack.countryCode) ) {
				// Location meters take 0 for a country code and 1 for a region, whose hash is
				// passed as a decimal string.
				meter =CounterManager.getInstance().getLocationMeter(epack.objName, epack.countryCode, 0);
				meter.add(epack.elapsedTime);
				meter.aggType=1;
			}
			if( epack.elapsedTime >= 0 && epack.regionHash != 0 ) {
				meter =CounterManager.getInstance().getLocationMeter(epack.objName, String.valueOf(epack.regionHash), 1);
				meter.add(epack.elapsedTime);
				meter.aggType=1;
			}
			
		} else if (epack.type == E2ETypeConstants.XHR) {
			MeterPerf meter = CounterManager.getInstance().getMeter(epack.objName,"20E");
			if( epack.elapsedTime >= 0 ) {
				meter.add(epack.elapsedTime);
				meter.aggType=1;
			}
		}
			
		// Counted whatever the pack type; each error adds 1.0.
		if(epack.errorFileNameHash !=0) {
			MeterPerf meter = CounterManager.getInstance().getMeter(epack.objName,"14E");
			meter.add(1.0);
			meter.aggType=2;
		}
	}
}
