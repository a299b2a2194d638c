/*
 * Records monitored objects in Elasticsearch and removes them, using a queue served by one daemon
 * thread. add and remove wrap a pack or a hash in an ObjectWrapper flagged for insert or delete.
 * run takes each entry in turn and either calls addObject or sends a delete that matches objectId
 * across the object-info indices. addObject writes at most one document per object per UTC day,
 * keyed by objHash and refreshed right away. It then links the object to the DEFAULT system in
 * system-object if no link exists yet. Errors are logged per entry, so the loop keeps going.
 */
package tuna.server.db.elastic;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.replication.ReplicationResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.inject.Singleton;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

import scouter.lang.pack.ObjectPack;
import scouter.lang.value.MapValue;
import scouter.server.Logger;
import scouter.server.core.CoreRun;
import scouter.util.DateTimeUtil;
import scouter.util.DateUtil;
import scouter.util.HashUtil;
import scouter.util.RequestQueue;

import tuna.server.ConfigureT2;
import tuna.server.db.elastic.common.ElasticCommonDao;
import tuna.server.manager.AgentManagerProxy;

/**
 *
 * elasitc search writerimpl using bulk action
 *
 */

public class ObjectESWR extends Thread  {
    /**
     * volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private  static volatile ObjectESWR inst;
    /**
     * The capacity is read from object_queue_size when the instance is built, and put refuses
     * entries beyond it.
     */
    private RequestQueue<ObjectWrapper> requestQueue = new RequestQueue<ObjectWrapper>(ConfigureT2.getInstance().object_queue_size);

    /**
     * The null check is repeated inside the lock, so the thread is created and started only once.
     */
    public static ObjectESWR getInstance() {
        if(inst== null) {
            synchronized (Singleton.class) {
                if(inst==null) {
                    inst = new ObjectESWR();
                    inst.setDaemon(true);
                    inst.start();
                }
            }
        }

        return inst;
    }

    private ObjectESWR() {
    }

    /**
     * The pack is wrapped as an add entry. When the queue is full it is not queued, and only a log
     * line records it.
     */
    public void add(ObjectPack pack) {
        boolean ok = requestQueue.put(createAdd(pack));
        if (!ok) {
            Logger.println("S133" , 10, "object queue exceeded!!");
        }
    }

    public void run() {
        while(CoreRun.running()) {

            // Takes one entry per iteration and handles it before taking the next, so adds and
            // deletes run in queue order.
            ObjectWrapper wrapper = requestQueue.get();
            try {
                // add is tested first. createAdd and createDel set exactly one of the two flags.
                if(wrapper.add) {
                    //insert object info
                    ObjectPack pack = wrapper.objPack;
                    addObject(pack);
                } else if(wrapper.delete) {
                    //delete object info
                    Map<String, Object> param = new HashMap<String, Object>();
                    // The key objectId is the same field name that addObject writes, so the match
                    // targets those documents.
                    param.put("objectId", wrapper.objHash);
                    // The wildcard index name reaches every object-info- index, not just the
                    // current day's.
                    new ElasticCommonDao().delete("object-info-*", param);
                }
            } catch (Exception ex) {
                Logger.println(ex);
            }

        }
    }

    /**
     * Steps, in order: check whether today's document exists, derive parentHash, index the
     * document, refresh, then register the object in system-object.
     */
    public void addObject(ObjectPack pack) {
        boolean exists = false;
        try {
            RestHighLevelClient client = ConnectionManager.getInstance().getClient();
            // The date comes from the current clock, not from the pack, so the first pack of each
            // UTC day creates a fresh document for that day.
            String indexName = String.format("object-info-%s", DateTimeUtil.yyyymmdd_utc(System.currentTimeMillis()));
            GetRequest getRequest = new GetRequest(indexName, String.valueOf(pack.objHash));
            // Asks only whether the document exists; no source or stored fields are fetched.
            getRequest.fetchSourceContext(new FetchSourceContext(false));
            getRequest.storedFields("_none_");
            exists = client.exists(getRequest, RequestOptions.DEFAULT);
            // Returns when the object is already recorded today. Later packs for that object on
            // the same day are therefore not written, and the system-object step is skipped as
            // well.
            if(exists==true) {
                return;
            }
            //end check
            int parentHash = 0;
            // parentHash is the hash of the name up to the first slash after position 0. For
            // /host/app1, indexOf gives 0, the second search gives 5, and the hash is taken of
            // "/host". For host/app1 it is taken of "host". A name with no further slash keeps 0.
            int indx = pack.objName.indexOf("/");
            if(indx==0) {
                indx = pack.objName.indexOf("/", indx+1);
                if(indx>0) {
                    parentHash = HashUtil.hash(pack.objName.substring(0, indx));
                }
            } else if(indx>0) {
                parentHash = HashUtil.hash(pack.objName.substring(0, indx));
            }

            // The id is objHash, so indexing the same object again in the same index overwrites
            // the document instead of adding another.
            IndexRequest indexRequest = new IndexRequest(indexName).id(String.valueOf(pack.objHash));

            XContentBuilder builder = XContentFactory.jsonBuilder().startObject()
                    .field("objectId", pack.objHash)
                    .field("objectType", pack.objType)
                    .field("objectName", pack.objName)
                    .field("ipAddress", pack.address)
                    .field("activeYn", pack.alive?"Y":"N")
                    .field("version", pack.version)
                    .field("wakeupTime", pack.wakeup)
                    .field("parentHash", parentHash);
            builder.field("family", AgentManagerProxy.getFamily(pack));
            builder.field("updateDate", System.currentTimeMillis());
            MapValue tags = pack.tags;

            // Tags are written as an array of key/value objects; a pack with no tags gets an empty
            // array.
            builder.startArray("tags");
            for (Enumeration<String> it = tags.keys(); it.hasMoreElements(); ) {

                builder.startObject();
                String key = it.nextElement();
                builder.field("key", key).field("value", tags.get(key).toJavaObject());
                builder.endObject();
            }
            builder.endArray();

            builder.endObject();
            indexRequest.source(builder);

            client.index(indexRequest, RequestOptions.DEFAULT);
            // The refresh makes the new document visible to searches right away instead of after
            // the index's next refresh.
            refresh(client, indexName);

            //register the object to the default system
            String systemId = String.format("DEFAULT:%s", pack.objHash);
            getRequest = new GetRequest("system-object", systemId);
            getRequest.fetchSourceContext(new FetchSourceContext(false));
            getRequest.storedFields("_none_");
            exists = client.exists(getRequest, RequestOptions.DEFAULT);
            // createdBy is always admin, and createDate is local server time formatted as text.
            if(exists==false) {
                indexRequest = new IndexRequest("system-object").id(systemId);

                XContentBuilder builder1 = XContentFactory.jsonBuilder().startObject()
                        .field("systemId", "DEFAULT")
                        .field("objectId", pack.objHash)
                        .field("createdBy", "admin")
                        .field("createDate", DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                builder1.endObject();
                indexRequest.source(builder1);

                IndexResponse indexResponse  = client.index(indexRequest, RequestOptions.DEFAULT);
                // The log line appears only when the document was newly created.
                if(indexResponse.getResult()== DocWriteResponse.Result.CREATED) {
                    Logger.println(pack.objName + " added to default system.");
                }
            }
        } catch (Exception ex) {
            // The queue entry is already consumed, so a failure here is logged and not retried.
            Logger.println(ex);
        }


    }

    /**
     * Sends a partial update with the same fields as addObject. parentHash is sent as 0 here and
     * is not derived from the name. Any exception, including a missing document, is discarded.
     */
    private void updateObject(RestHighLevelClient client, ObjectPack pack, String indexName)  {
        try {
            int parentHash = 0;
            UpdateRequest updateRequest = new UpdateRequest(indexName, String.valueOf(pack.objHash));
            XContentBuilder builderUpdate = XContentFactory.jsonBuilder().startObject()
                    .field("objectId", pack.objHash)
                    .field("objectType", pack.objType)
                    .field("objectName", pack.objName)
                    .field("ipAddress", pack.address)
                    .field("activeYn", pack.alive?"Y":"N")
                    .field("version", pack.version)
                    .field("wakeupTime", pack.wakeup)
                    .field("parentHash", parentHash);
            builderUpdate.field("family", AgentManagerProxy.getFamily(pack));
            builderUpdate.field("updateDate", System.currentTimeMillis());
            MapValue tagsUpdate = pack.tags;

            builderUpdate.startArray("tags");
            for (Enumeration<String> itU = tagsUpdate.keys(); itU.hasMoreElements(); ) {
                builderUpdate.startObject();
                String key = itU.nextElement();
                builderUpdate.field("key", key).field("value", tagsUpdate.get(key).toJavaObject());
                builderUpdate.endObject();
            }
            builderUpdate.endArray();
            builderUpdate.endObject();
            // doc merges these fields into the existing document and leaves other fields as they
            // are.
            updateRequest.doc(builderUpdate);
            client.update(updateRequest, RequestOptions.DEFAULT);
            refresh(client, indexName);
        } catch (Exception e) {

        }

    }

    /**
     * Queues one delete entry per hash. Each put is independent, so a full queue refuses only the
     * entries that do not fit.
     */
    public void remove(List<Integer> hashList) {
        for (int objHash : hashList) {
            boolean ok = requestQueue.put(createDel(objHash));
            if (!ok) {
                Logger.println("S133", 10, "object queue exceeded!!");
            }
        }
    }

    private void update(ObjectPack pack) {

    }
    /**
     * Logs the reason for each failed shard copy of an index response, and logs the exception when
     * the whole request fails.
     */
    ActionListener<IndexResponse> insertListener = new ActionListener<IndexResponse>() {
        @Override
        public void onResponse(IndexResponse indexResponse) {
            ReplicationResponse.ShardInfo shardInfo = indexResponse.getShardInfo();
            if (shardInfo.getTotal() != shardInfo.getSuccessful()) {
                //todo
            }
            if (shardInfo.getFailed() > 0) {
                for (ReplicationResponse.ShardInfo.Failure failure :
                        shardInfo.getFailures()) {
                    String reason = failure.reason();
                    Logger.println(reason);
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            Logger.println(e);
        }
    };
    /**
     * Does the same as insertListener, but for update responses.
     */
    ActionListener<UpdateResponse> updateListener = new ActionListener<UpdateResponse>() {
        @Override
        public void onResponse(UpdateResponse updateResponse) {
            ReplicationResponse.ShardInfo shardInfo = updateResponse.getShardInfo();
            if (shardInfo.getTotal() != shardInfo.getSuccessful()) {
                //todo
            }
            if (shardInfo.getFailed() > 0) {
                for (ReplicationResponse.ShardInfo.Failure failure :
                        shardInfo.getFailures()) {
                    String reason = failure.reason();
                    Logger.println(reason);
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            Logger.println(e);
        }
    };

    /**
     * A queue entry: objPack is read when add is set, and objHash when delete is set.
     */
    class ObjectWrapper {
        ObjectPack objPack;
        boolean add = true;
        boolean delete = false;
        int objHash = 0;
    }
    /**
     * Builds an insert entry; objHash keeps its default of 0.
     */
    private ObjectWrapper createAdd(ObjectPack pack) {
        ObjectWrapper wrapper = new ObjectWrapper();
        wrapper.add = true;
        wrapper.delete = false;
        wrapper.objPack = pack;
        return wrapper;
    }

    /**
     * Builds a delete entry that carries only the hash; objPack stays null.
     */
    private ObjectWrapper createDel(int objHash) {
        ObjectWrapper wrapper = new ObjectWrapper();
        wrapper.delete = true;
        wrapper.add =false;
        wrapper.objHash = objHash;
        return wrapper;
    }

    /**
     * ElasticsearchException is discarded, so a failed refresh does not undo the indexing that
     * came before it. IOException still reaches the caller's catch.
     */
    private void refresh(RestHighLevelClient client, String index) throws IOException {
        try {
            RefreshRequest refreshRequest = new RefreshRequest(index);
            client.indices().refresh(refreshRequest, RequestOptions.DEFAULT);
        } catch (ElasticsearchException e) {
        }
    }

}
