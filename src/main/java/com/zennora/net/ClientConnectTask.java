/*
 * Connects this device to the Wi-Fi host, whose address is taken as the DHCP server address, on
 * ConnectListenThread.PORT, with up to five attempts 2 seconds apart. Once connected, it sends the
 * local DeviceInfo as JSON and reads bytes until they parse as the host's DeviceInfo reply. It
 * then reports the reply's accept flag to the WifiController listeners. An accepted link is kept
 * alive by sending an urgent byte every 2 seconds until that fails. The running flag is set on
 * entry and cleared by disconnect, and WifiClient checks it before starting another thread.
 */
package com.zennora.net;

import android.content.Context;
import android.net.DhcpInfo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zennora.SessionRegistry;
import com.zennora.WifiController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ClientConnectTask implements Runnable {
	private static final String TAG = ClientConnectTask.class.getSimpleName();

	Context context;
	/**
	 * True from the start of run until disconnect or a rejected reply clears it; clearing it also
	 * ends the retry loop and the keep-alive loop.
	 */
	boolean running;
	Socket socket = null;
	String targetIp;

	public ClientConnectTask ( Context context ) {
		this.context = context;		
		running = false;
		socket = null;
	}
	
	private void notifyListeners() {
		for( int i = 0; i < WifiController.listeners.size(); i++ ) {
			WifiController.listeners.get(i).onWifiDisconnected();
		}
	}
	
	private void notifyAccepted( boolean accepted )
	{
		for( int i = 0; i < WifiController.listeners.size(); i++ ) {
			WifiController.listeners.get(i).onNetworkAvailable( accepted );
		}
	}
	
	/**
	 * The buffer counts as complete once Gson parses it to a non-null DeviceInfo; a truncated
	 * object throws JsonSyntaxException and gives false, so the read loop keeps reading.
	 */
	private boolean isCompleteJson( String json ) {
		try {
			return new Gson().fromJson( json, DeviceInfo.class ) != null;
		} catch ( JsonSyntaxException e ) {
			return false;
		}
	}
	
	/**
	 * Closes the socket, ignoring close errors, then nulls it and clears running so a later start
	 * can launch a new run, and tells each listener through onWifiDisconnected.
	 */
	protected void disconnect() {
		if(socket!=null)
		{
			try {
				socket.close();
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
		socket = null;
		running = false;
		notifyListeners();
	}

	@Override
	public void run() {
		running = true;
		int cnt = 0;
		boolean bConnOk = false;
		
		while ( running && cnt < 5 ) 
		{
			cnt++;
			
			String msg = "trying mSocket.connect. " + cnt;
			
			DhcpInfo dhcpInfo = WifiController.getInstance( context ).getDhcpInfo();//获取IP信息
						
			if( dhcpInfo != null )
			{
				if( dhcpInfo.serverAddress != 0 )
				{
					targetIp = WifiController.intToIp( dhcpInfo.serverAddress );
					msg = "dhcp ap: " + targetIp;
				}
			}
			else
			{
				try {
					throw new Exception( "get dhcp error when send device info." );
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
						
			try {
				System.out.println("mTargetIp:"+targetIp+"\t\tport:"+ConnectListenThread.PORT);
				if( socket == null || socket.isConnected() == false ) {
					socket = new Socket();
					InetSocketAddress socketAddress  = new InetSocketAddress(targetIp, ConnectListenThread.PORT);
					socket.connect( socketAddress, 20000);
				}			
				bConnOk = true;				
			} catch (SocketTimeoutException e1) {
				e1.printStackTrace();
				bConnOk = true;	//超时也视为连上
			} catch ( UnknownHostException e1 ) {
				e1.printStackTrace();
				bConnOk = false;
			} catch ( IOException e1 ) {
				e1.printStackTrace();
				bConnOk = false;
			} catch (Exception e1) {
				e1.printStackTrace();
				bConnOk = false;
			}
			
			// Both conditions are needed: after a connect timeout bConnOk is true but isConnected
			// is false, so that attempt still sleeps 2 seconds and retries, up to five tries.
			if( bConnOk == true && socket.isConnected() == true )
			{
				msg = "bConnOk:" + bConnOk + "\t\tmSocket.isConnected:" + socket.isConnected();
				break;
			}
			else
			{
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} 
		
		if( socket != null && socket.isConnected() )
		{				
			DeviceUtils.updateLocalIp( context );			
			DeviceInfo info = DeviceUtils.getSelfInfo();
			
			Gson gson = new Gson();
			String toJson = gson.toJson(info);				
			String msg = "send: " + toJson;			
			
			try {
				
				socket.getOutputStream().write(toJson.getBytes());
				socket.getOutputStream().flush();				
			} catch (IOException e) {
				e.printStackTrace();
			}  
			
			try {
				InputStream inputStream = socket.getInputStream();
				
				//取得返回数据
				msg = socket.isClosed()+"\tgetInputStream: "+inputStream.toString();
				
				ByteArrayOutputStream os = new ByteArrayOutputStream( );
				byte[] buffer = new byte[2048];
				int len = 0;
				try {	
					socket.setSoTimeout(20000);//防止读取一直阻塞
					// Reads up to 2048 bytes per call and stops once the accumulated text parses;
					// the 20-second timeout or any read error goes to the catch and disconnects.
					while ( ( len = inputStream.read( buffer ) ) != -1 ) {
						os.write( buffer, 0, len );
						if ( isCompleteJson( os.toString() ) )
							break;
					}
				} catch (Exception e) {
					disconnect();			
				}				
				
				//分析返回的数据				
				DeviceInfo peerInfo= null;
				peerInfo = new DeviceInfo( );
				gson = new Gson();
				String fromJson = os.toString();
				msg = "return device info: " + fromJson;
				try {
					peerInfo = gson.fromJson(fromJson, DeviceInfo.class);
				} catch ( JsonSyntaxException e ) {
					e.printStackTrace();
					peerInfo = null;
				}
				//通知host是否接受连接
				boolean bAccept = false;
				// A reply that did not parse leaves peerInfo null, so no listener is notified and
				// bAccept stays false, which closes the link below.
				if( peerInfo != null )
				{
					bAccept = peerInfo.isAccept();
					notifyAccepted(bAccept);
					DeviceUtils.setPeerInfo( peerInfo );
				}
				bConnOk = true;
				// On rejection or no valid reply, the socket leaves the session registry and is
				// closed, and bConnOk false skips the keep-alive loop.
				if( bAccept == false )
				{
					running = false;									
					SessionRegistry.sessions.remove(socket);										
					try {
						if( socket != null )
							socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}		
					bConnOk = false;
				}
				
				// sendUrgentData throws once the peer is gone, which ends the loop; an interrupt
				// during the 2-second sleep ends it too.
				while ( bConnOk && running ) {				
					try { 			
						if( socket != null && !socket.isClosed())
						{
							try {
								socket.sendUrgentData(0xff);
							} catch (Exception e) {
								e.printStackTrace();
								bConnOk = false;
							}		
						}
						else
						bConnOk = false;
						Thread.sleep( 2000 ); // 2s
					} catch (InterruptedException e) {
						e.printStackTrace();
						bConnOk = false;
					}				
				} 	
				if(bConnOk==false)
					disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				disconnect();
			}			
		}	
		else
		{
			disconnect();		
			System.out.println("连接失败");
		}
	}
}
