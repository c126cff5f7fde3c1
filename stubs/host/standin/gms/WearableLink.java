/*
 * Stands in for the Wearable data layer of Play services (the Play services apps on the phone and
 * on the watch, and the Bluetooth link between them), for messages. Each program, the phone app
 * and the Wear app, each in its own JVM under Robolectric, is one node that takes messages on a
 * loopback TCP port; the nodes it reaches are the ones whose ports the settings name, as long as
 * they answer. Settings (system properties): wearable.port, the port this node listens on (0, the
 * default, takes a free one); wearable.peers, the other nodes' ports, separated by commas. A node's
 * id is "node-" and its port.
 *
 * A message that comes in goes to the MessageApi listeners that the app has added, on the main
 * looper as from Play services, and to each of the app's WearableListenerServices whose
 * com.google.android.gms.wearable.MESSAGE_RECEIVED intent filter takes wear://NODE/PATH: the
 * service is created on the main looper the first time, as Play services binds it, and hears
 * onMessageReceived on the link's thread. ShadowWearableNodeApi and ShadowWearableMessageApi are
 * the app's side of it.
 */
package standin.gms;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class WearableLink {

    public static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    private static final byte PING = 'P';
    private static final byte MESSAGE = 'M';
    private static final int CONNECT_MILLIS = 1000;

    private static WearableLink sLink;

    private final ServerSocket mServer;
    private final String mNodeId;
    private final AtomicInteger mRequestId = new AtomicInteger();
    private final CopyOnWriteArrayList<MessageApi.MessageListener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Service> mServices = new HashMap<>();
    private Application mApp;

    private WearableLink(int port) throws IOException {
        mServer = new ServerSocket();
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        mNodeId = nodeId(mServer.getLocalPort());
        Thread accept = new Thread(this::accept, "wearable-link " + mNodeId);
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * This program's node, listening from the first call on. An app started anew (the next test's)
     * is a new process to it: the listeners and services of the one before are gone.
     */
    public static synchronized WearableLink start() {
        if (sLink == null) {
            try {
                sLink = new WearableLink(Integer.getInteger("wearable.port", 0));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.out.println("[wearable] node " + sLink.mNodeId + " on 127.0.0.1:" + sLink.getPort());
        }
        Application app = RuntimeEnvironment.getApplication();
        if (sLink.mApp != app) {
            sLink.mApp = app;
            sLink.mListeners.clear();
            synchronized (sLink.mServices) {
                sLink.mServices.clear();
            }
        }
        return sLink;
    }

    public String getNodeId() {
        return mNodeId;
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** The other nodes that the settings name and that answer now. */
    public List<Node> connectedNodes() {
        List<Node> nodes = new ArrayList<>();
        for (String peer : System.getProperty("wearable.peers", "").split(",")) {
            if (peer.trim().isEmpty()) {
                continue;
            }
            int port = Integer.parseInt(peer.trim());
            try (Socket socket = connect(port)) {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeByte(PING);
                out.flush();
                if (new DataInputStream(socket.getInputStream()).readByte() == PING) {
                    nodes.add(new HostNode(nodeId(port)));
                }
            } catch (IOException notThere) {
                // That node is not running: it is not connected.
            }
        }
        return nodes;
    }

    /** Sends a message to a node; the request id that it gave, or -1 when it can't be reached. */
    public int send(String nodeId, String path, byte[] data) {
        if (!nodeId.startsWith("node-")) {
            return -1;
        }
        try (Socket socket = connect(Integer.parseInt(nodeId.substring("node-".length())))) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeByte(MESSAGE);
            out.writeUTF(mNodeId);
            out.writeUTF(path);
            out.writeInt(data == null ? -1 : data.length);
            if (data != null) {
                out.write(data);
            }
            out.flush();
            return new DataInputStream(socket.getInputStream()).readInt();
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    /** Adds a listener; false when it listens already. */
    public boolean addListener(MessageApi.MessageListener listener) {
        return mListeners.addIfAbsent(listener);
    }

    public boolean removeListener(MessageApi.MessageListener listener) {
        return mListeners.remove(listener);
    }

    private static Socket connect(int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_MILLIS);
        return socket;
    }

    private static String nodeId(int port) {
        return "node-" + port;
    }

    private void accept() {
        while (true) {
            Socket socket;
            try {
                socket = mServer.accept();
            } catch (IOException e) {
                return;
            }
            Thread thread = new Thread(() -> serve(socket), "wearable-link message");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte type = in.readByte();
            if (type == PING) {
                out.writeByte(PING);
                out.flush();
                return;
            }
            String source = in.readUTF();
            String path = in.readUTF();
            int length = in.readInt();
            byte[] data = null;
            if (length >= 0) {
                data = new byte[length];
                in.readFully(data);
            }
            int requestId = mRequestId.incrementAndGet();
            // The sender has its answer once the message is taken; the app hears of it after.
            out.writeInt(requestId);
            out.flush();
            deliver(new HostMessageEvent(requestId, source, path, data));
        } catch (IOException e) {
            // The sender went away.
        }
    }

    private void deliver(MessageEvent event) {
        Handler main = new Handler(Looper.getMainLooper());
        for (MessageApi.MessageListener listener : mListeners) {
            main.post(() -> listener.onMessageReceived(event));
        }
        for (WearableListenerService service : services(main, event)) {
            service.onMessageReceived(event);
        }
    }

    /** The app's listener services that take this message, created on the main looper if new. */
    private List<WearableListenerService> services(Handler main, MessageEvent event) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(MESSAGE_RECEIVED,
                Uri.parse("wear://" + event.getSourceNodeId() + event.getPath())).setPackage(app.getPackageName());
        List<WearableListenerService> services = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            String name = info.serviceInfo.name;
            Service service;
            synchronized (mServices) {
                service = mServices.get(name);
            }
            if (service == null) {
                CountDownLatch created = new CountDownLatch(1);
                Service[] made = new Service[1];
                main.post(() -> {
                    try {
                        made[0] = Robolectric.buildService(
                                Class.forName(name).asSubclass(Service.class)).create().get();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    } finally {
                        created.countDown();
                    }
                });
                try {
                    created.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return services;
                }
                service = made[0];
                synchronized (mServices) {
                    mServices.put(name, service);
                }
            }
            services.add((WearableListenerService) service);
        }
        return services;
    }

    /** A node of the link. */
    static final class HostNode implements Node {
        private final String mId;

        HostNode(String id) {
            mId = id;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getDisplayName() {
            // The id doubles as the display name; real nodes give the device's name.
            return mId;
        }

        @Override
        public boolean isNearby() {
            // Always true here; Play services reports whether the node is directly connected.
            return true;
        }
    }

    /** A message as it came in. */
    static final class HostMessageEvent implements MessageEvent {
        private final int mRequestId;
        private final String mSourceNodeId;
        private final String mPath;
        private final byte[] mData;

        HostMessageEvent(int requestId, String sourceNodeId, String path, byte[] data) {
            mRequestId = requestId;
            mSourceNodeId = sourceNodeId;
            mPath = path;
            mData = data;
        }

        @Override
        public int getRequestId() {
            return mRequestId;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public String getSourceNodeId() {
            return mSourceNodeId;
        }
    }
}
