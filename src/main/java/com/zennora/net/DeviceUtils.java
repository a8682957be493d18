/*
 * Static holder for this device's own DeviceInfo, named after the build model, and for the last
 * peer record received. updateLocalIp fills the self IP as an int. It reads it from WifiManager
 * when Wi-Fi is on, and otherwise from the first non-loopback IPv4 interface address, converted by
 * ipToInt.
 */
package com.zennora.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceUtils
{
	private static DeviceInfo selfInfo = new DeviceInfo();
	private static DeviceInfo peerInfo = null;		
	
	static
	{
		selfInfo.setName( getModel() );
		selfInfo.setIp( 0 );
		selfInfo.setRemark( "" );
	}
	
	public static String getModel()
	{		
		return Build.MODEL;		
	}
	
	public static DeviceInfo getPeerInfo()
	{
		return peerInfo;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
	 * string when there is none or enumeration fails.
	 */
	private static String getLocalIpAddress() {
    	String ipString = "";
        try {
            for ( @SuppressWarnings("rawtypes")
			Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) 
            
            {
                NetworkInterface intf = (NetworkInterface)en.nextElement();
                
                for ( @SuppressWarnings("rawtypes")
				Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) 
                {
                    InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() &&
                    		InetAddressUtils.isIPv4Address(inetAddress.getHostAddress()) ) 
                    {
                    	return inetAddress.getHostAddress();
                    }     
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        
        return ipString;
   }
	
	public static DeviceInfo getSelfInfo()
	{
		return selfInfo;
	}

	public static int ipToInt( String strIp )
	{		
		String[] fourStrings = strIp.split("\\.");
		
		int nIp = Integer.parseInt( fourStrings[ 3 ] ) << 24;
		nIp += Integer.parseInt( fourStrings[ 2 ] ) << 16;
		nIp += Integer.parseInt( fourStrings[ 1 ] ) << 8;
		nIp += Integer.parseInt( fourStrings[ 0 ] );
		
		return nIp;
	}
	
	public static void updateLocalIp( Context context ) {
        WifiManager wifiManager = ( WifiManager ) context.getSystemService( Context.WIFI_SERVICE );
        
        if( wifiManager.isWifiEnabled() ) {
        	WifiInfo wifiInfo = wifiManager.getConnectionInfo();   
            
            // If Wi-Fi is on but no connection info is returned, the previous IP is kept.
            if( wifiInfo != null )
                selfInfo.setIp( wifiInfo.getIpAddress() ); // 返回的就是int类型ip
        }
        else {
        	try {
        		String strIp = DeviceUtils.getLocalIpAddress();
        		// An empty string leaves the stored IP unchanged.
        		if( strIp != null && strIp.length() > 0 )
        			selfInfo.setIp( DeviceUtils.ipToInt( strIp ) );
        	} catch( Exception ex ) {
        		ex.printStackTrace();
        	}
        }
    }
	
	public static void setPeerInfo( DeviceInfo info )
	{
		peerInfo = info;
	}
	
}
