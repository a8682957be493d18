/*
 * Device record exchanged as JSON between client and host, holding an accept flag, an int IP, a
 * name and a remark.
 */
package com.zennora.net;

import com.google.gson.annotations.SerializedName;
import com.zennora.WifiController;

public class DeviceInfo
{
	// JSON keys are the ones the peer side expects on the wire
	@SerializedName("d")
	private boolean accept;
	@SerializedName("a")
	private int ip;
	@SerializedName("b")
	private String name;
	@SerializedName("c")
	private String remark;
	
	/**
	 * Gson builds objects through this no-argument constructor, so keys missing from the JSON keep
	 * these defaults.
	 */
	public DeviceInfo() {
		this.ip = 0;
		this.name = "";
		this.remark = "";
		this.accept = false;
	}
	
	public void setAccept(boolean accept)
	{
		this.accept = accept;
	}
	
	public boolean isAccept()
	{
		return this.accept;
	}
	
	public void setRemark(String remark)
	{
		this.remark = remark;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public int getIp()
	{
		return this.ip;
	}
	
	public void setIp( int ip )
	{
		this.ip = ip;
	}
	
	public void setName( String name )
	{
		this.name = name;
	}
	
	public String toString()
	{
		// An ip of 0 is printed as a plain 0 rather than converted to dotted form.
		if( ip != 0 )
			return("name: " + name 
					+ " accept: " + String.valueOf(accept)
					+ " ip: " + WifiController.intToIp(this.ip));
		else		
			return ( "name: " + name
					+ " accept: " + String.valueOf(accept) 
					+ " ip: " + this.ip );
	}
}
