/*
 * Sends this device's info with the host's accept decision back to the client on a separate
 * thread. run only starts a DeviceInfoResponder, which writes the JSON if the socket is still
 * open. The responder then tells each WifiController listener the decision through
 * onNetworkAvailable.
 */
package com.zennora.net;

import com.google.gson.Gson;
import com.zennora.WifiController;

import java.net.ServerSocket;
import java.net.Socket;

public class DeviceInfoSender implements Runnable {
	private ServerSocket serverSocket;
	private Socket socket;
	private boolean accepted = false;

	public DeviceInfoSender(ServerSocket serverSocket, Socket socket, boolean accepted) {
		this.serverSocket = serverSocket;
		this.socket = socket;
		this.accepted = accepted;
	}
	
	private void notifyListeners( boolean accepted )
	{
		for( int i = 0; i < WifiController.listeners.size(); i++ ) {
			WifiController.listeners.get(i).onNetworkAvailable( accepted );
		}
	}


	@Override
	public void run() {
		try {
			DeviceInfoResponder responder = new DeviceInfoResponder(socket);
			Thread responderThread = new Thread(responder);
			responderThread.start();					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class DeviceInfoResponder implements Runnable {		
		private Socket socket;
		
		public DeviceInfoResponder( Socket socket ) {			
			this.socket = socket;
		}
		
		@Override
		public void run() {
			// A null socket, as when no client was accepted yet, sends nothing, and a closed
			// socket is skipped.
			if( this.socket == null )
				return;
			
			if( this.socket.isConnected() == true 
				&& this.socket.isClosed() == false ) 
			{	
				try {
					DeviceInfo selfInfo = DeviceUtils.getSelfInfo();
					// This changes the shared self record from DeviceUtils, so the flag stays set
					// when ClientConnectTask or a later reply serializes it.
					selfInfo.setAccept(accepted);
					Gson gson = new Gson();
					String toJson = gson.toJson(selfInfo);
					this.socket.getOutputStream().write(toJson.getBytes());
					this.socket.getOutputStream().flush();
					String msg = "return device info: " + toJson;
					notifyListeners(accepted);	
					
				} catch (Exception e) {
					e.printStackTrace();
					String msg = "listen session exited: " + this.socket.toString();
				}
			}
		
		}
	}

}
