/*
 * Netty channel handler for the message server connection: it reports each connect, disconnect and
 * failed connect to the SHSocketManager singleton and passes every received ChannelBuffer to its
 * packetDispatch, logging each event. Every callback runs the SimpleChannelHandler default before
 * it notifies the manager, and the handler keeps no state of its own.
 */
package com.velrelin.cloud.shservice.network;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.manager.SHSocketManager;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class MsgServerHandler extends SimpleChannelHandler {

	private static final String TAG = MsgServerHandler.class.getSimpleName();

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		super.channelConnected(ctx, e);
		MyLog.d(TAG, "--channelConnected--");
		SHSocketManager.instance().onMsgServerConnected();
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		MyLog.d(TAG, "--channelDisconnected--");
		super.channelDisconnected(ctx, e);
		SHSocketManager.instance().onMsgServerDisconn();
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		super.messageReceived(ctx, e);
		MyLog.d(TAG, "--messageReceived--");
		// A message that is not a ChannelBuffer throws ClassCastException at this cast; a null
		// message skips the dispatch below.
		ChannelBuffer buf = (ChannelBuffer) e.getMessage();
		if (buf != null) {
			SHSocketManager.instance().packetDispatch(buf);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		super.exceptionCaught(ctx, e);
		// An error counts as a failed connect attempt only when the channel is missing or not
		// connected; an error on a live channel is only logged.
		if (e.getChannel() == null || !e.getChannel().isConnected()) {
			SHSocketManager.instance().onConnectMsgServerFail();
		}
		MyLog.e(TAG, "channel#[网络异常了]exceptionCaught: " + e.getCause().toString());
	}
}
