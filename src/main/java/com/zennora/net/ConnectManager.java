/*
 * Single owner of the host listener. restart replaces it with a freshly bound ConnectListenThread
 * on its own thread, stop closes it, and sendDeviceInfo answers the connected client with this
 * device's info and an accept flag.
 */
package com.zennora.net;

import android.content.Context;

import com.galvador.syncdroid.AppGlobals;
import com.zennora.SessionRegistry;

import java.net.ServerSocket;
import java.net.Socket;

public class ConnectManager
{
	private static ConnectManager instance;
	private ConnectListenThread listener = null;
	private Context context = null;
	
	private ConnectManager( Context ctx )
	{
		context = ctx;
	}
	
	public static ConnectManager getInstance( Context ctx )
	{
		// The argument is not used; the single instance always takes AppGlobals.appContext.
		if( instance == null )
			instance = new ConnectManager( AppGlobals.appContext );
		
		return instance;
	}
	
	public void sendDeviceInfo( boolean accepted )
	{
		if(listener==null) {			
			return;
		}
		// A rejected client is removed from the session registry before the reply goes out.
		if( accepted == false ) {
			Socket socket = listener.getFirstSocket();
			SessionRegistry.sessions.remove(socket);
		}
		
		if( listener.isListening() )
		{
			ServerSocket serverSocket = listener.getServerSocket();
			Socket socket = listener.getFirstSocket();
			
			DeviceInfoSender sender = new DeviceInfoSender( serverSocket, socket, accepted );
			Thread sendThread = new Thread( sender );
			sendThread.start();
		}
	}
	
	public void restart(){
		DeviceUtils.updateLocalIp( context );
		if(listener!=null)
			listener.closeAll()
		;
		listener = new ConnectListenThread();							
		Thread thread = new Thread(listener);   
		thread.start();
	}
	
	public void stop()
	{
		if( listener == null )
			return;
		
		listener.closeAll();
	}
}
