/*
 * Lists the services that are currently active in one agent as JSON rows. The agent for the first
 * requested object hash is sent OBJECT_ACTIVE_SERVICE_LIST with no parameter, and its reply holds
 * parallel lists indexed by row. Each index of the id list becomes one JSON object built from the
 * same index of every other list. A null reply gives an empty array.
 */
package scouter.server.http.processor.impl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.pack.MapPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.value.ListValue;
import scouter.server.core.AgentManager;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;
import scouter.server.netio.AgentCall;

public class ActiveServiceProcessorImpl implements ApiProcessor {

    @Override
    public JSONArray process(ApiRequestVo apVo) {
        JSONArray arr = new JSONArray();
        int[] objHashArr = apVo.getObjHash();
        
        int objHash = objHashArr[0];

        ObjectPack objPack = AgentManager.getAgent(objHash);
        MapPack returnPack = AgentCall.call(objPack, "OBJECT_ACTIVE_SERVICE_LIST", null);
        if(returnPack == null) {
        	return arr;
        }
        // The lists are aligned by index: id.size() sets the row count, so every other list read
        // with getString must be at least that long.
        ListValue id = returnPack.getList("id");
        ListValue elapsed = returnPack.getList("elapsed");
        ListValue service = returnPack.getList("service");
        ListValue stat = returnPack.getList("stat");
        ListValue name = returnPack.getList("name");
        ListValue cpu = returnPack.getList("cpu");
        ListValue txid = returnPack.getList("txid");
        ListValue ip = returnPack.getList("ip");
        ListValue sql = returnPack.getList("sql");
        ListValue subcall = returnPack.getList("subcall");   
        ListValue login = returnPack.getList("login");
        ListValue desc = returnPack.getList("desc");
        // This column is read under the key param and is the only one allowed to be absent from
        // the reply.
        ListValue sqlParm = returnPack.getList("param");
        for(int i = 0 ; i < id.size() ; i++) {
        	JSONObject jo = new JSONObject();
        	jo.put("id",id.getString(i));
        	jo.put("elapsed",elapsed.getString(i));
        	jo.put("service",service.getString(i));
        	jo.put("stat",stat.getString(i));
        	jo.put("name",name.getString(i));
        	jo.put("cpu",cpu.getString(i));
        	jo.put("txid",txid.getString(i));
        	jo.put("ip",ip.getString(i));
        	jo.put("sql",sql.getString(i));
        	jo.put("subcall",subcall.getString(i));
        	jo.put("login",login.getString(i));
        	jo.put("desc",desc.getString(i));
        	// The param entry is left out of a row both when the whole list is absent and when
        	// that row's value is null.
        	if(sqlParm != null && sqlParm.getString(i) != null) {
        		jo.put("param",sqlParm.getString(i));
        	}
        	arr.add(jo);
        }
        return arr;
    }
}
