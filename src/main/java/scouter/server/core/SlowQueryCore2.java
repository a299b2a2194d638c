/*
 * Parses raw slow-query log text into per-query SlowQueryPack records on a single daemon worker
 * thread. Callers hand SlowQueryPack2 buffers to add, which queues them, and run drains the queue
 * into process. Each "# User@Host" block yields user, host, thread, schema, timing and row fields,
 * and the SQL that follows its SET timestamp line. The SQL, normalized SQL and explain plan are
 * registered as text through TextCore once per hash. The serialized pack is then stored in
 * SlowQueryCache keyed by object hash and query time.
 */
package scouter.server.core;

import java.util.ArrayList;

import scouter.io.DataOutputX;
import scouter.lang.pack.SlowQueryPack;
import scouter.lang.pack.SlowQueryPack2;
import scouter.lang.pack.TextPack;
import scouter.server.Configure;
import scouter.server.Logger;
import scouter.server.core.cache.SlowQueryCache;
import scouter.util.DateTimeUtil;
import scouter.util.DateUtil;
import scouter.util.HashUtil;
import scouter.util.RequestQueue;
import scouter.util.SQLUtil;

public class SlowQueryCore2 extends Thread {
	Configure conf = Configure.getInstance();
	
	/**
	 * Bounded hand-off between add callers and the worker thread, constructed with room for 2000
	 * packs.
	 */
	RequestQueue<SlowQueryPack2> queue = new RequestQueue<SlowQueryPack2>(2000);
	/**
	 * Hashes already sent to TextCore; only the worker thread touches it, so each text is
	 * registered once for the life of the process.
	 */
	ArrayList<Integer> sqlHashList = new ArrayList<Integer>();
	String LINE_SEP = System.getProperty("line.separator");

	private static SlowQueryCore2 inst = null;

	public static synchronized SlowQueryCore2 getInstance() {
		if (inst == null) {
			inst = new SlowQueryCore2();
		}
		return inst;
	}

	/**
	 * The thread starts inside the constructor, so the first getInstance call also begins
	 * consuming the queue.
	 */
	private SlowQueryCore2() {
		setDaemon(true);
		setName("thread-tuna-server-slowQueryCore2");
		start();
	}

	public void run() {
		while (CoreRun.running()) {
			SlowQueryPack2 pack2 = queue.get();
			process(pack2);
		}
	}

	/**
	 * A zero time is stamped with the arrival time; if the queue refuses the pack, it is dropped
	 * and only a log line records it.
	 */
	public void add(SlowQueryPack2 p) {
		if (p.time == 0)
			p.time = System.currentTimeMillis();

		boolean ok = queue.put(p);
		if (ok == false) {
			Logger.println("SlowQueryCore", 10, "queue exceeded!!");
		}
	}

	/**
	 * True when checkNum is a valid index into elements; e.g. with 3 elements, index 2 passes and
	 * index 3 fails.
	 */
	private boolean check(int checkNum, String[] elements) {
		if ((elements.length - 1) >= checkNum) {
			return true;
		}
		return false;
	}

	private void process(SlowQueryPack2 pack2) {
		try {
			if (pack2.time == 0) {
				pack2.time = System.currentTimeMillis();
			}
			
			ArrayList<String> slowSqlList = new ArrayList<String>();
	
			int offset = 0;
			int from = 0;
			String queries = new String(pack2.buffer);
			// Splits the buffer into blocks that each start at "# User@Host" and run to the next
			// marker or the end, so any text before the first marker is ignored.
			while ((offset = queries.indexOf("# User@Host", from)) != -1) {
				 int next = queries.indexOf("# User@Host", offset+1);

				String sqlGroup = "";
				if (next == -1) {
					sqlGroup = queries.substring(offset);
					from = queries.length();
				} else {
					sqlGroup = queries.substring(offset, next);
					from = next;
				}
				slowSqlList.add(sqlGroup);
			}
			
			for (int count = 0; count < slowSqlList.size(); count++) {
				SlowQueryPack pack = new SlowQueryPack();
				pack.objHash = pack2.objHash;
				pack.time = pack2.time;
				String[] elements;
				ArrayList<String> sqlPlanList = new ArrayList<String>();
				// Block lines are matched by prefix in order, and the header fields must come
				// before SET timestamp, because the loop breaks there.
				String[] lines = slowSqlList.get(count).split("\n");
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].startsWith("# User@Host")) {
						elements = lines[i].split(" ");
						for (int j = 0; j < elements.length; j++) {
							if (elements[j].equals("User@Host:")) {
								if (check((j + 1), elements)) {
									pack.user = elements[j + 1];
								}
							} else if (elements[j].equals("@")) {
								if (check((j + 1), elements)) {
									pack.host = elements[j + 1] + " ";
								}
								if (check((j + 2), elements)) {
									pack.host += elements[j + 2];
								}
							}
						}
					} else if (lines[i].startsWith("# Thread_id")) {
						elements = lines[i].split(" ");
						for (int j = 0; j < elements.length; j++) {
							if (elements[j].equals("Thread_id:")) {
								pack.threadId = elements[j + 1];
								j++;
							} else if (elements[j].equals("Schema:")) {
								pack.db = elements[j + 1];
								j++;
							} else if (elements[j].equals("QC_hit:")) {
								// Only "no", in any case, marks a cache miss; any other value
								// counts as a hit.
								if (elements[j + 1].equalsIgnoreCase("no")) {
									pack.qcHit = false;
								} else {
									pack.qcHit = true;
								}
								j++;
							}
						}
					} else if (lines[i].startsWith("# Query_time")) {
						elements = lines[i].split(" ");
						for (int j = 0; j < elements.length; j++) {
							if (elements[j].equals("Query_time:")) {
								// Seconds are scaled to milliseconds and truncated by the int
								// cast; e.g. "0.2505" gives 250.
								pack.queryTime = (int) (Double.parseDouble(elements[j + 1])*DateUtil.MILLIS_PER_SECOND);
								j++;
							} else if (elements[j].equals("Lock_time:")) {
								pack.lockTime = (int) (Double.parseDouble(elements[j + 1])*DateUtil.MILLIS_PER_SECOND);
								j++;
							} else if (elements[j].equals("Rows_sent:")) {
								pack.rowsSent = elements[j + 1];
								j++;
							} else if (elements[j].equals("Rows_examined:")) {
								pack.rowsExamined = elements[j + 1];
								j++;
							}
						}
					} else if (lines[i].startsWith("# explain")) {
						// All explain lines seen before SET timestamp are joined into one plan
						// text.
						sqlPlanList.add(lines[i]);
					} else if (lines[i].startsWith("SET timestamp")) {
						int p = lines[i].indexOf('=');
						if(p > 0) {
							// The last character, normally the statement terminator, is dropped;
							// e.g. "SET timestamp=1234;" gives "1234", which becomes 1234000 ms,
							// and an unparsable value falls back to 0.
							String timestamp = lines[i].substring(p+1,  lines[i].length()-1);
							
							long timeMills = 0;
							try {
								timeMills = Long.parseLong(timestamp)*DateUtil.MILLIS_PER_SECOND;
							}
							catch(Exception e) {
								timeMills = 0;
							}
							pack.startTime = DateTimeUtil.toDate(timeMills);
						}
						// sql 파싱하기 
						String sql = "";
						StringBuilder sb = new StringBuilder();
						// Every line after SET timestamp in the block is taken as the statement
						// text.
						for (int k = i+1; k < lines.length; k++) {
							sb.append(lines[k]).append(LINE_SEP);
						}
						sql = sb.toString();
						
						String normalizedSql = SQLUtil.normalize(sql);
						
						// The raw SQL keeps its own hash, and the normalized form gets a separate
						// hash for grouping similar statements.
						int sqlHash = HashUtil.hash(sql);
						int normalizedSqlHash = HashUtil.hash(normalizedSql);

						String sqlPlan = null;
						if (sqlPlanList.size() > 0) {
							StringBuilder planSb = new StringBuilder();
							for (String s : sqlPlanList) {
								planSb.append(s).append(LINE_SEP);
							}
							sqlPlan = planSb.toString();
						}
						// sql plan이 없는 경우 hash값을 0으로 넣는다.
						int planHash = 0;
						if (sqlPlan != null) {
							planHash = HashUtil.hash(sqlPlan);
						}

						// One list holds plan and SQL hashes, so a plan hash equal to an earlier
						// SQL hash also skips registration.
						if (sqlHashList.contains(planHash) == false) {
							sqlHashList.add(planHash);
							TextCore.add(new TextPack("sqlplan", planHash, sqlPlan));
						}
						if (sqlHashList.contains(sqlHash) == false) {
							sqlHashList.add(sqlHash);
							TextCore.add(new TextPack("sql", sqlHash, sql));
						}
						if (sqlHashList.contains(normalizedSqlHash) == false) {
							sqlHashList.add(normalizedSqlHash);
							TextCore.add(new TextPack("sql", normalizedSqlHash, normalizedSql));
						}
						pack.sqlHash = sqlHash;
						pack.normalizedSqlHash = normalizedSqlHash;
						pack.planHash = planHash;

						ServerStat.put("slowquery.core.queue", queue.size());
						
						byte[] b = new DataOutputX().writePack(pack).toByteArray();
						// The cache is keyed by object and query time in milliseconds; the break
						// then ends this block after its first SET timestamp.
						SlowQueryCache.put(pack.objHash, pack.queryTime, b);
						
						break;
					}
				}
			}
		} catch (Exception ex) {
			Logger.println(ex);
		}
	}

}
