/*
 * Answers a JSON HTTP request body with one pretty-printed JSON map. run hands the body to
 * process, which accepts one request object or an array of them and passes each to processWorker.
 * processWorker binds each one to ApiRequestVo, gets a processor from ApiProcessFactory by reqType
 * and files the returned JSONArray into a map that is written out once at the end.
 */
package scouter.server.http.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import scouter.server.Logger;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessFactory;

public class ApiHandler implements Runnable {
    private HttpServletRequest req;
    private HttpServletResponse resp;
    private ObjectMapper mapper;
    
    public ApiHandler(HttpServletRequest req, HttpServletResponse resp) {
        this.req = req;
        this.resp = resp;
        this.mapper = new ObjectMapper();
        this.mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }
    
    public void process(Reader in) {
        JSONParser parser = new JSONParser();
        // Keyed by reqType, so a later entry with the same key replaces an earlier one; C00 and S
        // types use other keys below.
        Map<String, JSONArray> resultMap = new HashMap<>(); 
        try {
            Object o = parser.parse(in);        
            if(o instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) o;
                for(int i=0; i < jsonArray.size(); i++) {
                    Object element = jsonArray.get(i);
                    // A non-object element fails this cast and reaches the outer catch, so no
                    // response is written for the whole body.
                    processWorker((JSONObject) element, resultMap);
                }
            } else if(o instanceof JSONObject) {
                processWorker((JSONObject) o, resultMap);
            } else {
                Logger.println("SC-8001", 30, "Incorrect body");
                throw new Exception("Incorrect body");
            }
            // Set before getWriter, since the writer's charset is fixed once the writer is
            // obtained.
            resp.setContentType("application/json; charset=utf-8");
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(mapper.writeValueAsString(resultMap));
        } catch (Throwable th) {
            Logger.println("SC-8000", 30, "Http body parsing error", th);
        }
    }
    
    /**
     * Catches per entry, so one failing request is logged and left out while the other entries
     * still get results.
     */
    private void processWorker(JSONObject o, Map<String, JSONArray> resultMap) {
        try {
            ApiRequestVo vo = mapper.readValue(o.toJSONString(), ApiRequestVo.class);
            // Key uses the first counter, e.g. counter ["cpu"] gives "C00-cpu", so C00 entries
            // with different counters can coexist.
            if(vo.getReqType().equals("C00")) {
                resultMap.put(vo.getReqType().concat("-").concat(vo.getCounter()[0]), ApiProcessFactory.getProcessor(vo).process(vo));
            } else if(vo.getReqType().startsWith("S")) {
                if(!resultMap.containsKey("system")) {
                    resultMap.put("system", new JSONArray());
                }
                // The enhanced for reads the original array once, so replacing it inside the loop
                // leaves the visited ids unchanged.
                for(String system: vo.getSystem()) {
                    // Each pass overwrites vo's system array with a one-element array.
                    vo.setSystem(new String[] {system});
                    JSONArray resultArray = ApiProcessFactory.getProcessor(vo).process(vo);
                    JSONArray ja = resultMap.get("system");
                    boolean flag = true;
                    for(int i=0; i<ja.size(); i++) {
                        JSONObject jo = (JSONObject) ja.get(i);
                        if(jo.get("id").equals(vo.getSystem()[0])) {
                            ((JSONObject) jo.get("data")).put(vo.getReqType(), resultArray);
                            flag = false;
                            break;
                        }
                    }
                    if(flag) {
                        JSONObject jo = new JSONObject();
                        JSONObject jo2 = new JSONObject();
                        jo2.put(vo.getReqType(), resultArray);
                        jo.put("id", vo.getSystem()[0]);
                        jo.put("data", jo2);
                        ja.add(jo);
                    }
                }                    
            } else {
                resultMap.put(vo.getReqType(), ApiProcessFactory.getProcessor(vo).process(vo));
            }
        } catch (Throwable th) {
            Logger.println("SC-8000", 30, "Http body parsing error", th);
        }
    }    

    @Override
    public void run() {
        try {
            process(req.getReader());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
