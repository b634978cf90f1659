/*
 * Owns the single connection to the msg server. reqMsgServerAddrs fetches the server address over
 * HTTP on a background executor, then opens a Netty channel whose pipeline splits the byte stream
 * into whole packets. The connection callbacks update the connected flag and post SocketEvent
 * results sticky on the main thread. sendRequest encodes a header plus a protobuf body; when a
 * Packetlistener is given, a Request keyed by sequence number waits until a reply, a 10 second
 * timeout, a write failure or a disconnect completes it, at most once.
 */
package com.velrelin.cloud.shservice.manager;

import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.protobuf.base.DefaultHeader;
import com.velrelin.cloud.protobuf.base.Header;
import com.velrelin.cloud.shservice.callback.Packetlistener;
import com.velrelin.cloud.shservice.event.SocketEvent;
import com.velrelin.cloud.shservice.network.MsgServerHandler;
import com.velrelin.cloud.value.Constant;

import org.greenrobot.eventbus.EventBus;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * msg server 的连接: 先用 HTTP 查地址, 再用 Netty 连上 TCP.
 * 回包按 seqnum 找到等待的 Packetlistener, 其余按 serviceId 交给 SHPacketDispatcher. 回调都在主线程.
 *
 * 地址查询的回应 (JSON): {"code":0, "msg":"", "priorIP":"127.0.0.1", "port":8000}, code 非 0 为失败.
 */
public class SHSocketManager extends SHManager {

    private static final String TAG = SHSocketManager.class.getSimpleName();

    /** 请求超时 / 连接超时, 毫秒 */
    private static final int TIMEOUT = 10 * 1000;
    /**
     * The frame decoder does not pass on frames whose length field exceeds 1 MiB (1048576 bytes).
     */
    private static final int MAX_PACKET_LENGTH = 1024 * 1024;

    private static SHSocketManager inst = new SHSocketManager();

    public static SHSocketManager instance() {
        return inst;
    }

    /**
     * Runs every listener callback, timeout and EventBus post on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so address queries and the connects they start run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written from the caller's thread in sendRequest and removed on the main thread. A second
     * request with a seqnum that is already pending replaces the first entry, and the first
     * request's timeout then finds nothing to remove and calls nothing.
     */
    private final Map<Short, Request> requests = new ConcurrentHashMap<>();

    private ClientBootstrap bootstrap;
    private Channel channel;
    /**
     * volatile so that a write on one thread is seen by sendRequest and SHReconnectManager on
     * other threads.
     */
    private volatile boolean socketConnected = false;

    public SHSocketManager() {
        MyLog.d(TAG, "socket#creating SHSocketManager");
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        MyLog.d(TAG, "socket#reset");
        socketConnected = false;
        closeChannel();
        // Pending requests are dropped after their timeouts are removed, so none of their
        // listeners is called.
        for (Request request : requests.values()) {
            mainHandler.removeCallbacks(request);
        }
        requests.clear();
    }

    public boolean isSocketConnect() {
        return socketConnected;
    }

    private void triggerEvent(final SocketEvent event) {
        // Posting through the main handler makes EventBus deliver to default-mode subscribers on
        // the main thread; postSticky also keeps the latest SocketEvent for later sticky
        // subscribers.
        mainHandler.post(() -> EventBus.getDefault().postSticky(event));
    }

    /**
     * 到 Constant.ACCESS_MSG_ADDRESS 查 msg server 地址, 然后连接
     */
    public void reqMsgServerAddrs() {
        final String address = Constant.ACCESS_MSG_ADDRESS;
        MyLog.d(TAG, "socket#reqMsgServerAddrs: " + address);
        // Network I/O runs on the executor, off the caller's thread. Any exception, including a
        // missing JSON key or a non-zero code, ends in REQ_MSG_SERVER_ADDRS_FAILED and no connect.
        executor.execute(() -> {
            String ip;
            int port;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                JSONObject json;
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[1024];
                    // Reads until read returns -1 at end of stream, so the whole body is buffered
                    // before it is parsed as UTF-8 JSON.
                    for (int n; (n = in.read(b)) > 0; ) {
                        out.write(b, 0, n);
                    }
                    json = new JSONObject(out.toString("UTF-8"));
                } finally {
                    conn.disconnect();
                }
                // A non-zero code is turned into an IOException so that it takes the same failure
                // path as network errors.
                if (json.getInt("code") != 0) {
                    throw new IOException("code " + json.getInt("code") + ", " + json.optString("msg"));
                }
                ip = json.getString("priorIP");
                port = json.getInt("port");
            } catch (Exception e) {
                MyLog.e(TAG, "socket#reqMsgServerAddrs failed", e);
                triggerEvent(SocketEvent.REQ_MSG_SERVER_ADDRS_FAILED);
                return;
            }
            MyLog.d(TAG, "socket#msg server: " + ip + ":" + port);
            triggerEvent(SocketEvent.REQ_MSG_SERVER_ADDRS_SUCCESS);
            // Runs on the executor thread, right after the success event is queued.
            connectMsgServer(ip, port);
        });
    }

    /**
     * Synchronized with closeChannel and getChannel, so the channel field is swapped under one
     * lock. Any previous channel is closed first. The bootstrap and its two cached thread pools
     * are built once and reused for every later connect.
     */
    private synchronized void connectMsgServer(String ip, int port) {
        closeChannel();
        if (bootstrap == null) {
            bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                    Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
            bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() {
                    // The length field is the first 4 bytes and counts the whole packet, itself
                    // included: a value of 20 gives a frame of 0 + 4 + 20 - 4 = 20 bytes, which is
                    // passed on with nothing stripped.
                    ChannelPipeline pipeline = Channels.pipeline();
                    // 一个完整的包(含包头)交给 MsgServerHandler
                    pipeline.addLast("decoder", new LengthFieldBasedFrameDecoder(MAX_PACKET_LENGTH, 0, 4, -4, 0));
                    pipeline.addLast("handler", new MsgServerHandler());
                    return pipeline;
                }
            });
            bootstrap.setOption("connectTimeoutMillis", TIMEOUT);
            bootstrap.setOption("tcpNoDelay", true);
            bootstrap.setOption("keepAlive", true);
        }
        // connect is asynchronous. The channel is stored at once, but socketConnected stays false
        // until onMsgServerConnected runs, so sendRequest refuses requests in between.
        channel = bootstrap.connect(new InetSocketAddress(ip, port)).getChannel();
    }

    /**
     * 关掉当前连接; 先摘掉 MsgServerHandler, 旧连接的事件不再上报. 已写出的包发完再关.
     */
    private synchronized void closeChannel() {
        if (channel == null) {
            return;
        }
        if (channel.getPipeline().get("handler") != null) {
            channel.getPipeline().remove("handler");
        }
        channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        // With the field cleared, getChannel returns null and sendRequest fails fast until the
        // next connect.
        channel = null;
    }

    private synchronized Channel getChannel() {
        return channel;
    }

    public void onMsgServerConnected() {
        MyLog.d(TAG, "socket#onMsgServerConnected");
        // Set before the event is posted, so a subscriber reacting to CONNECT_MSG_SERVER_SUCCESS
        // already sees isSocketConnect() return true.
        socketConnected = true;
        triggerEvent(SocketEvent.CONNECT_MSG_SERVER_SUCCESS);
    }

    public void onConnectMsgServerFail() {
        MyLog.d(TAG, "socket#onConnectMsgServerFail");
        socketConnected = false;
        triggerEvent(SocketEvent.CONNECT_MSG_SERVER_FAILED);
    }

    /**
     * 连接断开(或被踢): 等待中的请求都失败, 交给重连
     */
    public void onMsgServerDisconn() {
        MyLog.d(TAG, "socket#onMsgServerDisconn");
        // Cleared at once on the calling thread; failing the pending requests and handing off to
        // reconnect happen later, on the main thread.
        socketConnected = false;
        mainHandler.post(() -> {
            // Each fail removes its own entry, and ConcurrentHashMap iteration tolerates that
            // removal during the loop.
            for (Request request : requests.values()) {
                request.fail();
            }
            // Runs only after every pending listener has been failed.
            SHReconnectManager.instance().onMsgServerDisconn();
        });
    }

    public void sendRequest(MessageLite msg, int serviceId, int commandId) {
        sendRequest(msg, serviceId, commandId, null);
    }

    public void sendRequest(MessageLite msg, int serviceId, int commandId, Packetlistener packetlistener) {
        Header header = new DefaultHeader(serviceId, commandId);
        // Only this seqnum links a reply to the request, so the reply's header must carry the same
        // value.
        final short seqNo = header.getSeqnum();
        ChannelBuffer buf = header.encode(msg.toByteArray());
        // Without a listener nothing is tracked: there is no timeout and no failure callback, and
        // any reply goes to SHPacketDispatcher by service id.
        final Request request = packetlistener == null ? null : new Request(seqNo, packetlistener);
        Channel ch = getChannel();
        // Both checks are needed, because a channel exists while connecting, before
        // socketConnected becomes true. The failure is posted rather than called directly, so
        // onFailed arrives on the main thread after this method returns.
        if (ch == null || !socketConnected) {
            MyLog.e(TAG, "socket#sendRequest: msg server not connected, commandId:" + commandId);
            if (request != null) {
                mainHandler.post(() -> packetlistener.onFailed());
            }
            return;
        }
        if (request != null) {
            // Registered before the write so that a fast reply finds it. The Request itself is the
            // timeout runnable, scheduled 10 seconds out.
            requests.put(seqNo, request);
            mainHandler.postDelayed(request, TIMEOUT);
        }
        ch.write(buf).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                // Completes on a Netty thread. The failure is moved to the main thread, and
                // Request.fail does nothing if a reply or the timeout got there first.
                if (!future.isSuccess() && request != null) {
                    MyLog.e(TAG, "socket#sendRequest failed, commandId:" + commandId);
                    mainHandler.post(request::fail);
                }
            }
        });
    }

    /**
     * 收到一个完整的包 (Netty 线程)
     */
    public void packetDispatch(ChannelBuffer buf) {
        final Header header = new Header();
        header.decode(buf);
        // Whatever decode leaves readable is taken as the body and copied into an array, so the
        // main-thread task does not read the Netty buffer.
        final byte[] body = new byte[buf.readableBytes()];
        buf.readBytes(body);
        MyLog.d(TAG, "packet#packetDispatch " + header);
        mainHandler.post(() -> {
            CodedInputStream is = CodedInputStream.newInstance(body);
            // A matching pending request takes the packet and its timeout is cancelled. Otherwise
            // the packet is routed by service id to SHPacketDispatcher, and unknown ids are only
            // logged.
            Request request = requests.remove(header.getSeqnum());
            if (request != null) {
                mainHandler.removeCallbacks(request);
                request.listener.onSuccess(is);
                return;
            }
            int commandId = header.getCommandId();
            switch (header.getServiceId()) {
                case 1:
                    SHPacketDispatcher.loginPacketDispatcher(commandId, is);
                    break;
                case 3:
                    SHPacketDispatcher.msgPacketDispatcher(commandId, is);
                    break;
                case 12:
                    SHPacketDispatcher.deviceMsgPacketDispatcher(commandId, is);
                    break;
                default:
                    MyLog.e(TAG, "packet#no handler for " + header);
                    break;
            }
        });
    }

    /**
     * 等待回应的请求; 作为 Runnable 时是超时
     */
    private class Request implements Runnable {
        final short seqNo;
        final Packetlistener listener;

        Request(short seqNo, Packetlistener listener) {
            this.seqNo = seqNo;
            this.listener = listener;
        }

        @Override
        public void run() {
            // remove(seqNo, this) succeeds only while this exact Request is still registered, so a
            // reply, a timeout and a fail cannot all fire, and an old request never removes a
            // newer one that reused its seqNo.
            if (requests.remove(seqNo, this)) {
                MyLog.e(TAG, "packet#timeout, seqNo:" + seqNo);
                listener.onTimeout();
            }
        }

        void fail() {
            // Cancels the pending timeout so that onTimeout cannot follow onFailed.
            if (requests.remove(seqNo, this)) {
                mainHandler.removeCallbacks(this);
                listener.onFailed();
            }
        }
    }
}
