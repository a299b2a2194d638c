/*
 * Stores transaction profiles in Elasticsearch as one document per profile step. Packs arrive
 * through add, which ignores its time, txid and byte arguments and enqueues only the pack, and are
 * drained by the daemon thread's run loop, which sleeps while the queue is empty and otherwise
 * hands the current size to write. write decodes each pack's profile bytes into Step objects and
 * sends them in bulk requests of at most es_xlog_profile_bulk_size to a per-day index. Every
 * document carries the pack's txid, objHash, service, elapsed and time plus fields chosen by step
 * type, and all responses pass through one listener that logs failures.
 */
package tuna.server.db.elastic;

import java.util.ArrayList;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

import scouter.io.DataInputX;
import scouter.lang.pack.XLogProfilePack;
import scouter.lang.step.ApiCallStep;
import scouter.lang.step.ApiCallStep2;
import scouter.lang.step.ApiCallSum;
import scouter.lang.step.DispatchStep;
import scouter.lang.step.DumpStep;
import scouter.lang.step.HashedMessageStep;
import scouter.lang.step.MessageStep;
import scouter.lang.step.MessageSum;
import scouter.lang.step.MethodStep;
import scouter.lang.step.MethodStep2;
import scouter.lang.step.MethodSum;
import scouter.lang.step.ParameterizedMessageStep;
import scouter.lang.step.SocketStep;
import scouter.lang.step.SocketSum;
import scouter.lang.step.SqlStep;
import scouter.lang.step.SqlStep3;
import scouter.lang.step.SqlSum;
import scouter.lang.step.Step;
import scouter.lang.step.StepControl;
import scouter.lang.step.StepEnum;
import scouter.lang.step.StepSingle;
import scouter.lang.step.StepSummary;
import scouter.lang.step.ThreadCallPossibleStep;
import scouter.lang.step.ThreadSubmitStep;
import scouter.server.Configure;
import scouter.server.Logger;
import scouter.util.DateTimeUtil;
import scouter.util.IPUtil;
import scouter.util.RequestQueue;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

public class XLogProfileESWR extends Thread implements IProfileWR {

	/**
	 * Not volatile; every access goes through the synchronized getInstance.
	 */
	private static XLogProfileESWR inst;
	private RequestQueue<XLogProfilePack> queue;
	private ConfigureT2 conf;
	/**
	 * Set to true in getInstance before the thread starts, so the loop condition in run holds on
	 * its first check.
	 */
	private static boolean running;

	public static synchronized XLogProfileESWR getInstance() {
		if (inst == null) {
			running = true;
			inst = new XLogProfileESWR();
			inst.setDaemon(true);
			inst.setName("tuna-XlogProfileESWR");
			inst.start();
		}
		return inst;
	}

	private XLogProfileESWR() {
		conf = ConfigureT2.getInstance();
		queue = new RequestQueue<XLogProfilePack>(Configure.getInstance().profile_queue_size);
	}

	/**
	 * Only pack is queued; a full queue is logged under S142 and the pack is not retried here.
	 */
	public void add(long time, long txid, byte profile_data[], XLogProfilePack pack) {
		boolean ok = queue.put(pack);
		if (!ok) {
			Logger.println("S142", 10, "queue exceeded!!");
		}
	}

	public void run() {
		while (running) {
			// The size is a snapshot; packs added later are handled on a later pass.
			final int k = queue.size();
			switch (k) {
			case 0:
				ThreadUtil.sleep(conf.es_wr_interval_ms);
				continue;
			default:
				write(k);
			}
		}
	}

	/**
	 * For each pack, decodes the whole profile into steps first, then batches them; with 250 steps
	 * and a bulk size of 100, remain goes 250 → 150 → 50 → 0, giving bulks of 100, 100 and 50.
	 */
	private void write(int size) {
		try {
			for (int i = 0; i < size; i++) {
				XLogProfilePack pack = queue.get(i);
				ArrayList<Step> steps = new ArrayList<>();
				// Steps are read back to back until the profile bytes are exhausted.
				DataInputX din = new DataInputX(pack.profile);
				while (din.available() > 0) {
					steps.add(din.readStep());
				}
				// An empty profile ends the whole write call here, not just the handling of this
				// pack.
				if (steps.size() == 0) {
					return;
				}
				// The day is computed once per pack from its time in UTC, so all steps of one
				// profile go to the same index.
				final String yyyymmdd = DateTimeUtil.yyyymmdd_utc(pack.time);
				final int stepSize = steps.size();
				int remain = stepSize;
				int stepIndex = 0;
				int readCount = 0;
				while (remain > 0) {
					readCount = 0;
					BulkRequest bulkRequest = new BulkRequest();

					// stepIndex restarts at stepSize - remain, the number of steps already sent
					// for this pack.
					for (stepIndex = (stepSize - remain); stepIndex < stepSize
							&& readCount < conf.es_xlog_profile_bulk_size; stepIndex++) {
						readCount++;
						remain--;
						final Step step = steps.get(stepIndex);
						final byte stepType = step.getStepType();
						// The angle brackets mark an Elasticsearch date-math index name; with no
						// braces inside, it resolves to the plain xlog-profile-yyyymmdd name.
						IndexRequest indexRequest = new IndexRequest(String.format("<xlog-profile-%s>", yyyymmdd));
						XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

						builder.field("txid", pack.txid)
								.field("objHash", pack.objHash)
								.field("service", pack.service)
								.field("elapsed", pack.elapsed)
								.field("time", pack.time);

						// Single steps record their parent, position and start time and CPU;
						// summary steps have no parent, and their getOrder value fills index.
						if (step instanceof StepSingle) {
							StepSingle singleStep = (StepSingle) step;
							builder.field("parent", singleStep.parent)
									.field("index", singleStep.index)
									.field("startTime", singleStep.start_time)
									.field("startCpu", singleStep.start_cpu)
									.field("type", singleStep.getStepType());
						} else if (step instanceof StepSummary) {
							StepSummary summaryStep = (StepSummary) step;
							builder.field("index", summaryStep.getOrder())
									.field("type", summaryStep.getStepType());
						}
						// Type-specific values go into generic slots (sHash, sElapsed, cputime,
						// ivalueN, lvalue1, tvalueN, bvalue1) whose meaning depends on type:
						// ivalue1 is the update count for SqlStep3, a count for the summary types
						// and the port for SOCKET.
						switch (stepType) {
						case StepEnum.SQL:
						case StepEnum.SQL2:
						case StepEnum.SQL3: {
							// These three type codes are all read as SqlStep; only SqlStep3 has the
							// update count.
							final SqlStep sqlStep = (SqlStep) step;
							builder
									.field("sHash", sqlStep.hash)
									.field("sElapsed", sqlStep.elapsed)
									.field("cputime", sqlStep.cputime)
									.field("tvalue1", sqlStep.param)
									.field("lvalue1", sqlStep.error);

							if (step instanceof SqlStep3)
								builder.field("ivalue1", ((SqlStep3) step).updated);

							break;
						}
						case StepEnum.SQL_SUM: {
							final SqlSum sqlSum = (SqlSum) step;
							builder
									.field("sHash", sqlSum.hash)
									.field("ivalue1", sqlSum.count)
									.field("sElapsed", sqlSum.elapsed)
									.field("cputime", sqlSum.cputime)
									.field("ivalue2", sqlSum.error)
									.field("tvalue1", sqlSum.param)
									.field("tvalue2", sqlSum.param_error);


							break;
						}
						// APICALL and APICALL2 write the same fields; int_value is added only when
						// the decoded object is an ApiCallStep2.
						case StepEnum.APICALL: {
							final ApiCallStep acs = (ApiCallStep) step;
							builder
									.field("sTxid", acs.txid)
									.field("sHash", acs.hash)
									.field("sElapsed", acs.elapsed)
									.field("cputime", acs.cputime)
									.field("lvalue1", acs.error)
									.field("bvalue1", acs.opt)
									.field("tvalue1", acs.address);


							if (step instanceof ApiCallStep2)
								builder.field("int_value", ((ApiCallStep2) step).async);

							break;
						}
						case StepEnum.APICALL2: {
							ApiCallStep acs = (ApiCallStep) step;
							builder
									.field("sTxid", acs.txid)
									.field("sHash", acs.hash)
									.field("sElapsed", acs.elapsed)
									.field("cputime", acs.cputime)
									.field("lvalue1", acs.error)
									.field("bvalue1", acs.opt)
									.field("tvalue1", acs.address);

							if (step instanceof ApiCallStep2)
								builder.field("int_value", ((ApiCallStep2) step).async);

							break;
						}
						case StepEnum.APICALL_SUM: {
							final ApiCallSum apiCallSum = (ApiCallSum) step;
							builder
									.field("sHash", apiCallSum.hash)
									.field("ivalue1", apiCallSum.count)
									.field("sElapsed", apiCallSum.elapsed)
									.field("cputime", apiCallSum.cputime)
									.field("ivalue2", apiCallSum.error)
									.field("bvalue1", apiCallSum.opt);

							break;
						}

						case StepEnum.THREAD_SUBMIT: {
							final ThreadSubmitStep tss = (ThreadSubmitStep) step;

							builder
									.field("sTxid", tss.txid)
									.field("sHash", tss.hash)
									.field("sElapsed", tss.elapsed)
									.field("cputime", tss.cputime)
									.field("lvalue1", tss.error);

							break;
						}
						case StepEnum.MESSAGE: {
							final MessageStep ms = (MessageStep) step;
							builder.field("tvalue1", ms.message);

							break;
						}
						case StepEnum.MESSAGE_SUM: {
							final MessageSum messageSum = (MessageSum) step;
							builder.field("tvalue1", messageSum.message);
							builder.field("ivalue1", messageSum.count);

							break;
						}

						case StepEnum.HASHED_MESSAGE: {
							final HashedMessageStep hs = (HashedMessageStep) step;
							builder.field("sHash", hs.hash)
									.field("sElapsed", hs.time)
									.field("ivalue1", (hs.value));

							break;
						}

						case StepEnum.METHOD:
						case StepEnum.METHOD2: {
							final MethodStep mms = (MethodStep) step;
							// A method step under xlog_profile_save_lower_bound_ms is still
							// indexed, but only with the common and position fields.
							if (mms.elapsed >= conf.xlog_profile_save_lower_bound_ms) {
								builder.field("sHash", mms.hash)
										.field("sElapsed", mms.elapsed)
										.field("cputime", mms.cputime);


								if (step instanceof MethodStep2) {
									final MethodStep2 mms2 = (MethodStep2) step;
									builder.field("lvalue1", mms2.error);
								}
							}
							break;
						}
						case StepEnum.METHOD_SUM: {
							final MethodSum mts = (MethodSum) step;
							builder.field("sHash", mts.hash)
									.field("ivalue1", mts.count)
									.field("sElapsed", mts.elapsed)
									.field("cputime", mts.cputime);

							break;
						}
						case StepEnum.SOCKET: {
							final SocketStep ss = (SocketStep) step;
							builder.field("tvalue1", IPUtil.toString(ss.ipaddr))
									.field("ivalue1", ss.port)
									.field("sElapsed", ss.elapsed)
									.field("lvalue1", ss.error);
							break;
						}
						case StepEnum.SOCKET_SUM: {
							final SocketSum socketSum = (SocketSum) step;

							builder.field("ivalue1", socketSum.port)
									.field("ivalue2", socketSum.count)
									.field("sElapsed", socketSum.elapsed)
									.field("ivalue3", socketSum.error)
									.field("tvalue1", IPUtil.toString(socketSum.ipaddr));
							break;
						}

						case StepEnum.DISPATCH: {
							final DispatchStep ds = (DispatchStep) step;
							builder.field("sTxid", ds.txid)
									.field("sHash", ds.hash)
									.field("sElapsed", ds.elapsed)
									.field("cputime", ds.cputime)
									.field("lvalue1", ds.error);

							break;
						}
						case StepEnum.THREAD_CALL_POSSIBLE: {
							final ThreadCallPossibleStep tcps = (ThreadCallPossibleStep) step;
							builder.field("sTxid", tcps.txid)
									.field("sHash", tcps.hash)
									.field("sElapsed", tcps.elapsed)
									.field("bvalue1", tcps.threaded);

							break;
						}
						// tvalue1 gets a two-line-break thread header with id, name, state and
						// lock owner; tvalue2 is written only when there is at least one stack
						// entry.
						case StepEnum.DUMP: {
							final DumpStep dus = (DumpStep) step;
							StringBuilder sb = new StringBuilder();
							sb.append("id: ").append(dus.threadId).append("  ").append("name: ").append(dus.threadName)
									.append(System.lineSeparator())
									.append("state: ").append(dus.threadState)
									.append(System.lineSeparator())
									.append("lock owner id: ").append(dus.lockOwnerId).append("  ")
									.append("lock owner name: ").append(dus.lockOwnerName);
							builder.field("tvalue1", sb.toString());

							if (dus.stacks.length > 0) {
								sb = new StringBuilder();
								// Entries are joined with commas and no trailing comma, e.g. three
								// entries give "a,b,c".
								for (int stackCount = 0; stackCount < dus.stacks.length; stackCount++) {
									sb.append(dus.stacks[stackCount]);
									if (stackCount != dus.stacks.length - 1) {
										sb.append(",");
									}
								}
								builder.field("tvalue2", sb.toString());
							}

							break;
						}
						case StepEnum.PARAMETERIZED_MESSAGE: {
							final ParameterizedMessageStep pms = (ParameterizedMessageStep) step;

							builder.field("sHash", pms.getHash())
									.field("sElapsed", pms.getElapsed())
									.field("ivalue1", pms.getLevel().getLevel());
							break;

						}
						case StepEnum.CONTROL: {

							final StepControl stepControl = (StepControl) step;
							builder.field("tvalue1", stepControl.message).field("ivalue1", stepControl.code);
							break;

						}


						// Any other step type still produces a document holding only the common
						// and position fields.
						default:
							break;
						}
						builder.endObject();

						bulkRequest.add(indexRequest.source(builder));

					}

					// Skips the send when no step was added to this bulk.
					if (bulkRequest.requests().size() > 0) {
						if (conf.enable_bulk_insert_xlog_profile_async) {
							ConnectionManager.getInstance().getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);
						}
						else
							listener.onResponse(ConnectionManager.getInstance().getClient().bulk(bulkRequest, RequestOptions.DEFAULT));
					}
				}
			}
		} catch (Exception ex) {
			// Any exception, while decoding or sending, ends this write call for the remaining
			// steps and packs of this pass.
			Logger.println(ex);
		}
	}

	ActionListener<BulkResponse> listener = new ActionListener<BulkResponse>() {
		@Override
		public void onResponse(BulkResponse bulkResponse) {
			if (bulkResponse.hasFailures()) {
				for (BulkItemResponse bulkItemResponse : bulkResponse) {
					if (bulkItemResponse.isFailed()) {
						Logger.println(bulkItemResponse.getFailure().getMessage());
					}
				}
			}
		}

		@Override
		public void onFailure(Exception e) {
			// Whole-request failures are logged with the S900 prefix; failures of single items are
			// logged in onResponse without it.
			Logger.println("[S900]" + e.getMessage());
		}
	};
}
