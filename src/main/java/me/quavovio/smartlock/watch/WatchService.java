/*
 * Bridges a paired Wear device to the lock logic by reacting to message paths sent from the watch.
 * "/getEKeyList" replies with the active e-keys as JSON text on "/getEKeyListResult". "/lock" and
 * "/unlock" read an e-key id and lock id from a JSON payload, call LockUtil, then send an empty
 * "/lockResult" or "/unlockResult". Each request builds and connects its own GoogleApiClient. The
 * reply is produced only from that client's onConnected callback, and the client is disconnected
 * once every connected node has been messaged.
 */
package me.quavovio.smartlock.watch;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import me.quavovio.smartlock.utils.LockUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchService extends WearableListenerService {

    /**
     * Each handler assigns this field to the client it just built, so with overlapping requests it
     * refers only to the latest one. The callbacks themselves use their own client[0].
     */
    private GoogleApiClient mClient;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // Paths other than these three match no case and get no reply.
        switch (path) {
            case "/getEKeyList": {
                getEKeyList();
                break;
            }
            case "/lock": {
                try {
                    // The payload is decoded with the platform default charset. If it is not a
                    // JSON object or lacks "ekey_id" or "lock_id", the JSONException is swallowed,
                    // so neither LockUtil.lock nor the "/lockResult" reply happens.
                    JSONObject param = new JSONObject(new String(messageEvent.getData()));
                    String eKeyId = param.getString("ekey_id");
                    String lockId = param.getString("lock_id");
                    lock(eKeyId, lockId);

                } catch (JSONException e) {
                    //do nothing
                }
                break;
            }
            case "/unlock": {
                try {
                    // Same contract as "/lock": when parsing fails, unlock is skipped and no
                    // "/unlockResult" is sent.
                    JSONObject param = new JSONObject(new String(messageEvent.getData()));
                    String eKeyId = param.getString("ekey_id");
                    String lockId = param.getString("lock_id");
                    unlock(eKeyId, lockId);
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            }
        }
    }


    private void getEKeyList() {
        // A one-element array lets the anonymous callbacks reach the client, which exists only
        // after build() returns. A plain local could not be referenced inside its own initializer.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = mClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // The e-key list is read before the hand-off. Every node then receives the
                        // same whole array, serialized to its JSON text.
                        final JSONArray eKeyList = LockUtil.getActiveEKeys(getApplicationContext());
                        // await() blocks until each result arrives, so node lookup and sending run
                        // on a new thread rather than inside the connection callback.
                        new Thread(() -> {
                            String path = "/getEKeyListResult";
                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client[0]).await();
                            // Every connected node gets a copy. With no node connected, nothing is
                            // sent but the client is still disconnected.
                            for (Node node : nodes.getNodes()) {
                                Wearable.MessageApi.sendMessage(client[0], node.getId(), path, eKeyList.toString().getBytes()).await();
                            }
                            // Disconnecting here is ordered after every await() has returned, so
                            // no send is still pending.
                            client[0].disconnect();
                        }).start();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(connectionResult -> {

                })
                .addApi(Wearable.API)
                .build();
        // connect() returns at once; all further work starts in onConnected.
        mClient.connect();
    }


    private void lock(final String eKeyId, final String lockId) {
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = mClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks
                        // instead of queuing behind them on the default serial executor.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The lock call finishes before the reply is built. The reply
                                // carries a null payload, so it tells the watch only that the call
                                // returned, not its outcome.
                                LockUtil.lock(getApplicationContext(), eKeyId, lockId);
                                String path = "/lockResult";
                                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client[0]).await();

                                for (Node node : nodes.getNodes()) {
                                    // Each await() finishes one send before the next node is
                                    // tried.
                                    Wearable.MessageApi.sendMessage(client[0], node.getId(), path, null).await();
                                }
                                client[0].disconnect();

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(connectionResult -> {

                })
                .addApi(Wearable.API)
                .build();
        mClient.connect();
    }


    private void unlock(final String eKeyId, final String lockId) {

        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = mClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Mirrors lock(): unlock runs to completion, then an empty
                                // "/unlockResult" goes to every connected node before
                                // disconnecting.
                                LockUtil.unlock(getApplicationContext(), eKeyId, lockId);
                                String path = "/unlockResult";
                                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client[0]).await();

                                for (Node node : nodes.getNodes()) {
                                    Wearable.MessageApi.sendMessage(client[0], node.getId(), path, null).await();
                                }
                                client[0].disconnect();

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(connectionResult -> {

                })
                .addApi(Wearable.API)
                .build();
        mClient.connect();

    }


}
