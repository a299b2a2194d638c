/*
 * Answers a JSON HTTP request body with one pretty-printed JSON map. run passes the body to
 * process, which binds each request object to ApiRequestVo, gets a processor from
 * ApiProcessFactory by reqType and stores the returned JSONArray in one map, written out at the
 * end. There is no catch per entry, so any entry that fails stops the whole response.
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

public class SasApiHandler implements Runnable {
    private HttpServletRequest req;
    private HttpServletResponse resp;
    private ObjectMapper mapper;
    
    public SasApiHandler(HttpServletRequest req, HttpServletResponse resp) {
        this.req = req;
        this.resp = resp;
        this.mapper = new ObjectMapper();
        this.mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }
    
    public void process(Reader in) {
        JSONParser parser = new JSONParser();
        Map<String, JSONArray> resultMap = new HashMap<>(); 
        try {
            Object o = parser.parse(in);        
            if(o instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) o;
                for(int i=0; i < jsonArray.size(); i++) {
                    Object element = jsonArray.get(i);
                    // Array elements that are not JSON objects are skipped without a log entry.
                    if(element instanceof JSONObject) {
                        ApiRequestVo vo = mapper.readValue(((JSONObject) element).toJSONString(), ApiRequestVo.class);
                        // C00 results are keyed "C00-" plus the first counter, so C00 entries with
                        // different counters do not replace each other. Any other reqType is keyed
                        // by itself, and the last entry with that key wins.
                        if(vo.getReqType().equals("C00")) {
                            resultMap.put(vo.getReqType().concat("-").concat(vo.getCounter()[0]), ApiProcessFactory.getProcessor(vo).process(vo));
                        } else {
                            resultMap.put(vo.getReqType(), ApiProcessFactory.getProcessor(vo).process(vo));
                        }                        
                    }
                }
            } else if(o instanceof JSONObject) {
                ApiRequestVo vo = mapper.readValue(((JSONObject) o).toJSONString(), ApiRequestVo.class);
                if(vo.getReqType().equals("C00")) {
                    resultMap.put(vo.getReqType().concat("-").concat(vo.getCounter()[0]), ApiProcessFactory.getProcessor(vo).process(vo));
                } else {
                    resultMap.put(vo.getReqType(), ApiProcessFactory.getProcessor(vo).process(vo));
                }
            } else {
                Logger.println("SC-8001", 30, "Incorrect body");
                throw new Exception("Incorrect body");
            }
            resp.setContentType("application/json; charset=utf-8");
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().println(mapper.writeValueAsString(resultMap));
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
