package scouter.server.http.processor.impl;

import org.json.simple.JSONArray;

import scouter.lang.args.XLogInfoSearchArgs;
import scouter.lang.args.XLogProfileSearchArgs;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;

import tuna.server.db.elastic.XLogESRD;
import tuna.server.db.elastic.XLogProfileESRD;

/**
 * Reads stored xlogs: X01 the xlog list of the objects, X02 one xlog by txid, X11 the xlogs of
 * gxids and X12 the profile of one xlog; arguments and answers as in AdhocProcessorImpl.
 */
public class XLogRetrieveProcessorImpl implements ApiProcessor {

	@Override
	public JSONArray process(ApiRequestVo apVo) {
		switch (apVo.getReqType()) {
		case "X01":
			return AdhocProcessorImpl.answer(new XLogESRD().LoadXLogInfo(AdhocProcessorImpl.args(apVo, XLogInfoSearchArgs.class)));
		case "X02":
			return AdhocProcessorImpl.answer(new XLogESRD().LoadXLogInfoByTxid(AdhocProcessorImpl.longParam(apVo, "txid"),
					AdhocProcessorImpl.longParam(apVo, "startTime")));
		case "X11":
			return AdhocProcessorImpl.answer(new XLogESRD().LoadXLogInfoByGxid(AdhocProcessorImpl.longArrayParam(apVo, "gxid"),
					AdhocProcessorImpl.longParam(apVo, "startTime")));
		case "X12":
			return AdhocProcessorImpl.answer(new XLogProfileESRD().readXLogProfile(AdhocProcessorImpl.args(apVo, XLogProfileSearchArgs.class)));
		}
		return new JSONArray();
	}
}
