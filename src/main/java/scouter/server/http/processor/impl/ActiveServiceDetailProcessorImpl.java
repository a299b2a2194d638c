/*
 * Fetches the details of one thread from a single agent and returns them as a one-object JSON
 * array. The required id parameter is sent as a long with the OBJECT_THREAD_DETAIL call to the
 * agent of the first requested object hash. A null reply gives an empty array; otherwise the named
 * text fields of the reply are copied under the same keys.
 */
package scouter.server.http.processor.impl;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.pack.MapPack;
import scouter.lang.pack.ObjectPack;
import scouter.server.core.AgentManager;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;
import scouter.server.netio.AgentCall;

public class ActiveServiceDetailProcessorImpl implements ApiProcessor {

    @Override
    public JSONArray process(ApiRequestVo apVo) {
        JSONArray arr = new JSONArray();
        int[] objHashArr = apVo.getObjHash();
 
        // Any further object hashes are ignored, and an empty hash array throws
        // ArrayIndexOutOfBoundsException.
        int objHash = objHashArr[0];
        Map<String, Object> requestParam = apVo.getParam();
        ObjectPack objPack = AgentManager.getAgent(objHash);
        MapPack param = new MapPack();
        // The id goes through its string form, so a non-numeric value throws NumberFormatException
        // and a missing one throws NullPointerException.
        param.put("id", Long.parseLong(requestParam.get("id").toString()));

        MapPack returnPack = AgentCall.call(objPack, "OBJECT_THREAD_DETAIL", param);
        if(returnPack == null) {
        	return arr;
        }
    	JSONObject jo = new JSONObject();

        jo.put("Thread Id",returnPack.getText("Thread Id"));
        jo.put("Thread Cpu Time",returnPack.getText("Thread Cpu Time"));
        jo.put("Thread User Time",returnPack.getText("Thread User Time"));
        jo.put("Blocked Count",returnPack.getText("Blocked Count"));
        jo.put("Blocked Time",returnPack.getText("Blocked Time"));
        jo.put("Waited Count",returnPack.getText("Waited Count"));
        jo.put("Waited Time",returnPack.getText("Waited Time"));
        jo.put("Lock Owner Id",returnPack.getText("Lock Owner Id"));
        jo.put("Lock Name",returnPack.getText("Lock Name"));
        jo.put("Lock Owner Name",returnPack.getText("Lock Owner Name"));
        jo.put("State",returnPack.getText("State"));
        jo.put("Stack Trace",returnPack.getText("Stack Trace"));

    	arr.add(jo);

        return arr;
    }
}
