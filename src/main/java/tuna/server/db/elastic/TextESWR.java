/*
 * A single background thread turns TextPacks into Elasticsearch documents. Producers call add,
 * which only offers the pack to a bounded queue. The daemon thread started by getInstance checks
 * the queue size and, when it is not zero, calls write with that count. write skips any xtype:hash
 * key already in the handled set, and can first ask Elasticsearch whether the document id exists.
 * It gathers the remaining packs into one BulkRequest, sent by bulkAsync or bulk, and both paths
 * report through the shared listener. main is a separate loop that repeatedly bulk-indexes one
 * large text under a single id.
 */
package tuna.server.db.elastic;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.inject.Singleton;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

import scouter.lang.pack.TextPack;
import scouter.server.Logger;
import scouter.util.HashUtil;
import scouter.util.RequestQueue;
import scouter.util.StringLinkedSet;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

/**
 * This is a single background thread that takes TextPacks from a bounded queue and indexes each
 * xtype and hash pair it has not handled yet into the "text-info" index, one bulk request per pass.
 */
public class TextESWR extends Thread implements ITextWR {
	/**
	 * Declared volatile so that a thread reading a non-null inst outside the lock in getInstance
	 * sees a fully constructed object, as double-checked locking requires under the Java memory
	 * model.
	 */
	private static volatile TextESWR inst;
	
	/**
	 * Set true in the constructor and not changed anywhere in this class, so the loop in run stops
	 * only when an exception leaves it.
	 */
	private boolean running;
	/**
	 * Bounded buffer between callers of add and the writer thread; its capacity comes from
	 * es_text_queue_size and is fixed once the constructor has run.
	 */
	private RequestQueue<TextPack> queue;
	/**
	 * Holds one "xtype:hash" string per pack the writer has taken up; a pack whose xtype prints as
	 * service with hash 42 gives the key service:42. It is read and written only inside write,
	 * which runs only on the writer thread, and setMax caps it at 100000 entries.
	 */
	private StringLinkedSet handled = new StringLinkedSet().setMax(100000);
	/**
	 * Read at each use rather than copied, so es_wr_interval_ms, es_text_dup_check and
	 * enable_bulk_insert_text_async are looked up again on every pass; only the queue size is
	 * taken once, in the constructor.
	 */
	private ConfigureT2 conf;

	/**
	 * The first call creates the instance, marks it daemon, names it and starts it; later calls
	 * return that same instance. As a daemon thread it does not keep the JVM alive, so packs still
	 * queued when the JVM exits are not written.
	 */
	public static TextESWR getInstance() {
		if (inst == null) {
			// The lock is taken only while inst is still null. The second null check inside it
			// stops two racing callers from each building and starting a thread. The lock object
			// is the Singleton annotation's class, so other code that locks that class contends
			// with it.
			synchronized (Singleton.class) {
				if (inst == null) {
					inst = new TextESWR();
					// setDaemon has to come before start; Thread throws
					// IllegalThreadStateException if it is called on a thread that is already
					// running.
					inst.setDaemon(true);
					inst.setName("TunA-TextESWR");
					// inst is published by the assignment above, before start runs, so a caller
					// outside the lock can receive the instance before its thread is running. add
					// still works then, because it only queues the pack.
					inst.start();
				}
			}
		}
		return inst;
	}

	/**
	 * Private, so getInstance is the only way to create the writer. The queue exists before start
	 * is called, so run never sees it null.
	 */
	private TextESWR() {
		this.running = true;
		this.conf = ConfigureT2.getInstance();
		// The capacity is read once here; changing es_text_queue_size later does not resize this
		// queue.
		this.queue = new RequestQueue<>(conf.es_text_queue_size);
	}
	
	@Override
	public void run() {
		// Any exception that reaches the empty catch below ends run, and so the thread, with
		// nothing logged. After that, add keeps filling the queue until put reports it full.
		try {
			while (running) {
				// The size is read once per pass, and write handles at most that many packs. Packs
				// added while a pass runs wait for the next one.
				int size = queue.size();
				switch (size) {
				case 0:
					// The writer sleeps only when the queue is empty; while packs keep arriving,
					// passes run back to back without any pause.
					ThreadUtil.sleep(conf.es_wr_interval_ms);
					break;
				default:
					// Any positive size lands here. For example, a size of 3 makes write ask the
					// queue for three packs.
					write(size);
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds one BulkRequest per pass from up to size packs. For example, packs with keys A, B and
	 * A give requests for A and B only, because the second A is already in handled; the exists
	 * check can then remove more.
	 */
	private void write(int size) {
		try {
			// A new, empty batch is made on every pass, so requests from a pass that failed are
			// not carried into the next one.
			final BulkRequest bulkRequest = new BulkRequest();
			// The client is fetched again on each pass, so any change ConnectionManager makes to
			// it is picked up on the next batch.
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			
			for (int i = 0; i < size; i++) {
				TextPack pack = queue.get(i);
				// The collector puts every text into TextCache before this writer sees it, so the
				// writer keeps its own set of the texts it has handled. The entry is not removed if
				// the exists call, the bulk call or the async response fails. A later pack with the
				// same xtype and hash is then skipped by this check and is never sent again by this
				// writer.
				if (handled.contains(pack.xtype + ":" + pack.hash) == false) {
					// The key is recorded before any network call. A second pack with the same key
					// later in this same pass is therefore skipped, and a batch holds at most one
					// request per key.
					handled.put(pack.xtype + ":" + pack.hash);
					// The same index name is written out again as a literal in the IndexRequest
					// below; both have to stay equal, or the exists check looks in a different
					// index from the one written to.
					String indexName = "text-info";
					// The document id is the int sum of the pack hash and the xtype's hashCode,
					// turned into a decimal string. A hash of 100 with an xtype hashCode of 23
					// gives "123", and int addition wraps, so Integer.MAX_VALUE plus 1 gives
					// "-2147483648". This id has a different format from the handled key.
					String textHash = String.valueOf(pack.hash + pack.xtype.hashCode());
					boolean exists = false;
					// When the check is off, exists stays false and every new key is indexed. An
					// index operation with an id that is already stored replaces that document.
					if (conf.es_text_dup_check) {
						GetRequest getRequest = new GetRequest(indexName, textHash);
						// Turning off source fetching here and asking for the "_none_" stored
						// field below keeps the document body out of the response; only whether
						// the id exists is used.
						getRequest.fetchSourceContext(new FetchSourceContext(false));
						getRequest.storedFields("_none_");
						// This is a synchronous round trip, made one at a time for each new key,
						// before the batch is sent. An IOException here jumps to the catch at the
						// end of write.
						exists = client.exists(getRequest, RequestOptions.DEFAULT);
					}
					
					// A document that already exists is skipped, but its key stays in handled, so
					// later packs with that key are not checked again.
					if (!exists) {
						// Setting the id to textHash is what lets the exists check above find this
						// document on a later pass.
						IndexRequest indexRequest = new IndexRequest("text-info").id(textHash);
						// The body stores the xtype under div, the raw pack hash without the xtype
						// hashCode added, and the text itself.
						XContentBuilder builder = XContentFactory.jsonBuilder()
								.startObject()
								.field("div", pack.xtype)
								.field("hash", pack.hash)
								.field("text", pack.text);
						builder.endObject();
						// Nothing is sent yet; the request only joins this pass's batch.
						bulkRequest.add(indexRequest.source(builder));
					}
				}
			}
			
			// When every pack was skipped or already existed, nothing is sent and the listener is
			// not called.
			if (bulkRequest.requests().size() > 0) {
				// The async branch returns at once, so the next pass can build and send another
				// batch while this one is still in flight. In the synchronous branch, a transport
				// exception from bulk skips the listener and is logged by the catch below, not by
				// onFailure.
				if (conf.enable_bulk_insert_text_async) {
					client.bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);
				} else {
					// The synchronous path blocks until the whole batch returns, and its response
					// goes through the same listener.
					listener.onResponse(client.bulk(bulkRequest, RequestOptions.DEFAULT));
				}
			}
		} catch(Exception ex) {
			// Any exception while the batch is being built drops the whole batch, even one raised
			// by a single pack. Nothing built so far is sent, yet the packs already handled in
			// this pass stay in the handled set.
			Logger.println(ex);
		}
	}

	/**
	 * Only pack is used. The date, div, hash and text arguments are ignored, so the pack's own
	 * xtype, hash and text are what get indexed. The caller is not blocked when the queue is full.
	 */
	@Override
	public void add(String date, String div, int hash, String text, TextPack pack) {
		try {
			// put reports a full queue by returning false rather than waiting, so producers keep
			// going under load.
			boolean ok = queue.put(pack);
			if (ok == false) {
				// The rejected pack is dropped, not retried, and it is not added to handled, so a
				// later pack with the same key can still be queued and indexed.
				Logger.println("S115", 10, "queue exceeded!!");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * This is the callback for bulkAsync and runs outside this writer thread. It only logs: failed
	 * documents are not queued again and stay in the handled set.
	 */
	ActionListener<BulkResponse> listener = new ActionListener<BulkResponse>() {
	    // Called with the whole batch result, either from bulkAsync or directly after bulk.
	    // Successful items are ignored and no count is kept.
	    @Override
	    public void onResponse(BulkResponse bulkResponse) {
	        // Item responses are walked only when at least one failed. Each failed item logs its
	        // failure message on its own line, without the document id.
	        if (bulkResponse.hasFailures()) {
	            for (BulkItemResponse bulkItemResponse : bulkResponse) {
	                if (bulkItemResponse.isFailed()) {
	                	Logger.println(bulkItemResponse.getFailure().getMessage());
	                }
	            }
	        }
	    }
	
	    // Called when the whole async request fails; only the exception message is logged, without
	    // a stack trace, and the batch is not sent again.
	    @Override
	    public void onFailure(Exception e) {
	    	Logger.println(e.getMessage());
	    }
	};
	
	
	/**
	 * A standalone load loop that does not use the queue, the handled set or the writer thread. It
	 * runs until an exception occurs, logs it and returns.
	 */
	public static void main(String[] args) {
		String.valueOf(Math.random());
		try {
			// Uses the same ConnectionManager as the writer, so it needs whatever connection setup
			// that class reads.
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			// Each outer pass sends one batch, then pauses briefly.
			while(true) {
				// A new batch on each outer pass keeps requests from piling up across passes.
				BulkRequest bulkRequest = new BulkRequest();
				
				StringBuilder sb = new StringBuilder();
				
				// The same long multi-line text is rebuilt on every pass, so its hash and document
				// id stay the same for the whole run.
				sb.append("test query\n"+
						"      CATID AS categoryId,\n" +
						"      NAME,\n" +
						"      DESCN AS DESCRIPTION\n" +
						"    FROM CATEGORY c JOIN (SELECT SLEEP(RAND())) AS  t\n" +
						"    WHERE CATID = 'CATS' OR NAME ='Lorem ipsum dolor sit amet, consectetur adipiscing elit. Phasellus vitae mi bibendum, blandit massa facilisis, hendrerit nisi. Nulla purus dolor, finibus et neque quis, vehicula facilisis tellus. Ut non convallis nisl, eu dignissim magna. Nullam eget arcu nec magna ullamcorper venenatis vitae vel lorem. Suspendisse urna ligula, feugiat ut congue quis, pharetra nec ipsum. Donec tincidunt malesuada urna quis sagittis. Morbi nulla ex, tristique sit amet bibendum eget, accumsan at metus. Nullam sodales lacus vel nulla tempus ultrices. Nunc vel odio a justo lacinia bibendum. Etiam et nibh efficitur, mattis felis non, molestie erat. Ut imperdiet efficitur lorem volutpat iaculis. Aliquam erat volutpat. Maecenas quis lacus ligula. Nullam et leo rhoncus, maximus nunc id, hendrerit nulla.\n"+
						"\n"+
						"Proin rutrum varius augue, in tincidunt enim vulputate a. Fusce suscipit tincidunt urna, et fringilla ligula tincidunt ac. Aenean sagittis metus urna, a varius mauris consectetur in. Mauris id odio sit amet lectus venenatis tempor. Quisque sit amet lacus ligula. Vivamus scelerisque metus sit amet sem scelerisque, dignissim commodo velit molestie. Suspendisse varius in libero a tempus. Suspendisse tempor finibus pretium. In bibendum purus nibh, vitae placerat eros varius vel. Maecenas eget dui vulputate, luctus sem vel, imperdiet ipsum. Phasellus vel tortor magna. Vestibulum vel consectetur magna.\n"+
						"\n"+
						"Curabitur feugiat, arcu id molestie egestas, risus massa porta sapien, tincidunt finibus ex eros sed justo. Aenean congue faucibus tortor. Nullam iaculis felis enim, nec luctus risus porta in. Ut id diam dictum, ultrices urna ut, imperdiet ligula. Suspendisse sollicitudin malesuada luctus. Nam nec nisi faucibus, consequat mauris eu, porttitor lacus. Ut ligula risus, consectetur at ultrices vel, luctus vitae turpis. Morbi lacus quam, egestas eu sagittis ut, tempus et mi. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Suspendisse at faucibus orci.\n"+
						"\n"+
						"Nullam tempus iaculis sagittis. Maecenas ac arcu non justo ultricies finibus sit amet at nulla. In vestibulum congue pharetra. Suspendisse ultrices urna vitae faucibus tempor. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Quisque vel viverra dui, at placerat nisi. Donec maximus, est nec hendrerit tempor, sapien mi euismod nisi, a laoreet lectus dolor mollis tortor. Sed lobortis scelerisque quam in accumsan. Morbi nec sem sit amet magna placerat rutrum eget in nisi. Maecenas mattis arcu in massa ultrices tristique. Maecenas faucibus, turpis et cursus dapibus, nulla ligula maximus nunc, eget pulvinar arcu justo non mauris. Cras facilisis nibh tellus, at bibendum eros pulvinar a. Pellentesque a sollicitudin nulla. In pellentesque, mi vel molestie auctor, ipsum purus pretium dolor, sed molestie ante magna vel augue. Aliquam est tortor, blandit non condimentum id, interdum at sapien.\n"+
						"\n"+
						"Praesent a ligula nisl. Phasellus molestie nec nibh id porttitor. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Donec vehicula lacinia tellus, sed dictum leo imperdiet nec. Suspendisse varius, ex sit amet posuere ornare, elit erat gravida nisi, quis fringilla diam purus eu enim. Aliquam nec rutrum est. Morbi dapibus urna sem. Duis at felis scelerisque, mollis lacus nec, faucibus est. Quisque eget metus ac ligula pharetra condimentum. Ut fringilla pretium erat in luctus. Sed a leo aliquam, porta est eu, elementum orci.\n"+
						"\n"+
						"Integer finibus congue lorem eget rhoncus. Etiam efficitur iaculis sem ac tincidunt. Proin id lectus ligula. Vivamus sed metus feugiat, porta tellus nec, suscipit metus. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Donec lacinia arcu gravida, tincidunt ipsum ut, tempor justo. Mauris sit amet pretium augue. Donec at sapien commodo, rutrum nibh a, fermentum purus. Curabitur suscipit iaculis ultricies. Aliquam non molestie nisi. Cras a porttitor est.\n"+
						"\n"+
						"Mauris ultrices eu nisi sed ultrices. Fusce non ipsum sem. Phasellus finibus magna vitae nibh mattis ullamcorper. Pellentesque pretium hendrerit tellus, vitae rhoncus augue dictum ut. In congue dui ut tellus consequat, et dictum purus posuere. Maecenas vestibulum ex ac lectus mattis rutrum. Vestibulum luctus placerat dolor. Mauris vestibulum, sapien id accumsan porttitor, orci diam feugiat nisi, vel tempus quam nisl sit amet ante.\n"+
						"\n"+
						"Duis sed nulla at eros porttitor convallis. Maecenas a massa vel ipsum pellentesque semper eget sit amet purus. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos himenaeos. Nunc ac eros molestie sapien mattis viverra. Cras pretium dui mi, sit amet hendrerit nunc venenatis at. Pellentesque bibendum cursus ex, id semper arcu maximus in. Curabitur eros ligula, feugiat non finibus vitae, eleifend vehicula lectus. Nulla facilisi. Donec tempus, mauris in malesuada consectetur, eros felis scelerisque nisi, mattis ultrices ligula sapien ut dolor. Morbi nisi arcu, fermentum in venenatis a, pretium sed velit. Aliquam sit amet lorem maximus, suscipit eros vel, placerat lacus. Nam malesuada elementum elit, ac suscipit mauris placerat vitae. Mauris velit ex, rhoncus in scelerisque in, iaculis eu urna. Nullam blandit dapibus diam in malesuada. Sed ex leo, vestibulum id enim eget, vehicula lobortis diam. Quisque elementum ex nec tortor vehicula ornare.\n"+
						"\n"+
						"Quisque sodales augue non arcu interdum placerat. Morbi pellentesque facilisis mauris non posuere. Duis a accumsan justo, nec faucibus elit. Fusce facilisis vel dolor sit amet imperdiet. Sed eu tincidunt justo, vel suscipit metus. Donec euismod consectetur ex scelerisque varius. Aliquam nec vestibulum neque. Fusce mollis fermentum vulputate. Vivamus sagittis, tortor a placerat tempus, sem massa consequat magna, ut ornare nibh leo eu dolor.\n"+
						"\n"+
						"SC:\\tuna2.5\\_tuna\\ee.webapp>start.bat\n"+
						"\n"+
						"C:\\tuna2.5\\_tuna\\ee.webapp>set \"T2_CLASSPATH=boot.jar;lib\\scouter.common-1.0.0-\n"+
						"NAPSHOT.jar;lib\\tomcat7-embed-websocket.jar;lib\\tomcat-dbcp.jar;lib\\tomcat-embe\n"+
						"-core.jar;lib\\tomcat-embed-el.jar;lib\\tomcat-embed-jasper.jar;lib\\tomcat-embed-\n"+
						"ogging-juli.jar;lib\\tomcat-embed-logging-log4j.jar\"\n"+
						"\n"+
						"C:\\tuna2.5\\_tuna\\ee.webapp>java -Dt2.name=t2.ee.webapp -Xmx512m -Djava.awt.head\n"+
						"ess=true -classpath \"boot.jar;lib\\scouter.common-1.0.0-SNAPSHOT.jar;lib\\tomcat7\n"+
						"embed-websocket.jar;lib\\tomcat-dbcp.jar;lib\\tomcat-embed-core.jar;lib\\tomcat-em\n"+
						"ed-el.jar;lib\\tomcat-embed-jasper.jar;lib\\tomcat-embed-logging-juli.jar;lib\\tom\n"+
						"at-embed-logging-log4j.jar\" tuna.ee.boot.BootMain\n"+
						"############################################################\n"+
						"# t2.web.home=/C:/tuna2.5/_tuna/ee.webapp\n"+
						"############################################################\n"+
						"10월 03, 2019 3:31:52 오후 org.apache.coyote.AbstractProtocol init\n"+
						"정보: Initializing ProtocolHandler [\"http-bio-8080\"]\n"+
						"10월 03, 2019 3:31:52 오후 org.apache.catalina.core.StandardService startIntern\n"+
						"l\n"+
						"정보: Starting service Tomcat\n"+
						"10월 03, 2019 3:31:52 오후 org.apache.catalina.core.StandardEngine startInterna\n"+
						"\n"+
						"정보: Starting Servlet Engine: Apache Tomcat/7.0.96\n"+
						"10월 03, 2019 3:31:53 오후 org.apache.catalina.startup.ContextConfig getDefault\n"+
						"ebXmlFragment\n"+
						"정보: No global web.xml found\n"+
						"10월 03, 2019 3:32:07 오후 org.apache.catalina.core.ContainerBase startInternal\n"+
						"심각: A child container failed during start\n"+
						"java.util.concurrent.ExecutionException: org.apache.catalina.LifecycleException\n"+
						" Failed to start component [StandardEngine[Tomcat].StandardHost[localhost].Stan\n"+
						"ardContext[]]\n"+
						"        at java.util.concurrent.FutureTask.report(FutureTask.java:122)\n"+
						"        at java.util.concurrent.FutureTask.get(FutureTask.java:192)\n"+
						"        at org.apache.catalina.core.ContainerBase.startInternal(ContainerBase.j\n"+
						"va:1243)\n"+
						"        at org.apache.catalina.core.StandardHost.startInternal(StandardHost.jav\n"+
						":829)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        at org.apache.catalina.core.ContainerBase$StartChild.call(ContainerBase\n"+
						"java:1707)\n"+
						"        at org.apache.catalina.core.ContainerBase$StartChild.call(ContainerBase\n"+
						"java:1697)\n"+
						"        at java.util.concurrent.FutureTask.run(FutureTask.java:266)\n"+
						"        at java.util.concurrent.ThreadPoolExecutor.runWorker(ThreadPoolExecutor\n"+
						"java:1149)\n"+
						"        at java.util.concurrent.ThreadPoolExecutor$Worker.run(ThreadPoolExecuto\n"+
						".java:624)\n"+
						"        at java.lang.Thread.run(Thread.java:748)\n"+
						"Caused by: org.apache.catalina.LifecycleException: Failed to start component [S\n"+
						"andardEngine[Tomcat].StandardHost[localhost].StandardContext[]]\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:162)\n"+
						"        ... 6 more\n"+
						"Caused by: java.lang.NoClassDefFoundError: javax/annotation/security/DeclareRol\n"+
						"s\n"+
						"        at org.apache.catalina.startup.WebAnnotationSet.loadClassAnnotation(Web\n"+
						"nnotationSet.java:259)\n"+
						"        at org.apache.catalina.startup.WebAnnotationSet.loadApplicationListener\n"+
						"nnotations(WebAnnotationSet.java:89)\n"+
						"        at org.apache.catalina.startup.WebAnnotationSet.loadApplicationAnnotati\n"+
						"ns(WebAnnotationSet.java:68)\n"+
						"        at org.apache.catalina.startup.ContextConfig.applicationAnnotationsConf\n"+
						"g(ContextConfig.java:417)\n"+
						"        at org.apache.catalina.startup.ContextConfig.configureStart(ContextConf\n"+
						"g.java:884)\n"+
						"        at org.apache.catalina.startup.ContextConfig.lifecycleEvent(ContextConf\n"+
						"g.java:388)\n"+
						"        at org.apache.catalina.util.LifecycleSupport.fireLifecycleEvent(Lifecyc\n"+
						"eSupport.java:117)\n"+
						"        at org.apache.catalina.util.LifecycleBase.fireLifecycleEvent(LifecycleB\n"+
						"se.java:90)\n"+
						"        at org.apache.catalina.core.StandardContext.startInternal(StandardConte\n"+
						"t.java:5606)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        ... 6 more\n"+
						"Caused by: java.lang.ClassNotFoundException: javax.annotation.security.DeclareR\n"+
						"les\n"+
						"        at java.net.URLClassLoader.findClass(URLClassLoader.java:382)\n"+
						"        at java.lang.ClassLoader.loadClass(ClassLoader.java:424)\n"+
						"        at sun.misc.Launcher$AppClassLoader.loadClass(Launcher.java:349)\n"+
						"        at java.lang.ClassLoader.loadClass(ClassLoader.java:357)\n"+
						"        ... 16 more\n"+
						"\n"+
						"10월 03, 2019 3:32:07 오후 org.apache.catalina.core.ContainerBase startInternal\n"+
						"심각: A child container failed during start\n"+
						"java.util.concurrent.ExecutionException: org.apache.catalina.LifecycleException\n"+
						" Failed to start component [StandardEngine[Tomcat].StandardHost[localhost]]\n"+
						"        at java.util.concurrent.FutureTask.report(FutureTask.java:122)\n"+
						"        at java.util.concurrent.FutureTask.get(FutureTask.java:192)\n"+
						"        at org.apache.catalina.core.ContainerBase.startInternal(ContainerBase.j\n"+
						"va:1243)\n"+
						"        at org.apache.catalina.core.StandardEngine.startInternal(StandardEngine\n"+
						"java:300)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        at org.apache.catalina.core.StandardService.startInternal(StandardServi\n"+
						"e.java:444)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        at org.apache.catalina.core.StandardServer.startInternal(StandardServer\n"+
						"java:758)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        at org.apache.catalina.startup.Tomcat.start(Tomcat.java:449)\n"+
						"        at tuna.ee.boot.BootMain.main(BootMain.java:44)\n"+
						"Caused by: org.apache.catalina.LifecycleException: Failed to start component [S\n"+
						"andardEngine[Tomcat].StandardHost[localhost]]\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:162)\n"+
						"        at org.apache.catalina.core.ContainerBase$StartChild.call(ContainerBase\n"+
						"java:1707)\n"+
						"        at org.apache.catalina.core.ContainerBase$StartChild.call(ContainerBase\n"+
						"java:1697)\n"+
						"        at java.util.concurrent.FutureTask.run(FutureTask.java:266)\n"+
						"        at java.util.concurrent.ThreadPoolExecutor.runWorker(ThreadPoolExecutor\n"+
						"java:1149)\n"+
						"        at java.util.concurrent.ThreadPoolExecutor$Worker.run(ThreadPoolExecuto\n"+
						".java:624)\n"+
						"        at java.lang.Thread.run(Thread.java:748)\n"+
						"Caused by: org.apache.catalina.LifecycleException: A child container failed dur\n"+
						"ng start\n"+
						"        at org.apache.catalina.core.ContainerBase.startInternal(ContainerBase.j\n"+
						"va:1254)\n"+
						"        at org.apache.catalina.core.StandardHost.startInternal(StandardHost.jav\n"+
						":829)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        ... 6 more\n"+
						"Caused by: java.util.concurrent.ExecutionException: org.apache.catalina.Lifecyc\n"+
						"eException: Failed to start component [StandardEngine[Tomcat].StandardHost[loca\n"+
						"host].StandardContext[]]\n"+
						"        at java.util.concurrent.FutureTask.report(FutureTask.java:122)\n"+
						"        at java.util.concurrent.FutureTask.get(FutureTask.java:192)\n"+
						"        at org.apache.catalina.core.ContainerBase.startInternal(ContainerBase.j\n"+
						"va:1243)\n"+
						"        ... 8 more\n"+
						"Caused by: org.apache.catalina.LifecycleException: Failed to start component [S\n"+
						"andardEngine[Tomcat].StandardHost[localhost].StandardContext[]]\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:162)\n"+
						"        ... 6 more\n"+
						"Caused by: java.lang.NoClassDefFoundError: javax/annotation/security/DeclareRol\n"+
						"s\n"+
						"        at org.apache.catalina.startup.WebAnnotationSet.loadClassAnnotation(Web\n"+
						"nnotationSet.java:259)\n"+
						"        at org.apache.catalina.startup.WebAnnotationSet.loadApplicationListener\n"+
						"nnotations(WebAnnotationSet.java:89)\n"+
						"        at org.apache.catalina.startup.WebAnnotationSet.loadApplicationAnnotati\n"+
						"ns(WebAnnotationSet.java:68)\n"+
						"        at org.apache.catalina.startup.ContextConfig.applicationAnnotationsConf\n"+
						"g(ContextConfig.java:417)\n"+
						"        at org.apache.catalina.startup.ContextConfig.configureStart(ContextConf\n"+
						"g.java:884)\n"+
						"        at org.apache.catalina.startup.ContextConfig.lifecycleEvent(ContextConf\n"+
						"g.java:388)\n"+
						"        at org.apache.catalina.util.LifecycleSupport.fireLifecycleEvent(Lifecyc\n"+
						"eSupport.java:117)\n"+
						"        at org.apache.catalina.util.LifecycleBase.fireLifecycleEvent(LifecycleB\n"+
						"se.java:90)\n"+
						"        at org.apache.catalina.core.StandardContext.startInternal(StandardConte\n"+
						"t.java:5606)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        ... 6 more\n"+
						"Caused by: java.lang.ClassNotFoundException: javax.annotation.security.DeclareR\n"+
						"les\n"+
						"        at java.net.URLClassLoader.findClass(URLClassLoader.java:382)\n"+
						"        at java.lang.ClassLoader.loadClass(ClassLoader.java:424)\n"+
						"        at sun.misc.Launcher$AppClassLoader.loadClass(Launcher.java:349)\n"+
						"        at java.lang.ClassLoader.loadClass(ClassLoader.java:357)\n"+
						"        ... 16 more\n"+
						"\n"+
						"Exception in thread \"main\" org.apache.catalina.LifecycleException: Failed to st\n"+
						"rt component [StandardServer[-1]]\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:162)\n"+
						"        at org.apache.catalina.startup.Tomcat.start(Tomcat.java:449)\n"+
						"        at tuna.ee.boot.BootMain.main(BootMain.java:44)\n"+
						"Caused by: org.apache.catalina.LifecycleException: Failed to start component [S\n"+
						"andardService[Tomcat]]\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:162)\n"+
						"        at org.apache.catalina.core.StandardServer.startInternal(StandardServer\n"+
						"java:758)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        ... 2 more\n"+
						"Caused by: org.apache.catalina.LifecycleException: Failed to start component [S\n"+
						"andardEngine[Tomcat]]\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:162)\n"+
						"        at org.apache.catalina.core.StandardService.startInternal(StandardServi\n"+
						"e.java:444)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        ... 4 more\n"+
						"Caused by: org.apache.catalina.LifecycleException: A child container failed dur\n"+
						"ng start\n"+
						"        at org.apache.catalina.core.ContainerBase.startInternal(ContainerBase.j\n"+
						"va:1254)\n"+
						"        at org.apache.catalina.core.StandardEngine.startInternal(StandardEngine\n"+
						"java:300)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        ... 6 more\n"+
						"Caused by: java.util.concurrent.ExecutionException: org.apache.catalina.Lifecyc\n"+
						"eException: Failed to start component [StandardEngine[Tomcat].StandardHost[loca\n"+
						"host]]\n"+
						"        at java.util.concurrent.FutureTask.report(FutureTask.java:122)\n"+
						"        at java.util.concurrent.FutureTask.get(FutureTask.java:192)\n"+
						"        at org.apache.catalina.core.ContainerBase.startInternal(ContainerBase.j\n"+
						"va:1243)\n"+
						"        ... 8 more\n"+
						"Caused by: org.apache.catalina.LifecycleException: Failed to start component [S\n"+
						"andardEngine[Tomcat].StandardHost[localhost]]\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:162)\n"+
						"        at org.apache.catalina.core.ContainerBase$StartChild.call(ContainerBase\n"+
						"java:1707)\n"+
						"        at org.apache.catalina.core.ContainerBase$StartChild.call(ContainerBase\n"+
						"java:1697)\n"+
						"        at java.util.concurrent.FutureTask.run(FutureTask.java:266)\n"+
						"        at java.util.concurrent.ThreadPoolExecutor.runWorker(ThreadPoolExecutor\n"+
						"java:1149)\n"+
						"        at java.util.concurrent.ThreadPoolExecutor$Worker.run(ThreadPoolExecuto\n"+
						".java:624)\n"+
						"        at java.lang.Thread.run(Thread.java:748)\n"+
						"Caused by: org.apache.catalina.LifecycleException: A child container failed dur\n"+
						"ng start\n"+
						"        at org.apache.catalina.core.ContainerBase.startInternal(ContainerBase.j\n"+
						"va:1254)\n"+
						"        at org.apache.catalina.core.StandardHost.startInternal(StandardHost.jav\n"+
						":829)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        ... 6 more\n"+
						"Caused by: java.util.concurrent.ExecutionException: org.apache.catalina.Lifecyc\n"+
						"eException: Failed to start component [StandardEngine[Tomcat].StandardHost[loca\n"+
						"host].StandardContext[]]\n"+
						"        at java.util.concurrent.FutureTask.report(FutureTask.java:122)\n"+
						"        at java.util.concurrent.FutureTask.get(FutureTask.java:192)\n"+
						"        at org.apache.catalina.core.ContainerBase.startInternal(ContainerBase.j\n"+
						"va:1243)\n"+
						"        ... 8 more\n"+
						"Caused by: org.apache.catalina.LifecycleException: Failed to start component [S\n"+
						"andardEngine[Tomcat].StandardHost[localhost].StandardContext[]]\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:162)\n"+
						"        ... 6 more\n"+
						"Caused by: java.lang.NoClassDefFoundError: javax/annotation/security/DeclareRol\n"+
						"s\n"+
						"        at org.apache.catalina.startup.WebAnnotationSet.loadClassAnnotation(Web\n"+
						"nnotationSet.java:259)\n"+
						"        at org.apache.catalina.startup.WebAnnotationSet.loadApplicationListener\n"+
						"nnotations(WebAnnotationSet.java:89)\n"+
						"        at org.apache.catalina.startup.WebAnnotationSet.loadApplicationAnnotati\n"+
						"ns(WebAnnotationSet.java:68)\n"+
						"        at org.apache.catalina.startup.ContextConfig.applicationAnnotationsConf\n"+
						"g(ContextConfig.java:417)\n"+
						"        at org.apache.catalina.startup.ContextConfig.configureStart(ContextConf\n"+
						"g.java:884)\n"+
						"        at org.apache.catalina.startup.ContextConfig.lifecycleEvent(ContextConf\n"+
						"g.java:388)\n"+
						"        at org.apache.catalina.util.LifecycleSupport.fireLifecycleEvent(Lifecyc\n"+
						"eSupport.java:117)\n"+
						"        at org.apache.catalina.util.LifecycleBase.fireLifecycleEvent(LifecycleB\n"+
						"se.java:90)\n"+
						"        at org.apache.catalina.core.StandardContext.startInternal(StandardConte\n"+
						"t.java:5606)\n"+
						"        at org.apache.catalina.util.LifecycleBase.start(LifecycleBase.java:145)\n"+
						"        ... 6 more\n"+
						"Caused by: java.lang.ClassNotFoundException: javax.annotation.security.DeclareR\n"+
						"les\n"+
						"        at java.net.URLClassLoader.findClass(URLClassLoader.java:382)\n"+
						"        at java.lang.ClassLoader.loadClass(ClassLoader.java:424)\n"+
						"        at sun.misc.Launcher$AppClassLoader.loadClass(Launcher.java:349)\n"+
						"        at java.lang.ClassLoader.loadClass(ClassLoader.java:357)\n"+
						"        ... 16 more\n"+
						"\n"+
						"C:\\tuna2.5\\_tuna\\ee.webapp>^A^A^Ae\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"\n"+
						"ed a metus nec massa lacinia bibendum vitae in massa. Morbi auctor finibus nibh, at ultricies nisl laoreet at. Nulla venenatis mauris leo, et sodales odio sodales sed. Donec euismod molestie sapien. Morbi dignissim pulvinar arcu. Proin placerat fermentum purus nec pharetra. Duis aliquam bibendum urna, egestas tristique justo auctor eu. Morbi vel velit egestas, tempor odio sit amet, tempor augue. Mauris congue risus ac metus finibus, non maximus mi lobortis.'");
				
				String testValue = sb.toString();
				// Unlike write, the id is HashUtil.hash of the text alone, with no xtype hashCode
				// added, and div is the fixed value "1".
				int textHash = HashUtil.hash(testValue);
				
				// 1000 rounds of one exists call plus one index request for the same id, so a
				// single bulk rewrites one document 1000 times.
				for (int i = 0; i < 1000; i++) {
					// Unlike write, this request does not set storedFields to "_none_".
					GetRequest getRequest = new GetRequest("text-info", String.valueOf(textHash));
					getRequest.fetchSourceContext(new FetchSourceContext(false));
					// The result is discarded; the call only adds load, and every index request
					// below is added whatever it returns.
					client.exists(getRequest, RequestOptions.DEFAULT);
						
					// Every request in the batch carries the same id, so the index ends up holding
					// one document for this text.
					IndexRequest indexRequest = new IndexRequest("text-info").id(String.valueOf(textHash));
					XContentBuilder builder = XContentFactory.jsonBuilder()
							.startObject()
							.field("div", "1")
							.field("hash", textHash)
							.field("text", testValue);
					builder.endObject();
					// The builder is ended before it is attached to the request, as in write.
					bulkRequest.add(indexRequest.source(builder));
				}
				// Synchronous, and the response is discarded, so failures of individual items are
				// not reported.
				client.bulk(bulkRequest, RequestOptions.DEFAULT);
				// A 1 ms pause between batches, so the loop sends batches almost back to back.
				Thread.sleep(1);
			}
		} catch (Exception ex) {
			// Any exception from a request or from the sleep ends the loop, and main returns after
			// logging it.
			Logger.println(ex);
		}
	}
}
