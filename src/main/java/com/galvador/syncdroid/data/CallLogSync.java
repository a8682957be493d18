/*
 * Syncs the device call log with a TCP peer through the shared ContentResolver. handleRequest
 * dispatches each request by its error and operation type: it echoes ALL_SUCCESS or CANCEL,
 * deletes all entries or one entry, or inserts a received SDMCallLog unless an identical row
 * already exists. Every branch except an unparseable call log ends in a reply header.
 * queryCallLogs either counts rows or streams them through sendCallLogs, building each with
 * buildCallLog and waiting for a reply after each log. The static transferCancelled flag from
 * AppGlobals is shared state: sendCallLogs and deleteAllCallLogs stop on it, and handleRequest
 * clears it when it answers.
 */
package com.galvador.syncdroid.data;

import static com.galvador.syncdroid.AppGlobals.receiverStopped;
import static com.galvador.syncdroid.AppGlobals.logException;
import static com.galvador.syncdroid.AppGlobals.firstSendLimit;
import static com.galvador.syncdroid.AppGlobals.transferCancelled;
import static com.galvador.syncdroid.AppGlobals.writeLog;
import static com.galvador.syncdroid.data.MessageFactory.buildHeader;
import static com.galvador.syncdroid.data.MessageFactory.buildHeaderBasic;
import static com.galvador.syncdroid.data.MessageFactory.buildHeaderWithParams;
import static com.galvador.syncdroid.data.MessageFactory.buildHeaderWithSeq;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMCallLog;
import SyncDroid.SDProtocol.SDMCallLog.CallType;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;
import SyncDroid.SDProtocol.SDMItemUniqueInfo.Builder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.util.Xml;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class CallLogSync extends ResolverSession {
	/**
	 * Entries still awaited by sendCallLogs: while the list is non-empty, only cursor rows
	 * matching one of them by date and type are sent, and each match is removed.
	 */
	ArrayList<SDMCallLog> pendingLogs = new ArrayList<SDMCallLog>();
	
	public CallLogSync(ContentResolver resolver, TcpSession sess) {
		super(resolver, sess);
	}
	
	/**
	 * Returns null when the query throws or no row has that id.
	 */
	public static SDMCallLog readCallLog(ContentResolver resolver, long id) {

		return buildCallLog(resolver, id, null);
	}
	
	/**
	 * With inCurs given, reads its current row and leaves the cursor open and in place for the
	 * caller's loop; with null, queries the single row by id and closes that cursor itself. A null
	 * number becomes "unknown", a type int with no CallType constant (valueOf returns null)
	 * becomes MISSED_TYPE, and is_read is set only when the column is non-null.
	 */
	private static SDMCallLog buildCallLog(ContentResolver resolver, long id, Cursor inCurs) {
		Cursor cur = inCurs;
		long date = 0;
		int type = 0;
		long duration = 0;
		int dbId = 0;
		String number = null;
		String isRead = null;

		if (inCurs == null) {
			try {
				cur = resolver.query(Calls.CONTENT_URI, null, Calls._ID + "=?",
						new String[] { String.valueOf(id) }, null);
			} catch (Exception e) {
				e.printStackTrace();
				writeLog(e.getMessage());
				return null;
			}

			if (null == cur || cur.getCount() == 0) {
				if (null != cur) {
					cur.close();
				}
				return null;
			}

			cur.moveToFirst();
		}

		dbId = cur.getInt(cur.getColumnIndex(Calls._ID));
		date = cur.getLong(cur.getColumnIndex(Calls.DATE));
		duration = cur.getLong(cur.getColumnIndex(Calls.DURATION));
		type = cur.getInt(cur.getColumnIndex(Calls.TYPE));
		number = cur.getString(cur.getColumnIndex(Calls.NUMBER));
		isRead = cur.getString(cur.getColumnIndex("is_read"));

		if (inCurs == null && !cur.isClosed()) {
			cur.close();
		}

		if (number == null) {
			number = "unknown";
		}

		CallType callType = CallType.valueOf(type);
        if(callType == null)
            callType = CallType.MISSED_TYPE;
		SDMCallLog.Builder logBuilder = SDMCallLog
				.newBuilder()
				.setId(dbId)
				.setCallDateMSec(date)
				.setCallDurationSec(duration)
				.setCallType(callType)
				.setCallNum(number);
		
		if(isRead != null)
		{
			logBuilder.setIsRead(Integer.valueOf(isRead));
		}
		
		return logBuilder.build();
	}
	
	/**
	 * A row counts as existing only when date, type, number and duration all match; a query
	 * exception is logged and yields false.
	 */
	private boolean existsInProvider(SDProtocol.SDMCallLog item)
	{
		Cursor cursor = null;
		try
		{
		String selection = Calls.DATE + "=?" + " AND " + 
							Calls.TYPE + "=?" + " AND " +
							Calls.NUMBER + "=?" + " AND " +
							Calls.DURATION + "=?";
		String[] selectionArgs = { String.valueOf(item.getCallDateMSec()), String.valueOf(item.getCallType().getNumber()), 
									item.getCallNum(), String.valueOf(item.getCallDurationSec())};
		cursor = resolver.query(Calls.CONTENT_URI, null, selection, selectionArgs, null);
		return cursor.moveToNext();
		}
		catch (Exception e) {
			e.printStackTrace();
			writeLog(e.getMessage());
		}
		finally
		{
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Returns 1 when an identical entry already exists, without inserting. Otherwise it returns 0,
	 * whether the row was inserted, skipped because filter is set, or failed. On success the new
	 * row id, parsed from the returned Uri, goes into uniqueInfo for the reply.
	 */
	protected int insertCallLog(SDMCallLog logReq, Builder uniqueInfo, boolean filter)
	{
		
		if(existsInProvider(logReq))
		{
			return 1;
		}
		
		if(filter)
		{
			return 0;
		}
        try {
            ContentValues values = new ContentValues();
            // Only fields present in the message are put into values; absent ones are not written.
            if (logReq.hasCallDateMSec()) {
                values.put(Calls.DATE, logReq.getCallDateMSec());
            }
            if (logReq.hasCallDurationSec()) {
                values.put(Calls.DURATION, logReq.getCallDurationSec());
            }
            if (logReq.hasCallType()) {
                values.put(Calls.TYPE, logReq.getCallType().getNumber());
            }
            if (logReq.hasCallNum() && logReq.getCallNum() != null) {
                values.put(Calls.NUMBER, logReq.getCallNum());
            }
            if (logReq.hasIsRead()) {
                values.put("is_read", logReq.getIsRead());
            }

            Uri contentUri = resolver.insert(Calls.CONTENT_URI, values);
            if (contentUri != null) {
                String addLog = "[AddCallLog]" + contentUri.toString();
                if (null != uniqueInfo) {
                    long id = ContentUris.parseId(contentUri);
                    uniqueInfo.setUniqueInfo(String.valueOf(id));
                }
            } else {
                writeLog("insert calllog err. " + values.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeLog(e.toString());
        }
		return 0;		
	}
	
	protected ProgressListener progressListener = null;
	/**
	 * onProgress gets the cursor position and row count after each exported entry; returning false
	 * stops the export.
	 */
	public interface ProgressListener
	{
		boolean onProgress(int current, int count);
	}
	
	public void setProgressListener(ProgressListener listener)
	{
		progressListener = listener; 
	}
	
	/**
	 * Walks cur from its current position, sending each accepted row as a Res/SDM_GET message. It
	 * returns 0 in every case, including cancel and send failure. An exception on one row is
	 * logged and the loop moves on to the next row.
	 */
	protected int sendCallLogs(SDMHeader headerReq, Cursor cur, boolean bFilter)
	{
		boolean bSupport = false;
		int cur_send = 0;
		// a request with param3 == 1 limits how many logs are sent
		if(null != headerReq && headerReq.getNParam3() == 1)
		{
			bSupport = true;
		}
		
		SDMCallLog callLog = null;
		while (cur.moveToNext())
		{
			try 
			{
				if(transferCancelled)
					return 0;
				
				// These raw fields feed matchAndRemove; buildCallLog reads the same row again from
				// the cursor.
				int dbId = cur.getInt(cur.getColumnIndex(Calls._ID)) ;
				long date = cur.getLong(cur.getColumnIndex(Calls.DATE));
				int type = cur.getInt(cur.getColumnIndex(android.provider.CallLog.Calls.TYPE));
				String number = cur.getString(cur.getColumnIndex(Calls.NUMBER));
				
				callLog = buildCallLog(resolver, dbId, cur);
				if (null == callLog)
					continue;
				
				if(!matchAndRemove(number, date, type))
					continue;
					
				SDMHeader hdr = buildHeaderWithSeq(MsgFlag.Res, MsgType.SD_TYPE_CALLLOG, OptType.SDM_GET, ErrType.SUCCESS, 0, callLog.getSerializedSize());
				if(session != null) {
					int res = session.sendMessage(hdr, callLog.toByteArray());
					// A negative send result ends the walk at once.
					if(res < 0)
					{
						return 0;
					}
					
					// Each log waits for the peer's reply header before the next is sent; a CANCEL
					// reply sets transferCancelled, so the next row returns at once.
					SDMHeader headerRes = session.receiveHeader();
					if(headerRes.getNError() == ErrType.CANCEL)
					{
						transferCancelled = true;
					}
				}
				
				cur_send++;
				
				// With param3 == 1 at most firstSendLimit logs are sent; rows skipped by buildCallLog
				// or matchAndRemove do not count.
				if(bSupport && cur_send >= firstSendLimit)
				{
					return 0;
				}
			} catch (Exception e) {
				logException(e, "getall CallLog exception");
			}
		}
		return 0;
	}
	
	/**
	 * Returns the provider's row count, or -1 if the query returns null.
	 */
	public int countCallLogs()
	{
		return this.queryCallLogs(null, true);
	}
	
	/**
	 * Returns true for every row while pendingLogs is empty. Otherwise only the first entry with
	 * the same date and type matches, and it is removed, so a second identical row finds no
	 * partner unless another such entry remains. The number is not compared.
	 */
	protected boolean matchAndRemove(String number, long date, int type)
	{
		if(pendingLogs.size() <= 0)
		{
			return true;
		}
		
		for(int i = 0; i < pendingLogs.size(); i ++)
		{
			SDMCallLog log = pendingLogs.get(i);
			if(log.getCallDateMSec() == date && log.getCallType().getNumber() == type)
			{
				pendingLogs.remove(i);
				return true;
			}

		}
		return false;
	}
	
	/**
	 * Deletes rows in batches of up to 990 ids joined with OR, sending a Res message with an empty
	 * SDMItemUniqueInfo after each batch. For example, with 2000 rows the first is held back, rows
	 * 2-991 and 992-1981 form full batches, and the last 19 rows are deleted when isLast is
	 * reached. Returns -1 on exception, else 0.
	 */
	public int deleteAllCallLogs()
	{
		Cursor cursor = null;
		try
		{
			cursor = resolver.query(Calls.CONTENT_URI, null, null, null, null);
			StringBuilder arrBuffer = new StringBuilder();
			long firstId = -1;
			int count = 0;
			// Stops between rows once transferCancelled is set; ids gathered for the unfinished batch are
			// then not deleted.
			while (cursor.moveToNext() && transferCancelled == false)
			{
				// the first row is deleted on its own after the batches
				if(cursor.isFirst())
				{
					firstId = cursor.getLong(cursor.getColumnIndex(Calls._ID));
					continue;
				}
				
				count++;
				// count reaches 990 on the last id of a full batch, which is appended without the
				// trailing OR.
				if(!cursor.isLast() && count != 990)
				{
					arrBuffer.append(Calls._ID + "=" + cursor.getLong(cursor.getColumnIndex(Calls._ID)) + " OR ");
					continue;
				}
				
				arrBuffer.append(Calls._ID + "=" + cursor.getLong(cursor.getColumnIndex(Calls._ID)));
				String result = "delete " + resolver.delete(Calls.CONTENT_URI, arrBuffer.toString(), null);
				arrBuffer.delete(0, arrBuffer.length());
				count = 0;
				if(session != null)
				{
					SDProtocol.SDMItemUniqueInfo.Builder builder = SDProtocol.SDMItemUniqueInfo.newBuilder();
		        	builder.setUniqueInfo("");
		        	SDMItemUniqueInfo uniqueInfo = builder.build();
		        	long size = uniqueInfo.getSerializedSize();
		        	byte[] bytes = uniqueInfo.toByteArray();
		        		
					SDMHeader msgHeader = buildHeaderWithParams(MsgFlag.Res, MsgType.SD_TYPE_CALLLOG, OptType.SDM_DELETE_ALL, ErrType.SUCCESS, 0, size, 0, 0);
					session.sendMessage(msgHeader, bytes);		
				}
			}
			
			if(null != cursor)
			{
				if(!cursor.isClosed())
				{
					cursor.close();
					cursor = null;
				}
			}
			
			// The held first row is deleted after the cursor is closed, even when transferCancelled cut
			// the loop short; a single-row log is deleted only here.
			if(firstId != -1)
			{
				String result = "delete " + resolver.delete(Calls.CONTENT_URI, "_id=" + firstId, null);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			writeLog(e.getMessage());
			return -1;
		} finally
		{
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return 0;
	}
	
	/**
	 * Returns the row count when bCountOnly is set, -1 if the query returns null, and otherwise 0
	 * after streaming, even when an exception was logged. The cursor is closed here, after
	 * sendCallLogs returns.
	 */
	public int queryCallLogs(SDMHeader head, boolean bCountOnly)
	{
		Cursor cur = null;
		try 
		{
			cur = resolver.query(Calls.CONTENT_URI, null, null, null, null);
			if (null == cur)
			{
				return -1;
			}
			
			if(bCountOnly)
			{
				return cur.getCount();
			}
			
			writeLog("start getAllCallLogs");
			sendCallLogs(head, cur, bCountOnly);
			writeLog("getAllCallLogs end");
		} catch (Exception e) {
			e.printStackTrace();
			writeLog(e.getMessage());
			logException(e, "query calllog content_uri exception");
		} finally {
			if (null != cur && !cur.isClosed()) {
				cur.close();
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns the sendMessage result for the ALL_SUCCESS/CANCEL and delete-all branches, and -1
	 * when a call log cannot be parsed, in which case no reply is sent. It returns 0 otherwise.
	 */
	public int handleRequest(SDMHeader request, byte[] data)
	{
		SDMItemUniqueInfo backInfo = null;
		long retVal = 0;
		long cnt = 0;
		byte[] bytes = null;
		
		// an ALL_SUCCESS or CANCEL header is only answered with its own error type
		if(request.getNError() == ErrType.ALL_SUCCESS || request.getNError() == ErrType.CANCEL)
		{
			if(request.getNError() == ErrType.CANCEL)
			{
				transferCancelled = false;
			}
			SDMHeader header = buildHeaderBasic(MsgFlag.Res, request.getNType(), request.getNOptType(), request.getNError());
			return session.sendMessage(header, null);
		}
			
		if(request.getNOptType() == OptType.SDM_DELETE_ALL)
		{
			ErrType result = ErrType.ALL_SUCCESS;
			if(deleteAllCallLogs() < 0)
			{
				result = ErrType.UNKNOWN_ERROR;
			}
			
			// If transferCancelled was set during the delete, the reply is CANCEL and the flag is cleared
			// for the next request.
			ErrType error = ErrType.UNKNOWN_ERROR;
			if(transferCancelled)
			{
				error = ErrType.CANCEL;
				transferCancelled = false;
			}
			else
			{
				error = result;
			}

			SDMHeader header = buildHeaderBasic(MsgFlag.Res, request.getNType(), request.getNOptType(), error);
			return session.sendMessage(header, null);
		}
		else if(request.getNOptType() == OptType.SDM_DELETE)
		{
			// An unparseable payload is only printed; the request still gets the SUCCESS reply
			// below.
			SDMItemUniqueInfo del = null;
			try {
				del = SDMItemUniqueInfo.parseFrom(data);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}

			if (del != null) {
				String selection = Calls._ID + " = ?";

				ContentResolver r = resolver;
				// The unique info is used as the _id to delete, the same form insertCallLog puts
				// in its reply.
				r.delete(Calls.CONTENT_URI, selection, new String[] { del.getUniqueInfo() });
			}
		}
		else
		{
			SDMCallLog logReq = null;
			try 
			{
				logReq = SDMCallLog.parseFrom(data);
			}catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				writeLog(e.getMessage());
			}
			if (logReq == null) {
				return -1;
			}
	
			
			// Only SDM_ADD acts on the parsed log; any other operation type gets the SUCCESS reply
			// with retVal 0.
			if (request.getNOptType() == OptType.SDM_ADD) {
				bytes = null;
				try
				{
					boolean bFilter = false;
					// param1 == 1 turns the add into a check only: nothing is inserted, and retVal
					// reports whether the log already exists.
					if(request.getNParam1() == 1)
					{
						bFilter = true;
					}
					
					Builder backInfoBuilder = SDMItemUniqueInfo.newBuilder();
					retVal = insertCallLog(logReq, backInfoBuilder, bFilter);
					if(backInfoBuilder.hasUniqueInfo())
						backInfo = backInfoBuilder.build();
					
					// retVal 1 tells the peer the log was already present; backInfo is built only
					// when an insert produced an id.
					retVal = (long)((retVal==1)?1:0);
					if(backInfo != null)
					{
						cnt = backInfo.getSerializedSize();
						bytes = backInfo.toByteArray();
					}
				}
				catch (Exception ex)
				{
					retVal = 0;
					logException(ex, " CallLog SDM_ADD");
				}
			}
		}
		
		// cnt is the payload size, zero when no unique info is sent; the last parameter is -1
		// while receiverStopped is set.
		SDMHeader header = buildHeader(MsgFlag.Res, request.getNType(),
				request.getNOptType(), ErrType.SUCCESS, 0, cnt, retVal, 0, receiverStopped==true?-1:0);
		
		session.sendMessage(header, bytes);
		
		return 0;
	}

	/**
	 * Returns false when the query returns null or the export throws one of the caught exceptions.
	 * Rows with a null number are skipped, and a type outside 1-3 is written as 3. A stop from the
	 * listener still closes the document and returns true.
	 */
	public boolean exportToXml(String fileName) {

		int type = 0;
		long duration = 0;
		String number = null;
		String address;
		long date = 0;

		Cursor cur = resolver.query(Calls.CONTENT_URI, null, null, null, null);
		if (cur == null)
			return false;

		boolean success = false;
		FileWriter filereader = null;
		try {
			// 一个XmlSerializer实例用来生成XML文档：
			XmlSerializer serializer = Xml.newSerializer();
			File file1 = new File(fileName);
			filereader = new FileWriter(file1);
			serializer.setOutput(filereader);
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "CallHistoryRecords");

			while (cur.moveToNext()) {
				number = cur.getString(cur.getColumnIndex(Calls.NUMBER));
				if (number == null)
					continue;

				address = number;
				date = cur.getLong(cur.getColumnIndex(Calls.DATE));
				duration = cur.getLong(cur.getColumnIndex(Calls.DURATION));
				type = cur.getInt(cur.getColumnIndex(Calls.TYPE));
				if (type > 3 || type < 1)
					type = 3;

				// start writing
				serializer.startTag("", "callhistory");
				serializer.startTag("", "address");
				serializer.text(address);
				serializer.endTag("", "address");

				serializer.startTag("", "date");
				serializer.text(String.valueOf(date));
				serializer.endTag("", "date");

				serializer.startTag("", "duration");
				serializer.text(String.valueOf(duration));
				serializer.endTag("", "duration");

				serializer.startTag("", "type");
				serializer.text(String.valueOf(type));
				serializer.endTag("", "type");

				serializer.endTag("", "callhistory");
				if (null != progressListener) {
					if(!progressListener.onProgress(cur.getPosition(), cur.getCount()))
						break;
				}
			}
			serializer.endTag("", "CallHistoryRecords");
			serializer.endDocument();
			filereader.close();
			success = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (filereader != null) {
				try {
					filereader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!cur.isClosed()) {
			cur.close();
		}

		return success;
	}
}
