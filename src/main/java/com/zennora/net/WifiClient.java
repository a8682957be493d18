package com.zennora.net;

import android.content.Context;
import android.util.Log;

public class WifiClient
{
	private static WifiClient instance;
	private Context context = null;
	private ClientConnectTask worker = null;
	
	private WifiClient( Context context )
	{
		this.context = context;
		this.worker = new ClientConnectTask( this.context );
	}
	
	public static WifiClient getInstance( Context context )
	{
		if( instance == null )
			instance = new WifiClient( context );
		
		return instance;
	}
	
	/**
	 * Closes the worker's socket and stops the worker.
	 */
	public void stop()
	{
		worker.disconnect();
	}
	
	public boolean isRunning()
	{
		return this.worker.running;
	}
	
	/**
	 * Starts the worker, which tries to connect to the host's listen port up to 5 times, 2 seconds apart,
	 * sends this device's info and keeps the connection alive while the host accepts it.
	 */
	public void start()
	{		
		if( worker.running == false )
		{		
			new Thread( worker ).start();
		}
		else
		{
			Log.e("WifiClient", "send device data thread already running. return" );
		}
	}
}
