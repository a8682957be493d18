/*
 * Builds the protobuf messages and headers the transfer handlers send, with one static method per
 * message kind. Optional string and ByteString fields are set only for non-null arguments, because
 * generated protobuf setters reject null. Numeric and boolean fields are always written, zeros
 * included. The shorter photo, video, audio and header variants forward to a fuller builder,
 * passing zeros or nulls for the missing arguments, and buildPhotoBuilder returns an unfinished
 * builder so withDcimVideo can add a nested record before building.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol.SDMApp;
import SyncDroid.SDProtocol.SDMAudio;
import SyncDroid.SDProtocol.SDMGeneralFile;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMPhoto;
import SyncDroid.SDProtocol.SDMVideo;

import com.google.protobuf.ByteString;

/**
 * Factory class for building protobuf messages used in the SyncDroid protocol.
 */
public class MessageFactory {

    /**
     * Builds an app message with apk metadata and optional icon/data/package info.
     */
    public static SDMApp buildApp(String label, String szPath, String strPkgName, String szData, ByteString bsData,
                                     int len, long totalSize, int versionCode, ByteString bsICO, String versionName,
                                     boolean bSysApp,boolean bInSD) {
        // A null label, path, package name, data dir, data, icon or version name leaves that field
        // unset. Lengths, sizes, version code and both flags are always set.
        SDMApp.Builder appBuilder = SDMApp.newBuilder();

        if(label != null) {
            appBuilder.setAppLabel(label);
        }
        if(szPath != null) {
            appBuilder.setAppApkPathName(szPath);
        }
        if(strPkgName != null) {
            appBuilder.setAppPackageName(strPkgName);
        }
        if(szData != null)
        {
            appBuilder.setAppDataDir(szData);
        }
        if(bsData != null){
            appBuilder.setAppData(bsData);
        }

        // len is the size of this data chunk and totalSize the size of the whole apk. Both are
        // written even when 0, as in a message that carries only metadata.
        appBuilder.setAppDataLen(len);
        appBuilder.setAppFileSize(totalSize);
        appBuilder.setAppVersion(versionCode);

        if(bsICO!= null)
            appBuilder.setAppIco(bsICO);

        if(versionName!= null)
            appBuilder.setAppVersionName(versionName);

        appBuilder.setBSystemApp(bSysApp);
        appBuilder.setBInSDCard(bInSD);

        return appBuilder.build();
    }

    /**
     * Builds an audio message with metadata and optional album art.
     */
    public static SDMAudio buildAudio(int id, String title, String szPath, ByteString bsData, int len, long total_size,
                                      String displayname, String album, String artist, int duration, ByteString bsThumbNail) {
        SDMAudio.Builder audioBuilder = SDMAudio.newBuilder();

        // id is always set, even the 0 passed by buildAudioSimple.
        audioBuilder.setId(id);

        if(title != null)
        {
            audioBuilder.setTitle(title);
        }
        if(szPath != null) {
            audioBuilder.setPathName(szPath);
        }

        if(displayname != null)
            audioBuilder.setDisplayName(displayname);
        if(album != null)
            audioBuilder.setAlbum(album);
        if(artist != null)
            audioBuilder.setArtist(artist);
        // Duration is written only when positive, so 0 or a negative value leaves the field unset.
        if(duration > 0)
            audioBuilder.setDuration(duration);

        if(bsData != null)
            audioBuilder.setData(bsData);

        // len is this chunk's byte count and total_size the whole file's.
        audioBuilder.setDataLen(len);
        audioBuilder.setFileSize(total_size);

        if(bsThumbNail !=null)
            audioBuilder.setAlbumArt(bsThumbNail);

        return audioBuilder.build();
    }

    public static SDMAudio buildAudioSimple (String title, String szPath, ByteString bsData, int len, long total_size)
    {
        // Passes id 0, duration 0 and null display name, album, artist and art, so only the title,
        // path, data and the two sizes can end up set.
        return buildAudio(0, title, szPath, bsData, len, total_size, null, null, null, 0, null);
    }

    /**
     * Builds a general file message for non-specialized files or database payloads.
     */
    public static SDMGeneralFile buildGeneralFile(String fileName, String szPath,  SDMGeneralFile.FileType type, ByteString data,  int len,long total_size) {
        SDMGeneralFile.Builder generalFileBuilder = SDMGeneralFile.newBuilder();

        if(fileName != null) {
            generalFileBuilder.setFileName(fileName);
        }

        if(szPath != null) {
            generalFileBuilder.setFilePathName(szPath);
        }

        // The type is always set, so it must not be null, since the generated setter rejects null.
        generalFileBuilder.setFileType(type);

        if(data != null) {
            generalFileBuilder.setBtData(data);
        }

        // len and total_size are written as given. FileTransferHandler passes len 0 with a path
        // for start and end messages, and non-null data with its length for chunks.
        generalFileBuilder.setBtDataLen(len);
        generalFileBuilder.setFileSize(total_size);

        return generalFileBuilder.build();
    }

    /**
     * Base photo builder with required fields and optional attributes.
     */
    public static SDMPhoto.Builder buildPhotoBuilder(boolean bCameraPhoto,  boolean isDCIMVideo, String title, String szPath, long date_modified, int height,int width, ByteString data, int len, long file_size, ByteString thumbnail, int id, long takendate, int orientation) {

        // The two flags, sizes, dates, dimensions, id, taken date and orientation are always
        // written. Title, path, data and thumbnail are written only when non-null.
        SDMPhoto.Builder videoBuilder = SDMPhoto.newBuilder();

        videoBuilder.setBCamera(bCameraPhoto);

        videoBuilder.setIsDCIMVideo(isDCIMVideo);

        if(title != null)
        {
            videoBuilder.setTitle(title);
        }
        if(szPath != null)
            videoBuilder.setPath(szPath);
        if(data != null)
            videoBuilder.setData(data);

        videoBuilder.setDataLen(len);
        videoBuilder.setFileSize(file_size);
        videoBuilder.setDateModified(date_modified);

        videoBuilder.setHeigth(height);
        videoBuilder.setWidth(width);

        if(thumbnail != null)
            videoBuilder.setThumbnail(thumbnail);

        videoBuilder.setId(id);
        videoBuilder.setTakenDate(takendate);
        videoBuilder.setOrientation(orientation);

        // Returned unbuilt so callers can add more fields before calling build, as withDcimVideo
        // does.
        return videoBuilder;
    }

    public static SDMPhoto buildPhoto(boolean bCameraPhoto,  boolean isDCIMVideo, String title, String szPath, ByteString data, int len, long file_size, int orientation) {
        // Fills date_modified, height, width, id and taken date with 0 and leaves the thumbnail
        // unset.
        return buildPhotoBuilder(bCameraPhoto, isDCIMVideo, title, szPath, 0, 0,0, data, len, file_size, null, 0,0, orientation).build();
    }

    public static SDMPhoto buildPhotoWithTakenDate(boolean bCameraPhoto,  boolean isDCIMVideo, String title, String szPath, ByteString data, int len, long file_size, long taken_date, int orientation) {
        // Same as buildPhoto, except that the taken date is kept.
        return buildPhotoBuilder(bCameraPhoto, isDCIMVideo, title, szPath, 0, 0,0, data, len, file_size, null, 0,taken_date, orientation).build();
    }

    /**
     * Builds a video message with metadata and optional thumbnail.
     */
    public static SDMVideo buildVideo(int id, String title, String displayname, String szPath, long date_added, long date_modified, String height, String width,
                                      String duration, String mime_type, ByteString bsData, int len, long total_size, ByteString thumbnail) {

        // Dates, id and both sizes are always written; the string and byte fields are written only
        // when non-null. The mime_type argument is stored through setVideoBitRate.
        SDMVideo.Builder videoBuilder = SDMVideo.newBuilder();

        videoBuilder.setVideoId(id);

        if(title != null)
        {
            videoBuilder.setVideoTitle(title);
        }
        if(displayname != null)
            videoBuilder.setVideoDisplayName(displayname);
        if(szPath != null)
            videoBuilder.setVideoPath(szPath);
        videoBuilder.setVideoDateAdded(date_added);
        videoBuilder.setVideoDateModified(date_modified);

        if(height != null)
            videoBuilder.setVideoHeight(height);

        if(width != null)
            videoBuilder.setVideoWidth(width);

        if(duration != null)
            videoBuilder.setVideoDuration(duration);
        if(mime_type != null)
            videoBuilder.setVideoBitRate(mime_type);
        if(bsData != null)
            videoBuilder.setVideoData(bsData);

        if(thumbnail != null)
            videoBuilder.setVideoThumbnail(thumbnail);

        videoBuilder.setVideoDataLen(len);
        videoBuilder.setVideoFileSize(total_size);

        return videoBuilder.build();
    }

    public static SDMVideo buildVideoSimple(String title, String szPath, ByteString data, int len)
    {
        // Forwards with file size 0 and id 0.
        return buildVideoWithId(title, szPath, data, len, 0, 0);
    }

    public static SDMVideo buildVideoWithId(String title, String szPath, ByteString data, int len, long file_size, int id)
    {
        // Sets only the title, path, data, data length, file size and id. The dates, height,
        // width, duration and thumbnail fields stay unset.
        SDMVideo.Builder videoBuilder = SDMVideo.newBuilder();

        if(title != null)
        {
            videoBuilder.setVideoTitle(title);
        }

        if(szPath != null)
            videoBuilder.setVideoPath(szPath);

        if(data != null)
            videoBuilder.setVideoData(data);

        videoBuilder.setVideoDataLen(len);
        videoBuilder.setVideoFileSize(file_size);
        videoBuilder.setVideoId(id);

        return videoBuilder.build();
    }

    /**
     * Builds a protocol header with basic fields.
     */
    public static SDMHeader buildHeaderBasic(SDMHeader.MsgFlag flag, SDMHeader.MsgType type, SDMHeader.OptType opt, SDMHeader.ErrType err) {
        // Uses a zero sequence number, data length and params, giving a header that announces no
        // payload.
        return buildHeader(flag, type, opt, err, 0, 0, 0, 0, 0);
    }

    /**
     * Builds a protocol header with sequence number and data length.
     */
    public static SDMHeader buildHeaderWithSeq(SDMHeader.MsgFlag flag, SDMHeader.MsgType type, SDMHeader.OptType opt, SDMHeader.ErrType err, long seq, long dataLen) {
        // Leaves all three params at 0.
        return buildHeader(flag, type, opt, err, seq, dataLen, 0, 0, 0);
    }

    /**
     * Builds a protocol header with additional parameters.
     */
    public static SDMHeader buildHeaderWithParams(SDMHeader.MsgFlag flag, SDMHeader.MsgType type, SDMHeader.OptType opt, SDMHeader.ErrType err, long seq, long dataLen, long param1, long param2) {
        // Leaves param3 at 0.
        return buildHeader(flag, type, opt, err, seq, dataLen, param1, param2, 0);
    }

    /**
     * Builds a complete protocol header with all parameters.
     */
    public static synchronized SDMHeader buildHeader(SDMHeader.MsgFlag flag, SDMHeader.MsgType type, SDMHeader.OptType opt, SDMHeader.ErrType err, long seq, long dataLen, long param1, long param2, long param3) {
        // The method is synchronized on the class, so concurrent callers build headers one at a
        // time.
        SDMHeader.Builder headerBuilder = SDMHeader.newBuilder();

        // The magic ID is always 1. After err, the parameter order is seq, dataLen, param1,
        // param2, param3, and FileTransferHandler puts the payload size in dataLen, the transfer
        // phase in param1 and the reply marker in param3.
        headerBuilder.setNMagicID(1);
        headerBuilder.setNFlag(flag);
        headerBuilder.setNType(type);
        headerBuilder.setNOptType(opt);
        headerBuilder.setNError(err);
        headerBuilder.setNSeqNo(seq);
        headerBuilder.setNDataLen(dataLen);
        headerBuilder.setNParam1(param1);
        headerBuilder.setNParam2(param2);
        headerBuilder.setNParam3(param3);

        return headerBuilder.build();
    }

    /** Attaches DCIM video metadata to an existing photo message. */
    public static SDMPhoto withDcimVideo(SDMPhoto.Builder builder, String displayName, long dateAdded, String duration) {
        // displayName and duration are optional, while dateAdded is always written.
        SDMPhoto.SDMDcimVideo.Builder dcimBuilder = SDMPhoto.SDMDcimVideo.newBuilder();

        if (displayName != null) {
            dcimBuilder.setDisplayName(displayName);
        }

        dcimBuilder.setDateAdded(dateAdded);

        if (duration != null) {
            dcimBuilder.setDuration(duration);
        }

        // Builds from the passed builder with the nested record attached, so that builder also
        // holds the record afterwards.
        return builder.setDcimVideo(dcimBuilder).build();
    }

}
