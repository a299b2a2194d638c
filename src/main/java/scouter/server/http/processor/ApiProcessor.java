/*
 * Processor contract: one parsed request in, a JSON array of results out.
 */
package scouter.server.http.processor;

import java.io.IOException;

import org.json.simple.JSONArray;

import scouter.server.http.model.ApiRequestVo;

public interface ApiProcessor {

    JSONArray process(ApiRequestVo apVo) throws IOException;
}
