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

import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;
import SyncDroid.SDProtocol.SDMSMS;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Messages of content://sms: streamed to the PC, counted, restored and deleted for TcpServer, and
 * held as a selectable list that the backup screens export to XML and import back.
 */
public class SmsHandler extends ResolverSession {
	private static final Uri SMS_URI = Uri.parse("content://sms/");

	public static class SmsRecord {
		public String peer;
		public String body;
		public long date;
		public int type;
	}

	/**
	 * New items start selected, as in the other lists.
	 */
	public static class SmsItem {
		public boolean selected = true;
		public SmsRecord sms;
	}

	private Vector<SmsItem> items = new Vector<SmsItem>();

	public SmsHandler(ContentResolver resolver, TcpSession sess) {
		super(resolver, sess);
	}

	public static SDMSMS buildSms(Cursor cur) {
		SDMSMS.Builder builder = SDMSMS.newBuilder();
		builder.setNID(cur.getInt(cur.getColumnIndex("_id")));
		String address = cur.getString(cur.getColumnIndex("address"));
		if (address != null)
			builder.setStrAddress(address);
		String person = cur.getString(cur.getColumnIndex("person"));
		if (person != null)
			builder.setStrPerson(person);
		String body = cur.getString(cur.getColumnIndex("body"));
		if (body != null)
			builder.setStrBody(body);
		builder.setN64DateMSec(cur.getLong(cur.getColumnIndex("date")));
		builder.setNType(cur.getInt(cur.getColumnIndex("type")));
		return builder.build();
	}

	/**
	 * A message exists when a row has the same date, type, address and body; only messages with
	 * both address and body are looked up.
	 */
	private boolean existsInProvider(SDMSMS sms) {
		if (!sms.hasStrAddress() || !sms.hasStrBody())
			return false;
		Cursor cursor = null;
		try {
			String selection = "date=? AND type=? AND address=? AND body=?";
			String[] selectionArgs = { String.valueOf(sms.getN64DateMSec()), String.valueOf(sms.getNType()),
					sms.getStrAddress(), sms.getStrBody() };
			cursor = resolver.query(SMS_URI, null, selection, selectionArgs, null);
			return cursor.moveToNext();
		} catch (Exception e) {
			e.printStackTrace();
			writeLog(e.getMessage());
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Returns 1 when the message already exists, else 0. With filter set it only checks. Restored
	 * messages are stored as read and seen.
	 */
	protected int insertSms(SDMSMS sms, SDMItemUniqueInfo.Builder uniqueInfo, boolean filter) {
		if (existsInProvider(sms))
			return 1;
		if (filter)
			return 0;
		try {
			ContentValues values = new ContentValues();
			if (sms.hasStrAddress())
				values.put("address", sms.getStrAddress());
			if (sms.hasStrBody())
				values.put("body", sms.getStrBody());
			values.put("date", sms.getN64DateMSec());
			values.put("type", sms.getNType());
			values.put("read", 1);
			values.put("seen", 1);
			values.put("status", 0);
			Uri uri = resolver.insert(SMS_URI, values);
			if (uri == null) {
				writeLog("insert sms err. " + values.toString());
			} else if (uniqueInfo != null) {
				uniqueInfo.setUniqueInfo(String.valueOf(ContentUris.parseId(uri)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			writeLog(e.toString());
		}
		return 0;
	}

	/**
	 * Sends one SDM_GET reply per remaining row and waits for the peer's reply header before the
	 * next; a CANCEL reply stops the list. With param3 == 1 at most firstSendLimit messages are sent.
	 */
	protected int sendSmsList(SDMHeader headerReq, Cursor cur) {
		boolean limited = (null != headerReq && headerReq.getNParam3() == 1);
		int sent = 0;
		while (cur.moveToNext()) {
			try {
				if (transferCancelled)
					return 0;
				SDMSMS sms = buildSms(cur);
				SDMHeader hdr = buildHeaderWithSeq(MsgFlag.Res, MsgType.SD_TYPE_SMS, OptType.SDM_GET,
						ErrType.SUCCESS, 0, sms.getSerializedSize());
				if (session != null) {
					if (session.sendMessage(hdr, sms.toByteArray()) < 0)
						return 0;
					SDMHeader headerRes = session.receiveHeader();
					if (headerRes.getNError() == ErrType.CANCEL)
						transferCancelled = true;
				}
				sent++;
				if (limited && sent >= firstSendLimit)
					return 0;
			} catch (Exception e) {
				logException(e, "getall sms exception");
			}
		}
		return 0;
	}

	/**
	 * Returns the message count when bCountOnly is set, -1 if the provider gives no cursor,
	 * otherwise 0 after the list is sent.
	 */
	public int queryMessages(SDMHeader head, boolean bCountOnly) {
		Cursor cur = null;
		try {
			cur = resolver.query(SMS_URI, null, null, null, "date desc");
			if (null == cur)
				return -1;
			if (bCountOnly)
				return cur.getCount();
			sendSmsList(head, cur);
		} catch (Exception e) {
			logException(e, "query sms exception");
		} finally {
			if (null != cur && !cur.isClosed()) {
				cur.close();
			}
		}
		return 0;
	}

	public int getSmsCount() {
		return queryMessages(null, true);
	}

	/**
	 * Counts the conversations: the distinct thread ids of the messages.
	 */
	public int getChatCount() {
		HashSet<Long> threads = new HashSet<Long>();
		Cursor cur = null;
		try {
			cur = resolver.query(SMS_URI, new String[] { "thread_id" }, null, null, null);
			while (cur != null && cur.moveToNext()) {
				threads.add(cur.getLong(0));
			}
		} catch (Exception e) {
			logException(e, "query sms threads exception");
		} finally {
			if (null != cur && !cur.isClosed()) {
				cur.close();
			}
		}
		return threads.size();
	}

	/**
	 * Deletes row by row, by the ids read first, until transferCancelled is set; after every 990 rows an
	 * empty SDMItemUniqueInfo goes out with SDM_DELETE_ALL as a progress note.
	 */
	public int deleteAllMessages() {
		Vector<String> ids = new Vector<String>();
		try {
			Cursor cur = resolver.query(SMS_URI, new String[] { "_id" }, null, null, null);
			while (cur.moveToNext())
				ids.add(cur.getString(0));
			cur.close();
			for (int i = 0; i < ids.size() && !transferCancelled; i++) {
				resolver.delete(SMS_URI, "_id=?", new String[] { ids.get(i) });
				if ((i + 1) % 990 == 0 && session != null) {
					SDMItemUniqueInfo uniqueInfo = SDMItemUniqueInfo.newBuilder().setUniqueInfo("").build();
					SDMHeader msgHeader = buildHeaderWithParams(MsgFlag.Res, MsgType.SD_TYPE_SMS, OptType.SDM_DELETE_ALL,
							ErrType.SUCCESS, 0, uniqueInfo.getSerializedSize(), 0, 0);
					session.sendMessage(msgHeader, uniqueInfo.toByteArray());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			writeLog(e.getMessage());
			return -1;
		}
		return 0;
	}

	/**
	 * SDM_ADD restores an SDMSMS (nParam1 == 1 only checks; param2 of the reply is 1 when it
	 * exists, and the new row id comes back as unique info); SDM_DELETE takes the row id as
	 * SDMItemUniqueInfo; SDM_DELETE_ALL clears the messages. Returns -1 when an SDMSMS does not parse.
	 */
	public int handleOperation(SDMHeader request, byte[] data) {
		long retVal = 0;
		long cnt = 0;
		byte[] bytes = null;

		if (request.getNError() == ErrType.ALL_SUCCESS || request.getNError() == ErrType.CANCEL) {
			if (request.getNError() == ErrType.CANCEL)
				transferCancelled = false;
			SDMHeader header = buildHeaderBasic(MsgFlag.Res, request.getNType(), request.getNOptType(), request.getNError());
			return session.sendMessage(header, null);
		}

		if (request.getNOptType() == OptType.SDM_DELETE_ALL) {
			ErrType error = deleteAllMessages() < 0 ? ErrType.UNKNOWN_ERROR : ErrType.ALL_SUCCESS;
			if (transferCancelled) {
				error = ErrType.CANCEL;
				transferCancelled = false;
			}
			SDMHeader header = buildHeaderBasic(MsgFlag.Res, request.getNType(), request.getNOptType(), error);
			return session.sendMessage(header, null);
		} else if (request.getNOptType() == OptType.SDM_DELETE) {
			SDMItemUniqueInfo del = null;
			try {
				del = SDMItemUniqueInfo.parseFrom(data);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
			if (del != null)
				resolver.delete(SMS_URI, "_id = ?", new String[] { del.getUniqueInfo() });
		} else {
			SDMSMS sms = null;
			try {
				sms = SDMSMS.parseFrom(data);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				writeLog(e.getMessage());
			}
			if (sms == null)
				return -1;

			if (request.getNOptType() == OptType.SDM_ADD) {
				SDMItemUniqueInfo.Builder backInfoBuilder = SDMItemUniqueInfo.newBuilder();
				retVal = insertSms(sms, backInfoBuilder, request.getNParam1() == 1);
				if (backInfoBuilder.hasUniqueInfo()) {
					SDMItemUniqueInfo backInfo = backInfoBuilder.build();
					cnt = backInfo.getSerializedSize();
					bytes = backInfo.toByteArray();
				}
			}
		}

		SDMHeader header = buildHeader(MsgFlag.Res, request.getNType(), request.getNOptType(), ErrType.SUCCESS,
				0, cnt, retVal, 0, receiverStopped ? -1 : 0);
		session.sendMessage(header, bytes);
		return 0;
	}

	/**
	 * Replaces the list with the messages in the provider, newest first. A missing body is kept as
	 * an empty string.
	 */
	public void loadItems() {
		items.clear();
		Cursor cur = resolver.query(SMS_URI, null, null, null, "date desc");
		if (cur == null)
			return;
		while (cur.moveToNext()) {
			SmsItem item = new SmsItem();
			item.sms = new SmsRecord();
			item.sms.peer = cur.getString(cur.getColumnIndex("address"));
			String body = cur.getString(cur.getColumnIndex("body"));
			item.sms.body = (body != null) ? body.trim() : "";
			item.sms.date = cur.getLong(cur.getColumnIndex("date"));
			item.sms.type = cur.getInt(cur.getColumnIndex("type"));
			items.add(item);
		}
		if (!cur.isClosed())
			cur.close();
		items.trimToSize();
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Out-of-range indexes give null.
	 */
	public SmsItem getItem(int i) {
		if (i < 0 || i >= items.size())
			return null;
		return items.get(i);
	}

	public void selectAll() {
		for (SmsItem item : items)
			item.selected = true;
	}

	public void clearSelection() {
		for (SmsItem item : items)
			item.selected = false;
	}

	public int getSelectedCount() {
		int count = 0;
		for (SmsItem item : items) {
			if (item.selected)
				count++;
		}
		return count;
	}

	/**
	 * Writes the selected messages as sms elements (address, body, date, type) under SmsRecords.
	 */
	public boolean exportToXml(String filePath) {
		XmlSerializer serializer = Xml.newSerializer();
		FileWriter writer = null;
		boolean ret = true;
		try {
			writer = new FileWriter(new File(filePath));
			serializer.setOutput(writer);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "SmsRecords");
			for (SmsItem item : items) {
				if (!item.selected)
					continue;
				serializer.startTag("", "sms");
				serializer.startTag("", "address");
				serializer.text(item.sms.peer != null ? item.sms.peer : "");
				serializer.endTag("", "address");
				serializer.startTag("", "body");
				serializer.text(item.sms.body != null ? item.sms.body : "");
				serializer.endTag("", "body");
				serializer.startTag("", "date");
				serializer.text(String.valueOf(item.sms.date));
				serializer.endTag("", "date");
				serializer.startTag("", "type");
				serializer.text(String.valueOf(item.sms.type));
				serializer.endTag("", "type");
				serializer.endTag("", "sms");
			}
			serializer.endTag("", "SmsRecords");
			serializer.endDocument();
			writer.close();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ret = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Replaces the list with the messages read from filePath and returns how many were read. A
	 * missing file gives 0; a parse error keeps the messages read before it.
	 */
	public int importXml(String filePath) {
		items.clear();
		Reader reader = null;
		try {
			reader = new FileReader(new File(filePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return items.size();
		}
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(reader);
			Stack<String> tagStack = new Stack<String>();
			SmsItem cur = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagStack.push(parser.getName());
					if (parser.getName().equals("sms")) {
						cur = new SmsItem();
						cur.sms = new SmsRecord();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (cur != null && parser.getName().equals("sms")) {
						items.add(cur);
						cur = null;
					}
					tagStack.pop();
				} else if (eventType == XmlPullParser.TEXT && cur != null && parser.getText().trim().length() > 0) {
					String tag = tagStack.peek();
					if (tag.equals("address")) {
						cur.sms.peer = parser.getText();
					} else if (tag.equals("body")) {
						cur.sms.body = parser.getText();
					} else if (tag.equals("date")) {
						cur.sms.date = Long.valueOf(parser.getText().trim());
					} else if (tag.equals("type")) {
						cur.sms.type = Integer.valueOf(parser.getText().trim());
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return items.size();
	}

	/**
	 * Restores the selected messages into the provider; messages already there are skipped.
	 */
	public void sendMessages() {
		for (SmsItem item : items) {
			if (!item.selected)
				continue;
			SDMSMS.Builder builder = SDMSMS.newBuilder().setNID(0);
			if (item.sms.peer != null)
				builder.setStrAddress(item.sms.peer);
			if (item.sms.body != null)
				builder.setStrBody(item.sms.body);
			builder.setN64DateMSec(item.sms.date);
			builder.setNType(item.sms.type);
			insertSms(builder.build(), null, false);
		}
	}
}
