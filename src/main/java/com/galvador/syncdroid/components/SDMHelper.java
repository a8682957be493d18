/*
 * Builds protobuf messages for the sync protocol: headers, photos, videos and audio clips. The
 * three shorter NewSDMheader overloads pass 0 for each parameter they omit and all end in the
 * nine-argument form.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;

import com.google.protobuf.ByteString;

public class SDMHelper {
	public static SDProtocol.SDMHeader NewSDMheader(SDProtocol.SDMHeader.MsgFlag flag
			, SDProtocol.SDMHeader.MsgType type
			, SDProtocol.SDMHeader.OptType optType
			, SDProtocol.SDMHeader.ErrType error)
	{
		return NewSDMheader(flag, type, optType, error,0, 0,0,0,0);
	}
	
	public static SDProtocol.SDMHeader NewSDMheader(SDProtocol.SDMHeader.MsgFlag flag
			, SDProtocol.SDMHeader.MsgType type
			, SDProtocol.SDMHeader.OptType optType
			, SDProtocol.SDMHeader.ErrType error
			, long seqNo
			, long datalen)
	{
		return NewSDMheader(flag, type, optType, error, seqNo, datalen,0,0,0);
	}
	
	public static SDProtocol.SDMHeader NewSDMheader(SDProtocol.SDMHeader.MsgFlag flag
			, SDProtocol.SDMHeader.MsgType type
			, SDProtocol.SDMHeader.OptType optType
			, SDProtocol.SDMHeader.ErrType error
			, long seqNo
			, long datalen
			, long param1
			, long param2)
	{
		return NewSDMheader(flag, type, optType, error, seqNo, datalen, param1, param2, 0);
	}
	
	/**
	 * Every header is built here, so each carries magic id 1 and has all nine fields set
	 * explicitly, zeros included.
	 */
	public synchronized static SDProtocol.SDMHeader NewSDMheader(SDProtocol.SDMHeader.MsgFlag flag
			, SDProtocol.SDMHeader.MsgType type
			, SDProtocol.SDMHeader.OptType optType
			, SDProtocol.SDMHeader.ErrType error
			, long seqNo
			, long datalen
			, long param1
			, long param2
			, long param3) 
	{
		SDProtocol.SDMHeader header = SDProtocol.SDMHeader.newBuilder().setNMagicID(1).setNFlag(flag).setNType(type)
			.setNOptType(optType).setNError(error)
			.setNSeqNo(seqNo).setNDataLen(datalen)
			.setNParam1(param1).setNParam2(param2).setNParam3(param3)
			.build();

		return header;
	}
	
	/**
	 * Sets every field unconditionally, so all four arguments must be non-null, since generated
	 * protobuf setters reject null.
	 */
	public static SDProtocol.SDMPhoto NewSDMPhoto(boolean bCamera, String strName, String strPath, ByteString bytesData )
	{
		SDProtocol.SDMPhoto.Builder builder = SDProtocol.SDMPhoto.newBuilder();
		builder.setBCamera(bCamera);
		builder.setPhotoTitle(strName);
		builder.setPhotoPath(strPath);
		builder.setPhotoData(bytesData);
		
		return builder.build();
	}
	
	/**
	 * A null title, path or data leaves that field unset rather than being passed on; the data
	 * length is set in every case, even when no data is given.
	 */
	public static SDProtocol.SDMVideo NewSDMVideo(String strTitle, String strPathName, ByteString bytesData, int nDatalen)
	{
		SDProtocol.SDMVideo.Builder builderVideo = SDProtocol.SDMVideo.newBuilder();
		if (strTitle != null)
			builderVideo.setVideoTitle(strTitle);
		if (strPathName != null)
			builderVideo.setVideoPath(strPathName);
		if (bytesData != null)
			builderVideo.setVideoData(bytesData);
		builderVideo.setVideoDataLen(nDatalen);
		
		return builderVideo.build();
	}
	
	/**
	 * Follows the same null handling as NewSDMVideo for the audio message.
	 */
	public static SDProtocol.SDMAudio NewSDMAudio(String strTitle, String strPathName, ByteString bytesData, int nDatalen)
	{
		SDProtocol.SDMAudio.Builder builder = SDProtocol.SDMAudio.newBuilder();
		if (strTitle != null)
			builder.setAudioTitle(strTitle);
		if (strPathName != null)
			builder.setAudioPath(strPathName);
		if (bytesData != null)
			builder.setAudioData(bytesData);
		builder.setAudioDataLen(nDatalen);
		
		return builder.build();
	}

}
