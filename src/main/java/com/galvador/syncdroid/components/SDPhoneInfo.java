/*
 * Answers a phone information request by sending the device model, serial, internal memory sizes
 * and SD card sizes in megabytes as one SDMPHONEINFO message over the session.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.galvador.syncdroid.SDConstant;
import com.galvador.syncdroid.TcpServerThread;

import java.util.Vector;

public class SDPhoneInfo {
	private static String tag = SDPhoneInfo.class.getSimpleName();
	private TcpServerThread.TcpSessThread tcpSessThread = null;
	
	public SDPhoneInfo(TcpServerThread.TcpSessThread tcpSessThread) {
		super();
		this.tcpSessThread = tcpSessThread;
	}

	@SuppressLint("NewApi")
	public int getPhoneInfo(SDProtocol.SDMHeader header) {
		int nRes = 0;
		
		String phoneSerialString = null;
		String phoneModelString = Build.MODEL;
		// Build.SERIAL is read only from API level 9 on; older devices report the model as the
		// serial.
		if (Build.VERSION.SDK_INT < 9) {
			phoneSerialString = phoneModelString;
		} else {
			phoneSerialString = Build.SERIAL;
		}
		
		Vector<Long> sizeInfoLongs = SDConstant.getSDCardSizeInfoMB();
		// Without SD card figures no reply is sent and 0 is returned, the same value as a
		// successful send.
		if (sizeInfoLongs == null) {
			return nRes;
		}

		SDProtocol.SDMPHONEINFO.Builder builder = SDProtocol.SDMPHONEINFO.newBuilder();
		builder.setInternalMemSizeMB(SDConstant.getTotalInternalMemorySizeMB())
				.setInternalMemAvaiableSizeMB(
						SDConstant.getAvailableInternalMemorySizeMB())
				.setSDCardSizeMB(sizeInfoLongs.get(0))
				.setSDCardAvaiableSizeMB(sizeInfoLongs.get(1))
				.setPhoneModel(phoneModelString)
				.setPhoneSerial(phoneSerialString);
		SDProtocol.SDMPHONEINFO pi = builder.build();

		// The reply echoes the request's flag, type, operation, error and sequence number, with
		// the data length set to the serialized message size.
		SDProtocol.SDMHeader replyHeader = SDMHelper.NewSDMheader(header.getNFlag(),
				header.getNType(), header.getNOptType(), header.getNError(),
				header.getNSeqNo(), pi.getSerializedSize());

		if (tcpSessThread != null && tcpSessThread.sendSDM(replyHeader, pi.toByteArray()) < 0) {
			Log.d(tag, "send phone info failed.");
			nRes = -1;
		}
		return nRes;
	}
}
