/*
 * Reads a JSON request body and answers with a pretty-printed JSON object. The body must parse to
 * an array or an object; anything else is logged and rejected. Array elements are visited but
 * nothing is added to the result map, so an accepted body yields an empty JSON object.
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

public class DockerHandler implements Runnable {
    private HttpServletRequest req;
    private HttpServletResponse resp;
    
    public DockerHandler(HttpServletRequest req, HttpServletResponse resp) {
        this.req = req;
        this.resp = resp;
    }
    
    public void process(Reader in) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        JSONParser parser = new JSONParser();
        Map<String, JSONArray> resultMap = new HashMap<>(); 
        try {
            Object o = parser.parse(in);        
            if(o instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) o;
                for(int i=0; i < jsonArray.size(); i++) {
                    Object element = jsonArray.get(i);
                    if(element instanceof JSONObject) {

                    }
                }
            } else if(!(o instanceof JSONObject)) {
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
