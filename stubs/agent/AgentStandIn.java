/*
 * Sends each kind of pack once over UDP, prefixed with NetCafe.CAFE, then can keep an AgentLink
 * open for the given seconds.
 */
package agent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import scouter.io.DataOutputX;
import scouter.lang.AlertLevel;
import scouter.lang.TimeTypeEnum;
import scouter.lang.counters.E2ETypeConstants;
import scouter.lang.pack.AlertPack;
import scouter.lang.pack.EndUserPack;
import scouter.lang.pack.ErrorLogPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.pack.Pack;
import scouter.lang.pack.PerfCounterPack;
import scouter.lang.pack.SlowQueryPack2;
import scouter.lang.pack.StatusPack;
import scouter.lang.pack.TextPack;
import scouter.lang.pack.WebPack;
import scouter.lang.pack.XLogPack;
import scouter.lang.pack.XLogProfilePack;
import scouter.lang.step.MethodStep;
import scouter.lang.step.SqlStep3;
import scouter.lang.step.Step;
import scouter.lang.value.DecimalValue;
import scouter.lang.value.FloatValue;
import scouter.net.NetCafe;
import scouter.util.HashUtil;
import scouter.util.IPUtil;
import scouter.util.KeyGen;

/**
 * Stand-in for a scouter agent (a program on the monitored host, not part of this project). It
 * sends one object, service/method/sql texts, one XLog with its profile, one realtime counter,
 * one status, one alert, and one slow query, error log, web and end-user pack over UDP to the collector, each datagram as an agent sends it:
 * NetCafe.CAFE followed by the packed pack.
 * Run: java -cp "target/classes:target/dependency/*" agent.AgentStandIn [host] [port] [seconds]
 * (defaults 127.0.0.1 6100). Given seconds, it then keeps its TCP link (AgentLink) open that long.
 */
public class AgentStandIn {
	private final DatagramSocket socket;
	private final InetAddress host;
	private final int port;

	public AgentStandIn(String host, int port) throws IOException {
		this.socket = new DatagramSocket();
		this.host = InetAddress.getByName(host);
		this.port = port;
	}

	public void send(Pack pack) throws IOException {
		byte[] buff = new DataOutputX().write(NetCafe.CAFE).writePack(pack).toByteArray();
		socket.send(new DatagramPacket(buff, buff.length, host, port));
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 6100;
		AgentStandIn agent = new AgentStandIn(host, port);

		String objName = "/stand-in/tomcat1";
		int objHash = HashUtil.hash(objName);
		long now = System.currentTimeMillis();

		ObjectPack obj = new ObjectPack();
		obj.objType = "tomcat";
		obj.objName = objName;
		obj.objHash = objHash;
		obj.address = "127.0.0.1";
		obj.version = "stand-in";
		obj.alive = true;
		obj.wakeup = now;
		// Unlike a scouter agent, which keeps sending its object and counters at intervals, this
		// sends each pack only once.
		agent.send(obj);

		String service = "/stand-in/order";
		String method = "OrderService.place()";
		String sql = "select * from orders where id = ?";
		agent.send(new TextPack("service", HashUtil.hash(service), service));
		agent.send(new TextPack("method", HashUtil.hash(method), method));
		agent.send(new TextPack("sql", HashUtil.hash(sql), sql));

		XLogPack xlog = new XLogPack();
		xlog.endTime = now;
		xlog.objHash = objHash;
		xlog.service = HashUtil.hash(service);
		xlog.txid = KeyGen.next();
		xlog.gxid = xlog.txid;
		xlog.elapsed = 120;
		xlog.sqlCount = 1;
		xlog.sqlTime = 30;
		xlog.ipaddr = IPUtil.toBytes("127.0.0.1");
		xlog.userid = 1234L;
		xlog.countryCode = "KR";
		agent.send(xlog);

		MethodStep m = new MethodStep();
		m.hash = HashUtil.hash(method);
		m.start_time = 0;
		m.elapsed = 100;
		SqlStep3 s = new SqlStep3();
		s.index = 1;
		s.parent = 0;
		s.hash = HashUtil.hash(sql);
		s.start_time = 10;
		s.elapsed = 30;
		s.param = "7";
		s.updated = SqlStep3.EXECUTE_RESULT_SET;
		List<Step> steps = new ArrayList<Step>();
		steps.add(m);
		steps.add(s);
		XLogProfilePack profile = new XLogProfilePack();
		profile.time = now;
		profile.objHash = objHash;
		profile.service = xlog.service;
		profile.txid = xlog.txid;
		profile.elapsed = xlog.elapsed;
		profile.profile = Step.toBytes(steps);
		agent.send(profile);

		PerfCounterPack counter = new PerfCounterPack();
		counter.time = now;
		counter.objName = objName;
		counter.timetype = TimeTypeEnum.REALTIME;
		counter.put("TPS", new FloatValue(12.5f));
		counter.put("ElapsedTime", new FloatValue(120f));
		agent.send(counter);

		StatusPack status = new StatusPack();
		status.time = now;
		status.objType = obj.objType;
		status.objHash = objHash;
		status.key = "threads";
		status.data.put("active", new DecimalValue(4));
		agent.send(status);

		AlertPack alert = new AlertPack();
		alert.time = now;
		alert.objType = obj.objType;
		alert.objHash = objHash;
		alert.level = AlertLevel.WARN;
		alert.title = "STAND_IN";
		alert.message = "alert from the agent stand-in";
		agent.send(alert);

		SlowQueryPack2 slow = new SlowQueryPack2();
		slow.time = now;
		slow.objHash = objHash;
		slow.buffer = ("# User@Host: app[app] @ db-host [127.0.0.1]\n"
				+ "# Query_time: 2.5  Lock_time: 0  Rows_sent: 1  Rows_examined: 5000\n"
				+ "SET timestamp=" + (now / 1000) + ";\n"
				+ "select * from orders where id = 17;\n").getBytes();
		agent.send(slow);

		ErrorLogPack error = new ErrorLogPack();
		error.time = now;
		error.objHash = objHash;
		error.buffer = "[error] request exceeded the limit\n".getBytes();
		agent.send(error);

		WebPack web = new WebPack();
		web.time = now;
		web.objHash = objHash;
		web.objName = objName;
		web.serviceHash = xlog.service;
		web.uuid = "stand-in-web";
		web.startTime = now - 80;
		web.endTime = now;
		web.userIp = "127.0.0.1";
		web.status = 200;
		agent.send(web);

		EndUserPack page = new EndUserPack();
		page.endTime = now;
		page.objHash = objHash;
		page.objName = objName;
		page.serviceHash = xlog.service;
		page.uuid = "stand-in-page";
		page.type = E2ETypeConstants.DOCUMENT;
		page.elapsedTime = 900;
		page.loadTime = 700;
		page.userIp = "127.0.0.1";
		page.countryCode = "KR";
		page.resourceTiming = "";
		agent.send(page);

		System.out.println("sent object, texts, xlog, profile, counter, status, alert, slow query, error log, web and end-user packs of " + objName + " to " + host + ":" + port);
		if (args.length > 2) {
			System.out.println("answering the collector's calls for " + args[2] + " s");
			// The config answered over the link is fixed to these two lines, not read from a file.
			new AgentLink(host, port, objHash, service, "trace_interservice_enabled=false\nprofile_sql_escape=true\n")
					.serve(now + Long.parseLong(args[2]) * 1000L);
		}
	}
}
