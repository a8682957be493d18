/*
 * Host side of the link. The constructor binds a reusable server socket on PORT, and run accepts
 * one client, starts a ConnectSession thread for it and records the socket. The session polls the
 * stream and collects bytes until they parse as the client's DeviceInfo. It then makes that socket
 * the only entry in SessionRegistry.sessions and notifies each WifiController listener through
 * onWifiDisconnected. closeAll stops listening and closes the recorded sockets and the server
 * socket.
 */
package com.zennora.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galvador.syncdroid.AppGlobals;
import com.zennora.SessionRegistry;
import com.zennora.WifiController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class ConnectListenThread implements Runnable {
	public static int PORT = 7335;
	private ServerSocket serverSocket;
	private ArrayList<Socket> sockets = new ArrayList<Socket>( );
	public boolean listening = false;
	
	public ConnectListenThread() {
		listening = false;
		try {
			if(serverSocket!=null){
				Log.e("WifiConnectListenThread", "mServerSocket 已经存在");
				serverSocket.close();
			}
			serverSocket = new ServerSocket();
			// Reuse is set before bind so that an instance built by ConnectManager.restart can
			// bind the port soon after the previous one was closed.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(PORT));		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void notifyListeners() {
		for( int i = 0; i < WifiController.listeners.size(); i++ ) {
			WifiController.listeners.get(i).onWifiDisconnected();
		}
	}
	
	/**
	 * Each run call adds at most one socket, so this returns the accepted client, or null before
	 * any accept.
	 */
	public Socket getFirstSocket()
	{
		if( sockets.size() > 0 )
			return sockets.get( 0 );
		else
			return null;
	}
	
	public ServerSocket getServerSocket()
	{
		return this.serverSocket;
	}
	
	public boolean isListening()
	{
		return this.listening;
	}
	
	public void closeAll()
	{		
		listening = false;		
		for( int i = 0; i < sockets.size(); i++ ) {
			try {
				if( sockets.get(i)!=null ){
					Log.e("WifiConnectListenThread", i+"  mSocketList.get(i)   "+sockets.get(i).getLocalAddress());
					sockets.get(i).close();	
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Accepts a single connection and hands it to a session thread.
	 */
	@Override
	public void run() {
		listening = true;
		Socket socket = null;	
		try {
			System.out.println("ddddddddddd");
			socket = serverSocket.accept();
			System.out.println("eeeeeeeee");
			// The socket is recorded only after its session thread starts; if accept fails,
			// closeAll shuts everything down.
			Thread listenThread = new Thread( new ConnectSession( socket ) );					
			listenThread.start();
			sockets.add(socket);
		} catch (IOException e) {
			e.printStackTrace();
			closeAll();
		}
	}
	class ConnectSession implements Runnable {
		private Socket socket;
				
		public ConnectSession( Socket socket ) {
			this.socket = socket;
		}

		@Override
		public void run() {
			boolean failed = true;
			int timeCount=0;
			ByteArrayOutputStream os = new ByteArrayOutputStream( );
			while ( failed ) {
				if( socket == null 
					|| socket.isConnected() == false 
					|| socket.isClosed() == true ) 
				{
					break;
				}
				else 
				{
					try {
						InputStream inputStream = socket.getInputStream();
						// With no data, the session waits 10 ms and polls again; after more than
						// 1000 empty polls, at least 10 seconds of sleeps, it asks
						// ConnectManager.restart to rebuild the listener.
						if(inputStream.available()<=0){
							timeCount++;
							System.out.println("available 0:"+inputStream.available());
							Thread.sleep(10);
							if(timeCount>1000){
								Log.e("WifiConnectListenThread", "重新开启"+timeCount);
								ConnectManager.getInstance(AppGlobals.appContext).restart();
							}
							continue;
						}else{
							// Reads only what is available now and appends it, so a message split
							// across packets is joined over several passes.
							byte[] buffer = new byte[inputStream.available()];
							int len=0;
							len = inputStream.read( buffer );	
							if ( len != -1 )
								os.write( buffer, 0, len );
							DeviceInfo peerInfo= null;
							peerInfo = new DeviceInfo( );				
							Gson gson = new Gson();
							try {
								peerInfo = gson.fromJson(os.toString(), DeviceInfo.class);
							} catch (JsonSyntaxException je) {
								// incomplete data so far, wait for the rest
								continue;
							}
							if( peerInfo != null )
							{
								failed = false;
							}
								
							String msg = peerInfo.toString() + " connected.";							
							
							// Clearing first keeps only this one client in the registry, keyed by
							// its socket.
							SessionRegistry.sessions.clear();
							SessionRegistry.sessions.put( socket, peerInfo );
							notifyListeners();						
						}
					} catch (Exception e) {
						e.printStackTrace();
						String msg = "listen session exited: " + socket.toString();
						SessionRegistry.sessions.remove(socket);
						SessionRegistry.sessions.clear();
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						notifyListeners();
					}
				}
				
			}		
		}		
	}
}
