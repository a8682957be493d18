/*
 * Backs up and restores the device's contacts by turning each contact into an SDMContact protobuf
 * message. On export, saveToXml and getAllContacts walk the Contacts table and, for each contact
 * id, call the parse* helpers, which query the Data table one MIME type at a time and fill the
 * shared contactBuilder. The built message is then either written to an XML file by saveCellToXml
 * or sent over a TCP session by onHandleCellDataFetched. On import, parseFromXml rebuilds messages
 * from that XML, and parseSDMContact decodes messages from the network. Both hand the message to
 * insertContact, which skips likely duplicates through itemExists and writes every data row in a
 * single batch.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMContact;
import SyncDroid.SDProtocol.SDMContact.SDMAddress;
import SyncDroid.SDProtocol.SDMContact.SDMAddress.AddressType;
import SyncDroid.SDProtocol.SDMContact.SDMEVENT;
import SyncDroid.SDProtocol.SDMContact.SDMEVENT.EVENTTYPE;
import SyncDroid.SDProtocol.SDMContact.SDMEmail;
import SyncDroid.SDProtocol.SDMContact.SDMEmail.EmailType;
import SyncDroid.SDProtocol.SDMContact.SDMGroup;
import SyncDroid.SDProtocol.SDMContact.SDMIM;
import SyncDroid.SDProtocol.SDMContact.SDMIM.IMProtocol;
import SyncDroid.SDProtocol.SDMContact.SDMIM.IMType;
import SyncDroid.SDProtocol.SDMContact.SDMOrganization;
import SyncDroid.SDProtocol.SDMContact.SDMPhone;
import SyncDroid.SDProtocol.SDMContact.SDMPhone.PhoneType;
import SyncDroid.SDProtocol.SDMContact.SDMStructuredName;
import SyncDroid.SDProtocol.SDMContact.SDMWEBSITE;
import SyncDroid.SDProtocol.SDMContact.SDMWEBSITE.WEBSITETYPE;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.util.Xml;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.SDConstant;
import com.galvador.syncdroid.TcpServerThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SDContactsManager {

	/**
	 * Log tag, taken from the simple class name.
	 */
	private static final String tag = SDContactsManager.class.getSimpleName();
	/**
	 * Session used to send and answer protocol messages. It stays null when the constructor gets
	 * no thread, and onHandleCellDataFetched then sends nothing.
	 */
	private TcpServerThread.TcpSessThread tcpSessThread = null;
	/**
	 * Resolver used for every Contacts provider query and for the insert batch.
	 */
	ContentResolver mainContentResolver;
	/**
	 * Optional callback that saveToXml consults after each exported contact. Its return value
	 * decides whether the export goes on.
	 */
	protected OnProcessListener mProgressListener = null;
	
	/**
	 * Scratch builder shared by the export loops. Each contact starts with clear(), then the
	 * parse* helpers fill it, so only one export loop may run on an instance at a time.
	 */
	SDProtocol.SDMContact.Builder contactBuilder = SDProtocol.SDMContact.newBuilder(); 
	
	/**
	 * Export progress callback. progress is the zero-based cursor position of the contact just
	 * written and total is the cursor's row count. Returning false stops saveToXml after that
	 * contact.
	 */
	public interface OnProcessListener{
		public boolean onContactProgress(int progress, int total);
	}
	
	/**
	 * Stores the resolver. The session thread is kept only when it is non-null.
	 */
	public SDContactsManager(ContentResolver _resolver, TcpServerThread.TcpSessThread _tcpThread) {
		this.mainContentResolver = _resolver;
		if(_tcpThread != null) {
			this.tcpSessThread = _tcpThread;
		}
	}
	
	public void setBackupProgressListener(OnProcessListener listener) {
		this.mProgressListener = listener;
	}

	/**
	 * Counts rows in the Contacts table by running getAllContacts in count mode. It returns -1
	 * when the query gives no cursor.
	 */
	public int contactCount() {
		return getAllContacts(true);
	}
	
	/**
	 * Element names shared by saveCellToXml and parseFromXml. The writer and the reader must agree
	 * on every name, so renaming one makes earlier backups unreadable. Note that "address" is used
	 * both inside an email and for a postal address under "addresses".
	 */
	static public class XmlConstant {
		final static public String nnContactRecords = "ContactRecords";
		final static public String nnContact = "contact";
		final static public String nnStructuredName = "structuredName";
		final static public String nnDisplayName = "displayName";
		final static public String nnGivenName = "givenName";
		final static public String nnFamilyName = "familyName";
		final static public String nnPrefixName = "prefixName";
		final static public String nnMiddleName = "middleName";
		final static public String nnSuffixName = "suffixName";
		
		final static public String nnOrganization = "organization";
		final static public String nnCompany = "company";
		final static public String nnDepartment = "department";
		final static public String nnTitle = "title";
		final static public String nnPhones = "phones";
		final static public String nnPhone = "phone";
		final static public String nnNumber = "number";
		final static public String nnType = "type";
		final static public String nnCustomLabel = "customLabel";
		final static public String nnEmails = "emails";
		final static public String nnEmail = "email";
		final static public String nnAddress = "address";
		final static public String nnStreet = "street";
		final static public String nnCity = "city";
		final static public String nnRegion = "region";
		final static public String nnPostcode = "postcode";
		final static public String nnCountry = "country";
		final static public String nnIms = "ims";
		final static public String nnIm = "im";
		final static public String nnData = "data";
		final static public String nnCustomTypeLabel = "customTypeLabel";
		final static public String nnProtocol = "protocol";
		final static public String nnCustomProtocol = "customProtocol";
		final static public String nnWebSites = "WebSites";
		final static public String nnWebSite = "WebSite";
		final static public String nnUrl = "url";
		final static public String nnEvents = "Events";
		final static public String nnEvent = "Event";
		final static public String nnStart_date = "start_date";
		final static public String nnAddresses = "addresses";
		final static public String nnNote = "note";
		final static public String nnNickName = "nickName";
		final static public String nnPhoto = "photo"; 
		
		final static public String ttWebSits = "WebSites";
	}
	
	
	/**
	 * Turns a protobuf enum constant name into the XML form by dropping its first five characters
	 * ("TYPE_") and lower-casing the rest. For example, TYPE_MOBILE becomes "mobile".
	 */
	String typeStringToXmlString(String typeString) {
		return typeString.substring(5).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Inverse of typeStringToXmlString. "mobile" becomes "TYPE_MOBILE", which the caller passes to
	 * the enum's valueOf(String). That call throws IllegalArgumentException for a name with no
	 * matching constant.
	 */
	String xmlStringToTypeString(String xmlString) {
		return "TYPE_"+xmlString.toUpperCase(Locale.ENGLISH);
	}
	/**
	 * Same scheme for IM protocols, dropping the nine characters of "PROTOCOL_". For example,
	 * PROTOCOL_AIM becomes "aim".
	 */
	String protocolStringToXmlString(String typeString) {
		return typeString.substring(9).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Inverse of protocolStringToXmlString. "aim" becomes "PROTOCOL_AIM".
	 */
	String xmlStringToProtocolString(String xmlString) {
		return "PROTOCOL_"+xmlString.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Every contact completed by parseFromXml passes through this hook. By default it inserts the
	 * contact into the provider, and a subclass can override it to route contacts elsewhere.
	 */
	protected void onXmlParseResult(SDProtocol.SDMContact ContactItem) {
		this.insertContact(ContactItem);
	}
	
	//从XML备份中解析联系人并导入到系统
	public boolean parseFromXml(String xmlPath) {
		// The reader is opened before the try block so that a missing file returns false right
		// away without touching the parser.
		Reader reader = null;
		try {
			reader = new FileReader(new File(xmlPath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
		Assert.assertNotNull(reader);
		
		boolean ret = false;
		// One builder per kind of record. Each is non-null only between its start and end tag, and
		// the TEXT branch picks the first non-null one, so at most one sub-record may be open at a
		// time.
		SDProtocol.SDMContact.Builder b = null;
		SDProtocol.SDMContact.SDMStructuredName.Builder structNameBuilder = null;
		SDProtocol.SDMContact.SDMPhone.Builder phoneBuilder = null;
		SDProtocol.SDMContact.SDMOrganization.Builder organizationBuilder = null;
		SDProtocol.SDMContact.SDMEmail.Builder emailBuilder = null;
		SDProtocol.SDMContact.SDMAddress.Builder addressBuilder = null;
		SDProtocol.SDMContact.SDMIM.Builder imBuilder = null;
		SDProtocol.SDMContact.SDMWEBSITE.Builder websiteBuilder = null;
		SDProtocol.SDMContact.SDMEVENT.Builder eventBuilder = null;
		
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(reader);
			
			int eventType = xpp.getEventType();
			String tagName = null;
			// Stack of the currently open element names. On an end tag it is used to restore
			// tagName to the parent element, and it lets "address" under "addresses" be told apart
			// from "address" inside an email.
			Vector<String> vPathComponents = new Vector<String>();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					Log.v(tag, "Start document"); 
					
				}
				else if(eventType == XmlPullParser.START_TAG) {
					tagName = xpp.getName();
					Log.v(tag, "Start Tag----"+tagName);
					vPathComponents.add(tagName);
					
					// A new contact element starts a fresh builder and drops any contact left
					// unfinished.
					if(tagName.equals(XmlConstant.nnContact)) {
						b = SDProtocol.SDMContact.newBuilder(); 
					}
					else if(tagName.equals(XmlConstant.nnStructuredName)) {
						structNameBuilder = SDProtocol.SDMContact.SDMStructuredName.newBuilder();
					}
					else if(tagName.equals(XmlConstant.nnOrganization)) {
						organizationBuilder = SDProtocol.SDMContact.SDMOrganization.newBuilder();
					}
					else if(tagName.equals(XmlConstant.nnPhone)) {
						phoneBuilder = SDProtocol.SDMContact.SDMPhone.newBuilder();
					}
					else if(tagName.equals(XmlConstant.nnEmail)) {
						emailBuilder = SDProtocol.SDMContact.SDMEmail.newBuilder();
					}
					else if(tagName.equals(XmlConstant.nnAddress)) {
						// A postal address opens its builder only when the parent element is
						// "addresses". An email's "address" child opens nothing here, so its text
						// goes to emailBuilder.
						if(vPathComponents.size() >= 2) {
							String preComponent = vPathComponents.get(vPathComponents.size()-2);
							if(preComponent.equals(XmlConstant.nnAddresses)) {
								addressBuilder = SDProtocol.SDMContact.SDMAddress.newBuilder();
							}
						}
					}
					else if(tagName.equals(XmlConstant.nnIm)) {
						imBuilder = SDProtocol.SDMContact.SDMIM.newBuilder();
					}
					else if(tagName.equals(XmlConstant.nnWebSite)) {
						websiteBuilder = SDProtocol.SDMContact.SDMWEBSITE.newBuilder();
					}
					else if(tagName.equals(XmlConstant.nnEvent)) {
						eventBuilder = SDProtocol.SDMContact.SDMEVENT.newBuilder();
					}
				}
				else if(eventType == XmlPullParser.END_TAG) {
					Log.v(tag, "End Tag----"+tagName);
					
					
					// tagName still names the element that is closing at this point, because each
					// end tag resets it to that element's parent. The sub-record branches below
					// can therefore match on tagName, while the contact branch reads the name from
					// the parser.
					if(b != null) {	//避免解析错误导致的问题发生
						if(xpp.getName().equals(XmlConstant.nnContact)) {
							//NULL ID
							b.setId(0);

							// The logging loop only traces the city and street of each parsed
							// address before the contact is handed on.
							SDProtocol.SDMContact myContact = b.build();
							int n = myContact.getAddressCount();
							for(int i=0;i<n;i++) {
								SDProtocol.SDMContact.SDMAddress myAddr = myContact.getAddress(i);
								Log.i(tag, "city:"+myAddr.getAddrCity());
								Log.i(tag, "street:"+myAddr.getAddrStreet());
							}

							this.onXmlParseResult(myContact);
							
							// Clearing the builder makes text and end tags that arrive after the
							// contact closes and before the next one opens do nothing.
							b = null;
						}
						else if(tagName.equals(XmlConstant.nnStructuredName)) {
							// Closing a sub-record attaches it to the contact and nulls its
							// builder, so later text is routed to the next open builder or to the
							// note and nickname fields.
							b.setStructuredName(structNameBuilder.build());
							structNameBuilder = null;
						}
						else if(tagName.equals(XmlConstant.nnOrganization)) {
							
							
							b.setOrganization(organizationBuilder.build());
							organizationBuilder = null;
						}
						else if(tagName.equals(XmlConstant.nnPhone)) {
							b.addPhone(phoneBuilder.build());
							phoneBuilder = null;
						}
						else if(tagName.equals(XmlConstant.nnEmail)) {
							b.addEmail(emailBuilder.build());
							emailBuilder = null;
						}
						else if(tagName.equals(XmlConstant.nnAddress)) {
							if(vPathComponents.size() >= 2) {
								String preComponent = vPathComponents.get(vPathComponents.size()-2);
								if(preComponent.equals(XmlConstant.nnAddresses)) {
									// insertContact writes an address only when its
									// formatted-address field is non-empty. The XML carries no
									// formatted address, so a non-empty placeholder is set here to
									// keep parsed addresses from being dropped.
									addressBuilder.setAddrFormattedAddr("1");
									b.addAddress(addressBuilder.build());
									addressBuilder = null;
								}
							}
						}
						else if(tagName.equals(XmlConstant.nnIm)) {
							b.addIm(imBuilder.build());
							imBuilder = null;
						}
						else if(tagName.equals(XmlConstant.nnWebSite)) {
							b.addWebsite(websiteBuilder.build());
							websiteBuilder = null;
						}
						else if(tagName.equals(XmlConstant.nnEvent)) {
							b.addEvent(eventBuilder.build());
							eventBuilder = null;
						}
					}
						
					// Pops the closing element and makes its parent the current tag. For example,
					// after </number> inside <phone>, tagName becomes "phone". The root element is
					// never popped because the stack keeps at least one entry.
					if(vPathComponents.size() >= 2) {
						tagName = vPathComponents.get(vPathComponents.size()-2);
						vPathComponents.remove(vPathComponents.size()-1);
					}
				}
				else if(eventType == XmlPullParser.TEXT) {
					final String text = xpp.getText();
					// Whitespace between elements (from the indented output) is skipped. This also
					// means empty or blank fields in the file leave their protobuf fields unset.
					if(text.trim().length() > 0) {
						Log.v(tag, "---Text----"+text);
						
						if(structNameBuilder != null) {	//结构化姓名
							if(tagName.equals(XmlConstant.nnDisplayName)) {
								structNameBuilder.setNameDisplay(text);
							}
							else if(tagName.equals(XmlConstant.nnGivenName)) {
								structNameBuilder.setNameGiven(text);
							}
							else if(tagName.equals(XmlConstant.nnFamilyName)) {
								structNameBuilder.setNameFamily(text);
							}
							else if(tagName.equals(XmlConstant.nnPrefixName)) {
								structNameBuilder.setNamePrefix(text);
							}
							else if(tagName.equals(XmlConstant.nnMiddleName)) {
								structNameBuilder.setNamemiddle(text);
							}
							else if(tagName.equals(XmlConstant.nnSuffixName)) {
								structNameBuilder.setNamesuffix(text);
							}
						}
						else if(organizationBuilder != null) { //公司信息
							if(tagName.equals(XmlConstant.nnCompany)) { //公司
								organizationBuilder.setOrgCompany(text);
							}
							else if(tagName.equals(XmlConstant.nnDepartment)) { //部门
								organizationBuilder.setOrgDepartment(text);
							}
							else if(tagName.equals(XmlConstant.nnTitle)) { //职位
								organizationBuilder.setOrgTitle(text);
							}
						}
						else if(phoneBuilder != null) { //手机号
							if(tagName.equals(XmlConstant.nnNumber)) { 
								phoneBuilder.setPhoneNumber(text);
							}
							else if(tagName.equals(XmlConstant.nnType)) { 
								// The type text is mapped back to an enum constant. Unknown text
								// throws, and the outer catch then ends the whole parse with a
								// false result.
								phoneBuilder.setPhoneType(PhoneType.valueOf(this.xmlStringToTypeString(text)));
							}
							else if(tagName.equals(XmlConstant.nnCustomLabel)) {  
								phoneBuilder.setCustomTypeLabel(text);
							}
						}
						else if(emailBuilder != null) { //邮箱
							// Inside an email the address is read from the same "address" element
							// name used for postal addresses. The element order in saveCellToXml
							// keeps the two apart.
							if(tagName.equals(XmlConstant.nnAddress)) { 
								emailBuilder.setMailAddress(text);
							}
							else if(tagName.equals(XmlConstant.nnType)) { 
								emailBuilder.setMailType(EmailType.valueOf(this.xmlStringToTypeString(text)));
							}
							else if(tagName.equals(XmlConstant.nnCustomLabel)) {  
								emailBuilder.setCustomTypeLabel(text);
							}
						}
						else if(addressBuilder != null) { //地址
							if(tagName.equals(XmlConstant.nnType)) { 
								addressBuilder.setAddrType(AddressType.valueOf(this.xmlStringToTypeString(text)));
							}
							else if(tagName.equals(XmlConstant.nnCustomLabel)) { 
								addressBuilder.setCustomTypeLabel(text);
							}
							else if(tagName.equals(XmlConstant.nnStreet)) { 
								addressBuilder.setAddrStreet(text);
							}
							else if(tagName.equals(XmlConstant.nnCity)) {  
								addressBuilder.setAddrCity(text);
							}
							else if(tagName.equals(XmlConstant.nnRegion)) { 
								addressBuilder.setAddrRegion(text);
							}
							else if(tagName.equals(XmlConstant.nnPostcode)) {
								addressBuilder.setAddrPostcode(text);
							}
							else if(tagName.equals(XmlConstant.nnCountry)) {
								addressBuilder.setAddrCountry(text);
							}
							// Traces the address builder after every text node inside an address.
							Log.i("kesy", ""+addressBuilder.toString());
						}
						else if(imBuilder != null) { //即时通讯
							if(tagName.equals(XmlConstant.nnData)) { 
								imBuilder.setImData(text);
							}
							else if(tagName.equals(XmlConstant.nnType)) { 
								imBuilder.setImType(IMType.valueOf(this.xmlStringToTypeString(text)));
							}
							else if(tagName.equals(XmlConstant.nnCustomTypeLabel)) { 
								imBuilder.setCustomTypeLabel(text);
							}
							else if(tagName.equals(XmlConstant.nnProtocol)) { 
								imBuilder.setImProtocol(IMProtocol.valueOf(this.xmlStringToProtocolString(text)));
							}
							else if(tagName.equals(XmlConstant.nnCustomProtocol)) { 
								imBuilder.setCustomProtocol(text);
							}
						}
						else if(websiteBuilder != null) { //网站
							if(tagName.equals(XmlConstant.nnType)) { 
								websiteBuilder.setWebType(WEBSITETYPE.valueOf(this.xmlStringToTypeString(text)));
							}
							else if(tagName.equals(XmlConstant.nnUrl)) { 
								websiteBuilder.setWebUrl(text);
							}
							else if(tagName.equals(XmlConstant.nnCustomTypeLabel)) { 
								websiteBuilder.setCutomTypeLabel(text);
							}
						}
						else if(eventBuilder != null) { //事件
							if(tagName.equals(XmlConstant.nnType)) { 
								eventBuilder.setEventType(EVENTTYPE.valueOf(this.xmlStringToTypeString(text)));
							}
							else if(tagName.equals(XmlConstant.nnCustomTypeLabel)) { 
								eventBuilder.setEventLabel(text);
							}
							else if(tagName.equals(XmlConstant.nnStart_date)) { 
								// The start date is stored in the file as milliseconds since the
								// epoch. Text that is not a number throws NumberFormatException,
								// which the generic catch turns into a false result.
								eventBuilder.setN64StartDateMSec(Long.valueOf(text));
							}
						}
						else if(tagName.equals(XmlConstant.nnNote)) { 
							if(b != null) {
								b.setNote(text);
							}
						}
						else if(tagName.equals(XmlConstant.nnNickName)) { 
							if(b != null) {
								b.setNickName(text);
							}
						}
						else if(tagName.equals(XmlConstant.nnPhoto)) { 
						}
					}
				}
				
				// Advances to the next parse event. Any exception inside the loop leaves ret
				// false, but contacts completed before it have already been passed to
				// onXmlParseResult.
				eventType = xpp.next();
			}
			
			ret = true;
		}
		catch(XmlPullParserException e0) {
			e0.printStackTrace();
		}
		catch(IOException e1) {
			e1.printStackTrace();
		}
		catch(Exception e1) {
			e1.printStackTrace();
		}
		finally {
			// The reader is closed on every path, including a parse failure.
			if(reader != null) {
				try {
					reader.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}
	
	//把联系人保存到Pull
	protected void saveCellToXml(XmlSerializer xmlSerializer, SDProtocol.SDMContact contact) 
		throws IOException, IllegalStateException, IllegalArgumentException {
		try {
			xmlSerializer.startTag("", XmlConstant.nnContact);
			//结构化姓名
			SDMContact.SDMStructuredName structuredName = contact.getStructuredName();
			if(structuredName != null) {
				xmlSerializer.startTag("", XmlConstant.nnStructuredName);
				//显示名
				xmlSerializer.startTag("", XmlConstant.nnDisplayName);
				xmlSerializer.text(structuredName.getNameDisplay());
				xmlSerializer.endTag("", XmlConstant.nnDisplayName);
				//名
				xmlSerializer.startTag("", XmlConstant.nnGivenName);
				xmlSerializer.text(structuredName.getNameGiven());
				xmlSerializer.endTag("", XmlConstant.nnGivenName);
				//姓氏
				xmlSerializer.startTag("", XmlConstant.nnFamilyName);
				xmlSerializer.text(structuredName.getNameFamily());
				xmlSerializer.endTag("", XmlConstant.nnFamilyName);
				//前缀名: Mr, Mrs, Dr等
				xmlSerializer.startTag("", XmlConstant.nnPrefixName);
				xmlSerializer.text(structuredName.getNamePrefix());
				xmlSerializer.endTag("", XmlConstant.nnPrefixName);
				//middle name
				xmlSerializer.startTag("", XmlConstant.nnMiddleName);
				xmlSerializer.text(structuredName.getNamemiddle());
				xmlSerializer.endTag("", XmlConstant.nnMiddleName);
				//suffix name
				xmlSerializer.startTag("", XmlConstant.nnSuffixName);
				xmlSerializer.text(structuredName.getNamesuffix());
				xmlSerializer.endTag("", XmlConstant.nnSuffixName);
				xmlSerializer.endTag("", XmlConstant.nnStructuredName);
			}
			
			//保存公司信息
			SDMContact.SDMOrganization organization = contact.getOrganization();
			if(organization != null) {
				xmlSerializer.startTag("", XmlConstant.nnOrganization);
				//公司
				xmlSerializer.startTag("", XmlConstant.nnCompany);
				xmlSerializer.text(organization.getOrgCompany());
				xmlSerializer.endTag("", XmlConstant.nnCompany);
				//部门
				xmlSerializer.startTag("", XmlConstant.nnDepartment);
				xmlSerializer.text(organization.getOrgDepartment());
				xmlSerializer.endTag("", XmlConstant.nnDepartment);
				//title
				xmlSerializer.startTag("", XmlConstant.nnTitle);
				xmlSerializer.text(organization.getOrgTitle());
				xmlSerializer.endTag("", XmlConstant.nnTitle);
				xmlSerializer.endTag("", XmlConstant.nnOrganization);
			}
			
			//保存phone
			if(contact.getPhoneCount() > 0) {
				xmlSerializer.startTag("", XmlConstant.nnPhones);
				for(int i=0;i<contact.getPhoneCount();i++) {
					SDMContact.SDMPhone phone = contact.getPhone(i);
					xmlSerializer.startTag("", XmlConstant.nnPhone);
					//phone number
					xmlSerializer.startTag("", XmlConstant.nnNumber);
					xmlSerializer.text(phone.getPhoneNumber());
					xmlSerializer.endTag("", XmlConstant.nnNumber);
					//phone type
					xmlSerializer.startTag("", XmlConstant.nnType);
					// The phone type is written in the lower-case form without the TYPE_ prefix,
					// for example "home", so xmlStringToTypeString can rebuild the constant name.
					xmlSerializer.text(this.typeStringToXmlString(phone.getPhoneType().toString()));
					xmlSerializer.endTag("", XmlConstant.nnType);
					//custom label
					xmlSerializer.startTag("", XmlConstant.nnCustomLabel);
					xmlSerializer.text(phone.getCustomTypeLabel());
					xmlSerializer.endTag("", XmlConstant.nnCustomLabel);
					xmlSerializer.endTag("", XmlConstant.nnPhone);
				}

				xmlSerializer.endTag("", XmlConstant.nnPhones);
			}
			
			//保存邮箱
			xmlSerializer.startTag("", XmlConstant.nnEmails);
			for(int i=0;i<contact.getEmailCount();i++) {
				SDMContact.SDMEmail email = contact.getEmail(i);
				xmlSerializer.startTag("", XmlConstant.nnEmail);
				//邮箱地址
				xmlSerializer.startTag("", XmlConstant.nnAddress);
				xmlSerializer.text(email.getMailAddress());
				xmlSerializer.endTag("", XmlConstant.nnAddress);
				//邮箱类型
				xmlSerializer.startTag("", XmlConstant.nnType);
				xmlSerializer.text(this.typeStringToXmlString(email.getMailType().toString()));
				xmlSerializer.endTag("", XmlConstant.nnType);
				//邮箱label
				xmlSerializer.startTag("", XmlConstant.nnCustomLabel);
				xmlSerializer.text(email.getCustomTypeLabel());
				xmlSerializer.endTag("", XmlConstant.nnCustomLabel);
				xmlSerializer.endTag("", XmlConstant.nnEmail);
			}
			xmlSerializer.endTag("", XmlConstant.nnEmails);

			//保存地址
			xmlSerializer.startTag("", XmlConstant.nnAddresses);
			for(int i=0;i<contact.getAddressCount();i++) {
				SDMContact.SDMAddress address = contact.getAddress(i);
				xmlSerializer.startTag("", XmlConstant.nnAddress);
				//地址类型
				xmlSerializer.startTag("", XmlConstant.nnType);
				xmlSerializer.text(this.typeStringToXmlString(address.getAddrType().toString()));
				xmlSerializer.endTag("", XmlConstant.nnType);
				//地址label
				xmlSerializer.startTag("", XmlConstant.nnCustomLabel);
				xmlSerializer.text(address.getCustomTypeLabel());
				xmlSerializer.endTag("", XmlConstant.nnCustomLabel);
				//街道
				xmlSerializer.startTag("", XmlConstant.nnStreet);
				xmlSerializer.text(address.getAddrStreet());
				xmlSerializer.endTag("", XmlConstant.nnStreet);
				//城市
				xmlSerializer.startTag("", XmlConstant.nnCity);
				xmlSerializer.text(address.getAddrCity());
				xmlSerializer.endTag("", XmlConstant.nnCity);
				//区域
				xmlSerializer.startTag("", XmlConstant.nnRegion);
				xmlSerializer.text(address.getAddrRegion());
				xmlSerializer.endTag("", XmlConstant.nnRegion);
				//邮编
				xmlSerializer.startTag("", XmlConstant.nnPostcode);
				xmlSerializer.text(address.getAddrPostcode());
				xmlSerializer.endTag("", XmlConstant.nnPostcode);
				//国家
				xmlSerializer.startTag("", XmlConstant.nnCountry);
				xmlSerializer.text(address.getAddrCountry());
				xmlSerializer.endTag("", XmlConstant.nnCountry);
				xmlSerializer.endTag("", XmlConstant.nnAddress);
			}
			xmlSerializer.endTag("", XmlConstant.nnAddresses);

			//即时通讯
			xmlSerializer.startTag("", XmlConstant.nnIms);
			for(int i=0;i<contact.getImCount();i++) {
				SDMContact.SDMIM im = contact.getIm(i);
				xmlSerializer.startTag("", XmlConstant.nnIm);
				//data
				xmlSerializer.startTag("", XmlConstant.nnData);
				xmlSerializer.text(im.getImData());
				xmlSerializer.endTag("", XmlConstant.nnData);
				//type
				xmlSerializer.startTag("", XmlConstant.nnType);
				xmlSerializer.text(this.typeStringToXmlString(im.getImType().toString()));
				xmlSerializer.endTag("", XmlConstant.nnType);
				//custom type label
				xmlSerializer.startTag("", XmlConstant.nnCustomTypeLabel);
				xmlSerializer.text(im.getCustomTypeLabel());
				xmlSerializer.endTag("", XmlConstant.nnCustomTypeLabel);
				//protocol
				xmlSerializer.startTag("", XmlConstant.nnProtocol);
				// The protocol is written without its PROTOCOL_ prefix, for example "aim".
				xmlSerializer.text(this.protocolStringToXmlString(im.getImProtocol().toString()));
				xmlSerializer.endTag("", XmlConstant.nnProtocol);
				//custom protocol
				xmlSerializer.startTag("", XmlConstant.nnCustomProtocol);
				xmlSerializer.text(im.getCustomProtocol());
				xmlSerializer.endTag("", XmlConstant.nnCustomProtocol);
				xmlSerializer.endTag("", XmlConstant.nnIm);
			}
			xmlSerializer.endTag("", XmlConstant.nnIms);

			//网站
			xmlSerializer.startTag("", XmlConstant.nnWebSites);
			for(int i=0;i<contact.getWebsiteCount();i++) {
				SDMContact.SDMWEBSITE website = contact.getWebsite(i);
				xmlSerializer.startTag("", XmlConstant.nnWebSite);
				//type
				xmlSerializer.startTag("", XmlConstant.nnType);
				xmlSerializer.text(this.typeStringToXmlString(website.getWebType().toString()));
				xmlSerializer.endTag("", XmlConstant.nnType);
				//url
				xmlSerializer.startTag("", XmlConstant.nnUrl);
				xmlSerializer.text(website.getWebUrl());
				xmlSerializer.endTag("", XmlConstant.nnUrl);
				//custom type label
				xmlSerializer.startTag("", XmlConstant.nnCustomTypeLabel);
				xmlSerializer.text(website.getCutomTypeLabel());
				xmlSerializer.endTag("", XmlConstant.nnCustomTypeLabel);
				xmlSerializer.endTag("", XmlConstant.nnWebSite);
			}
			xmlSerializer.endTag("", XmlConstant.nnWebSites);

			//事件
			xmlSerializer.startTag("", XmlConstant.nnEvents);
			for(int i=0;i<contact.getEventCount();i++) {
				SDMContact.SDMEVENT event = contact.getEvent(i);
				xmlSerializer.startTag("", XmlConstant.nnEvent);
				//type
				xmlSerializer.startTag("", XmlConstant.nnType);
				xmlSerializer.text(this.typeStringToXmlString(event.getEventType().toString()));
				xmlSerializer.endTag("", XmlConstant.nnType);
				//custom type label
				xmlSerializer.startTag("", XmlConstant.nnCustomTypeLabel);
				xmlSerializer.text(event.getEventLabel());
				xmlSerializer.endTag("", XmlConstant.nnCustomTypeLabel);
				//开始日期
				xmlSerializer.startTag("", XmlConstant.nnStart_date);
				// The start date is written as the raw millisecond count that parseEvent computed.
				// It is 0 when the device's date string could not be parsed.
				xmlSerializer.text(""+event.getN64StartDateMSec());
				xmlSerializer.endTag("", XmlConstant.nnStart_date);
				xmlSerializer.endTag("", XmlConstant.nnEvent);
			}
			xmlSerializer.endTag("", XmlConstant.nnEvents);
			
			//备注
			xmlSerializer.startTag("", XmlConstant.nnNote);
			xmlSerializer.text(contact.getNote());
			xmlSerializer.endTag("", XmlConstant.nnNote);
			//昵称
			xmlSerializer.startTag("", XmlConstant.nnNickName);
			xmlSerializer.text(contact.getNickName());
			xmlSerializer.endTag("", XmlConstant.nnNickName);
			
			xmlSerializer.startTag("", XmlConstant.nnPhoto);
			// An empty photo element is written so the layout stays fixed. No image data is saved
			// to the file.
			xmlSerializer.text("");
			xmlSerializer.endTag("", XmlConstant.nnPhoto);
			
			xmlSerializer.endTag("", XmlConstant.nnContact);
		}
		catch(IllegalArgumentException e) {
			throw e;
		}
		catch(IllegalStateException e) {
			throw e;
		}
		catch(IOException e) {
			throw e;
		}
	}
	
	// Save all contacts to xml file.
	public boolean saveToXml(String xmlPath) {
		boolean ret = false;
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME
		};
		//联系人表Cursor
		Cursor cursor = this.mainContentResolver.query(uri, projection, null, null,null);
		if(cursor != null) {
			FileWriter writer = null;
			try {
				XmlSerializer xmlSerializer = Xml.newSerializer();
				File xmlFile = new File(xmlPath);
				writer = new FileWriter(xmlFile);
				xmlSerializer.setOutput(writer);
				// Turns on indented output. The whitespace this adds is later skipped by
				// parseFromXml's blank-text check.
				xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);
				xmlSerializer.startDocument("UTF-8", true);
				
				if(cursor.moveToFirst()) {
					xmlSerializer.startTag("", XmlConstant.nnContactRecords);
					int nIdColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
					cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					do {
						uri = ContactsContract.Data.CONTENT_URI;
						// Shared selection for the helpers: a Data row belongs to this contact and
						// has a given MIME type. Each helper supplies the id and its own MIME type
						// as the two arguments.
						String strSelection = ContactsContract.Data.CONTACT_ID + "=?"+
								 							" AND " + 
								 							ContactsContract.Data.MIMETYPE + "=?";
						String strContactID = cursor.getString(nIdColumn);
						//查询结构化姓名
						contactBuilder.clear();
						this.parseDisplayName(strContactID, uri, strSelection);
						//查询公司信息
						this.parseOrganization(strContactID, uri, strSelection);
						//查询电话
						this.parsePhones(strContactID, uri, strSelection);
						//查询Emails
						this.parseEmails(strContactID, uri, strSelection);
						//查询联系人所在组
						this.parseGroups(strContactID, uri, strSelection);
						//查询联系人地址
						this.parseAddresses(strContactID, uri, strSelection);
						//查询即时通讯
						this.parseIMs(strContactID, uri, strSelection);
						//网站
						this.parseWebsite(strContactID, uri, strSelection);
						//事件
						this.parseEvent(strContactID, uri, strSelection);
						//备注
						this.parseNote(strContactID, uri, strSelection);
						//昵称
						this.parseNickname(strContactID, uri, strSelection);
						
						Log.v(tag, "contact id: "+Integer.valueOf(strContactID));
						// The provider id string is parsed as an int for the message id. A value
						// outside the int range would throw NumberFormatException, which none of
						// the catches below handle.
						contactBuilder.setId(Integer.valueOf(strContactID));
						SDMContact contact = contactBuilder.build();
						this.saveCellToXml(xmlSerializer, contact);
						
					}while((mProgressListener == null || mProgressListener.onContactProgress(cursor.getPosition(), cursor.getCount())) && cursor.moveToNext());
					
					if(!cursor.isClosed()) {
						cursor.close();
					}
					
	    			
					xmlSerializer.endTag("", XmlConstant.nnContactRecords);
				}
				
				
				xmlSerializer.endDocument();
				writer.close();
				ret = true;
			}
			catch(IllegalArgumentException e0) {
				e0.printStackTrace();
			}
			catch(IllegalStateException e1) {
				e1.printStackTrace();
			}
			catch(IOException e2) {
				e2.printStackTrace();
			}
			finally {
				// The cursor and writer are released on every path. The writer may already be
				// closed here after a normal finish.
				if(!cursor.isClosed()) {
					cursor.close();
				}
				if(writer != null) {
					try {
						writer.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
		return ret;	
	}

	/**
	 * Has two modes. With bGetCount true it only returns the row count of the Contacts table and
	 * logs the column names to the SDConstant log. Otherwise it builds each contact the same way
	 * saveToXml does and passes it to onHandleCellDataFetched, returning 0 when done. Both modes
	 * return -1 when the query gives no cursor. The build mode also returns -1 when there are no
	 * contacts.
	 */
	public int getAllContacts(boolean bGetCount) {
		int nRes = 0;
		
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME
		};
		//联系人表Cursor
		Cursor cursor = this.mainContentResolver.query(uri, projection, null, null,null);
		if(cursor != null) {
			String[] columnnameArrayStrings = cursor.getColumnNames();
			
			// The count comes straight from the cursor, so no Data rows are queried in this mode.
			if(bGetCount) {
				nRes = cursor.getCount();
				if(!cursor.isClosed()) {
					cursor.close();
				}
				
				// log column names.
    			SDConstant.logToFile("contact:");
    			for( String columnnameString : columnnameArrayStrings) {
    				SDConstant.logToFile(columnnameString);
    			}
	
				return nRes;
			}
			
			if(cursor.moveToFirst()) {
				boolean bFlag = true;
    			int nIdColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
    			cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
    			do {
    					uri = ContactsContract.Data.CONTENT_URI;
    					String strSelection = ContactsContract.Data.CONTACT_ID + "=?"+
     							" AND " + 
     							ContactsContract.Data.MIMETYPE + "=?";
    					String strContactID = cursor.getString(nIdColumn);
    					//查询结构化姓名
    					contactBuilder.clear();
    					this.parseDisplayName(strContactID, uri, strSelection);
    					//查询公司信息
    					this.parseOrganization(strContactID, uri, strSelection);
    					//查询电话
    					this.parsePhones(strContactID, uri, strSelection);
    					//查询Emails
    					this.parseEmails(strContactID, uri, strSelection);
    					//查询联系人所在组
    					this.parseGroups(strContactID, uri, strSelection);
    					//查询联系人地址
    					this.parseAddresses(strContactID, uri, strSelection);
    					//查询即时通讯
    					this.parseIMs(strContactID, uri, strSelection);
    					//网站
    					this.parseWebsite(strContactID, uri, strSelection);
    					//事件
    					this.parseEvent(strContactID, uri, strSelection);
    					//备注
    					this.parseNote(strContactID, uri, strSelection);
    					//昵称
    					this.parseNickname(strContactID, uri, strSelection);
    					
    					Log.v(tag, "contact id: "+Integer.valueOf(strContactID));
    					contactBuilder.setId(Integer.valueOf(strContactID));
    					SDMContact contact = contactBuilder.build();
    					// Enumeration continues only while the handler reports success and another
    					// row exists. For example, a failed send on the third contact stops the
    					// loop with two contacts delivered, and the method still returns 0.
    					bFlag = this.onHandleCellDataFetched(contact) && cursor.moveToNext();
    			} while(bFlag);
    			
    			if(!cursor.isClosed()) {
    				cursor.close();
    			}
			}
			else {
				nRes = -1;
				cursor.close();
			}
		}
		else {
			nRes = -1;
			SDConstant.logToFile("getAllContacts() cursor is null");
		}
		
		return nRes;
	}

    /**
     * Sends one contact as a response message of the contact type for the get operation, with a
     * success status and the serialized message size. A negative send result counts as failure and
     * stops getAllContacts. Without a session thread nothing is sent and true is returned, so the
     * loop runs to the end.
     */
    protected boolean onHandleCellDataFetched(SDMContact contact) {
    	SDProtocol.SDMHeader header = SDMHelper.NewSDMheader(MsgFlag.Res, MsgType.SD_TYPE_CONTACT, OptType.SDM_GET, ErrType.SUCCESS, 0 , contact.getSerializedSize());
    	Log.v(tag, "sdmcontact len: "+contact.getSerializedSize());
    	if(this.tcpSessThread != null) {
    		if(this.tcpSessThread.sendSDM(header, contact.toByteArray()) < 0) {
    			Log.v(tag, "send contact msg failed.");
    			return false;
    		}
    	}
    	
    	return true;
	}
    

	//查询姓名, 尚未保存结构化姓名, 此处只能保存显示名
	private void parseDisplayName(String strContactID, Uri uri, String strSelection) {
		String[] selectionArgs = new String[] {
				strContactID,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
		};
		Cursor cur = this.mainContentResolver.query(uri, null, strSelection, selectionArgs, null);
		while(cur.moveToNext()) {
			String strDisplayName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
			Log.v(tag, ""+strContactID+" name: "+strDisplayName);

			SDMContact.SDMStructuredName.Builder builder = SDMContact.SDMStructuredName.newBuilder();
			if(strDisplayName != null) {
				builder.setNameDisplay(strDisplayName);
			}
			contactBuilder.setStructuredName(builder);
		}
		
		cur.close();
	}
	
	//查询组织
	private void parseOrganization(String strContactID, Uri uri, String strSelection) {
		String[] selectionArgs = new String[] {
				strContactID,
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
		};
		Cursor cur = this.mainContentResolver.query(uri, null, strSelection, selectionArgs, null);
		while(cur.moveToNext()) {
			String strCompany = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			String strTitle = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			Log.v(tag, ""+strContactID+" company: "+strCompany+" title: " + strTitle);
			
			SDMContact.SDMOrganization.Builder builder = SDMContact.SDMOrganization.newBuilder();
			if(strCompany != null) {
				builder.setOrgCompany(strCompany);
			}
			if(strTitle != null) {
				builder.setOrgTitle(strTitle);
			}
			contactBuilder.setOrganization(builder);
		}
		
		cur.close();
	}

	/**
	 * Adds one phone message per phone Data row, in cursor order. Null columns leave the matching
	 * fields unset.
	 */
	private void parsePhones(String strContactID, Uri uri, String strSelection) {
		String[] phoneSelectionArgs = new String[] {
				strContactID,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
		};
		Cursor phoneCursor = this.mainContentResolver.query(uri, null, strSelection , phoneSelectionArgs, null);
		while(phoneCursor.moveToNext()) {
			//号码
			String strPhoneNum = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			//类型
			int nPhoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			String strPhoneCustomLabel = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
			
			Log.v(tag, ""+strContactID+" : "+strPhoneNum+" type: " + nPhoneType + " label: "+strPhoneCustomLabel);

			SDMContact.SDMPhone.Builder builder = SDMContact.SDMPhone.newBuilder();
			if(strPhoneNum != null) {
				builder.setPhoneNumber(strPhoneNum);
			}
			// The provider's numeric type is mapped to the protobuf enum by number. Numbers the
			// enum doesn't define give null and fall back to TYPE_HOME. For example, a type number
			// absent from PhoneType is saved as TYPE_HOME, and the custom label is kept as read.
			PhoneType phoneType = PhoneType.valueOf(nPhoneType);
			if(phoneType == null) {
				phoneType = PhoneType.TYPE_HOME;
			}
			builder.setPhoneType(phoneType);
			if(strPhoneCustomLabel != null) {
				builder.setCustomTypeLabel(strPhoneCustomLabel);
			}
			contactBuilder.addPhone(builder);
		}
		
		phoneCursor.close();
	}

	private void parseEmails(String strContactID, Uri uri, String strSelection) {
		String[] emailSelectArgs = new String[] {
				strContactID,
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
		};
		Cursor emailCursor = this.mainContentResolver.query(uri, null, strSelection, emailSelectArgs, null);
		while(emailCursor.moveToNext()) {
			String strEmailAddr = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
			int nEmailType = emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
			String strEmailCumtomLabel = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
			Log.v(tag, ""+strContactID+" : "+strEmailAddr+" type: " + nEmailType + " label: "+strEmailCumtomLabel);

			SDMContact.SDMEmail.Builder builder = SDMContact.SDMEmail.newBuilder();
			if(strEmailAddr != null) {
				builder.setMailAddress(strEmailAddr);
			}
			// Same numeric mapping as for phones. Unknown email type numbers become TYPE_HOME.
			EmailType emailType = EmailType.valueOf(nEmailType);
			if(emailType == null) {
				emailType = EmailType.TYPE_HOME;
			}
			builder.setMailType(emailType);
			if(strEmailCumtomLabel != null) {
				builder.setCustomTypeLabel(strEmailCumtomLabel);
			}
			contactBuilder.addEmail(builder);
		}
		
		emailCursor.close();
	}

	//查询Group
	private void parseGroups(String strContactID, Uri uri, String strSelection) {
		String[] groupSelectArgs = new String[] {
				strContactID,
				ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
		};
		Cursor groupCursor = this.mainContentResolver.query(uri, null, strSelection, groupSelectArgs, null);
		while(groupCursor.moveToNext()) {
			long lGroupRowID = groupCursor.getLong(groupCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
			Log.v(tag, ""+strContactID+" group id: "+lGroupRowID);
			
			SDProtocol.SDMContact.SDMGroup.Builder builder = SDProtocol.SDMContact.SDMGroup.newBuilder().setGroupID(lGroupRowID);			
			contactBuilder.addGroup(builder);
		}
		
		groupCursor.close();
	}

	//备注数据
	private void parseNote(String strContactID, Uri uri, String strSelection) {
		String[] selectionArgs = new String[] {
				strContactID,
				ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
		};
		//查询备注
		Cursor cur = this.mainContentResolver.query(uri, null, strSelection, selectionArgs, null);
		while(cur.moveToNext()) {
			String strNote = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
			Log.v(tag, ""+strContactID+" note: "+strNote);
			if(strNote != null) {
				contactBuilder.setNote(strNote);
			}
		}
		
		cur.close();
	}

	//昵称
	private void parseNickname(String strContactID, Uri uri, String strSelection) {
		String[] selectionArgs = new String[] {
				strContactID,
				ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
		};
		//查询昵称
		Cursor cur = this.mainContentResolver.query(uri, null, strSelection, selectionArgs, null);
		while(cur.moveToNext()) {
			String strName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
			Log.v(tag, ""+strContactID+" nickname: "+strName);
			if(strName != null && strName.length() > 0) {
				contactBuilder.setNickName(strName);
			}
		}
		
		cur.close();
	}

	/**
	 * Copies each postal row's fields, including the formatted address. That field matters because
	 * insertContact skips addresses whose formatted address is empty.
	 */
	private void parseAddresses(String strContactID, Uri uri, String strSelection) {
		String[] selectionArgs = new String[] {
				strContactID,
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
		};
		Cursor addrCursor = this.mainContentResolver.query(uri, null, strSelection, selectionArgs, null);
		while(addrCursor.moveToNext()) {
			String strFormattedAddress = addrCursor.getString(addrCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
			int nType = addrCursor.getInt(addrCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
			String strCustomLabel = addrCursor.getString(addrCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
			String strStreet = addrCursor.getString(addrCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
			String strPobox = addrCursor.getString(addrCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
			String strNeighborhood = addrCursor.getString(addrCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
			String strCity = addrCursor.getString(addrCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
			String strRegion = addrCursor.getString(addrCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
			String strPostcode = addrCursor.getString(addrCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
			String strCountry = addrCursor.getString(addrCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
			
			Log.v(tag, ""+strContactID+" : "+strFormattedAddress+"city:"+strCity+"street: "+strStreet+" type: " + nType + " label: "+strCustomLabel);

			SDMContact.SDMAddress.Builder builder = SDMContact.SDMAddress.newBuilder();
			if(strFormattedAddress != null) {
				builder.setAddrFormattedAddr(strFormattedAddress);
			}
			// Unknown address type numbers fall back to TYPE_HOME.
			AddressType addressType = AddressType.valueOf(nType);
			if(addressType == null) {
				addressType = AddressType.TYPE_HOME;
			}
			builder.setAddrType(addressType);
			if(strCustomLabel != null) {
				builder.setCustomTypeLabel(strCustomLabel);
			}
			if(strStreet != null) {
				builder.setAddrStreet(strStreet);
			}
			if(strPobox != null) {
				builder.setAddrPobox(strPobox);
			}
			if(strNeighborhood != null) {
				builder.setAddrNeighborhood(strNeighborhood);
			}
			if(strCity != null) {
				builder.setAddrCity(strCity);
			}
			if(strRegion != null) {
				builder.setAddrRegion(strRegion);
			}
			if(strPostcode != null) {
				builder.setAddrPostcode(strPostcode);
			}
			if(strCountry != null) {
				builder.setAddrCountry(strCountry);
			}
			
			contactBuilder.addAddress(builder);
		}
		
		addrCursor.close();
	}

	//查询即时通讯录
	private void parseIMs(String strContactID, Uri uri, String strSelection) {
		String[] selectionArgs = new String[] {
			strContactID,
			ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
		};
		Cursor cur = this.mainContentResolver.query(uri, null, strSelection, selectionArgs, null);
		while(cur.moveToNext()) {
			String strData = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
			int nType = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
			String strCustomTypeLabel = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));
			int nProtocol = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
			String strCustomProtocol = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
			Log.v(tag, ""+strContactID+" : "+strData + " protocol: " + nProtocol + " custom protocol: "+strCustomProtocol);

			SDMContact.SDMIM.Builder builder = SDMContact.SDMIM.newBuilder();
			if(strData != null) {
				builder.setImData(strData);
			}
			IMType imType = IMType.valueOf(nType);
			if(imType == null) {
				imType = IMType.TYPE_HOME;
			}
			builder.setImType(imType);
			if(strCustomTypeLabel != null) {
				builder.setCustomTypeLabel(strCustomTypeLabel);
			}
			
			IMProtocol imProtocol = IMProtocol.valueOf(nProtocol);
			if(imProtocol == null) {
				imProtocol = IMProtocol.PROTOCOL_AIM;
			}
			builder.setImProtocol(imProtocol);
			if(strCustomProtocol != null) {
				builder.setCustomProtocol(strCustomProtocol);
			}
			
			contactBuilder.addIm(builder);
		}
		
		cur.close();
	}

	/**
	 * Copies each website row's URL, type and label. Unknown type numbers fall back to TYPE_HOME.
	 */
	private void parseWebsite(String strContactID, Uri uri, String strSelection) {
		String[] selectionArgs = new String[] {
			strContactID,
			ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
		};
		Cursor cur = this.mainContentResolver.query(uri, null, strSelection, selectionArgs, null);
		while(cur.moveToNext()) {
			String strUrl = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
			int nType = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
			String strCustomLabel = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
			
			Log.v(tag, ""+strContactID+" website: "+strUrl);
			
			SDMContact.SDMWEBSITE.Builder builder = SDMContact.SDMWEBSITE.newBuilder();
			if(strUrl != null) {
				builder.setWebUrl(strUrl);
			}
			WEBSITETYPE webType = WEBSITETYPE.valueOf(nType);
			if(webType == null) {
				webType = WEBSITETYPE.TYPE_HOME;
			}
			builder.setWebType(webType);
			if(strCustomLabel != null) {
				builder.setCutomTypeLabel(strCustomLabel);
			}
			
			contactBuilder.addWebsite(builder);
		}
		
		cur.close();
	}

	/**
	 * Converts each event's start date string to epoch milliseconds. A string longer than 7
	 * characters is read as a full date, for example "1990-05-17". A shorter one is read as a date
	 * without a year, for example "--05-17", which parses to 17 May 1970 in the local time zone.
	 * If parsing fails, the value stays 0, which is midnight UTC on 1 January 1970.
	 */
	private void parseEvent(String strContactID, Uri uri, String strSelection) {
		String[] selectionArgs = new String[] {
			strContactID,
			ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
		};
		Cursor cur = this.mainContentResolver.query(uri, null, strSelection, selectionArgs, null);
		while(cur.moveToNext()) {
			String strStartDate = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
			cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
			int nType = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
			String strCustomLabel = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
			SimpleDateFormat datePattern;
			
			if(strStartDate.length() > 7) {
				datePattern = new SimpleDateFormat("yyyy-MM-dd");
			}
			else {
				datePattern = new SimpleDateFormat("--MM-dd");
			}

			long lStartDate = 0;
			try {
				Date date = datePattern.parse(strStartDate);    
				lStartDate = date.getTime();
			}
			catch(ParseException e) {
				e.printStackTrace();
			}
			
			Log.v(tag, ""+strContactID+"event start date: "+strStartDate + " long: " + lStartDate);
			
			SDMContact.SDMEVENT.Builder builder = SDMContact.SDMEVENT.newBuilder();
			builder.setN64StartDateMSec(lStartDate);
			// Unknown event type numbers fall back to TYPE_OTHER.
			EVENTTYPE eventType = EVENTTYPE.valueOf(nType);
			if(eventType == null) {
				eventType = EVENTTYPE.TYPE_OTHER;
			}
			builder.setEventType(eventType);
			if(strCustomLabel != null) {
				builder.setEventLabel(strCustomLabel);
			}
			
			contactBuilder.addEvent(builder);
		}
		
		cur.close();
	}

	/**
	 * Reads the photo blob for the contact and stores it as the message's photo bytes. A null blob
	 * leaves the photo unset.
	 */
	private void parsePhoto(String strContactID, Uri uri, String strSelection) {
		String[] selectionArgs = new String[] {
			strContactID,
			ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
		};
		Cursor cur = this.mainContentResolver.query(uri, null, strSelection, selectionArgs, null);
		while(cur.moveToNext()) {
			byte[] btPhoto = cur.getBlob(cur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
			
			if(btPhoto != null) {
				Log.v(tag, ""+strContactID+" photo len: "+btPhoto.length);
				
				ByteString bs = ByteString.copyFrom(btPhoto);
				contactBuilder.setPhoto(bs);
				try {
					testSavePhoto(btPhoto);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		cur.close();
	}
	
	private void testSavePhoto(byte[] btdata) throws IOException {
	}
	
	/**
	 * Handles one incoming contact message. A header whose error field is ALL_SUCCESS is answered
	 * with a body-less response that echoes its type, operation and error, and the result of that
	 * send is returned. Otherwise the body is decoded, and only the add operation inserts the
	 * contact. Every other message is acknowledged with SUCCESS when nRes stays 0.
	 */
	public int parseSDMContact(SDProtocol.SDMHeader header, byte[] dataByte) {
		int nRes = 0;
    	OptType ot = header.getNOptType();
    	
    	if(header.getNError() == ErrType.ALL_SUCCESS) {
    		 SDProtocol.SDMHeader header1 = SDMHelper.NewSDMheader(MsgFlag.Res, header.getNType(), header.getNOptType(), header.getNError());			 	
    		 int ret;
    		 ret=tcpSessThread.sendSDM(header1, null);
    		 return ret;
    	}
    	try {
    	
        	// A malformed body throws InvalidProtocolBufferException, which is logged. nRes then
        	// stays 0, so a success response is still sent below.
        	SDProtocol.SDMContact contact = SDProtocol.SDMContact.parseFrom(dataByte);
    		
    		if(ot == OptType.SDM_ADD) {
    			if(contact.hasStructuredName()) {
    				Log.v(tag, "add contact:"+contact.getStructuredName().getNameDisplay());
    			}
    			nRes = this.insertContact(contact);
    		}
		} 
    	catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
    	
    	if(nRes == 0) {
    		SDProtocol.SDMHeader header1 = SDMHelper.NewSDMheader(MsgFlag.Res, header.getNType(), header.getNOptType(), ErrType.SUCCESS, 0, 0);
    		this.tcpSessThread.sendSDM(header1, null);
    	}
    	
    	return 0;
	}
	
	/**
	 * Inserts the contact as a new raw contact with no account, unless itemExists finds a match.
	 * All rows go into one applyBatch call. Each Data row refers back to the raw contact through
	 * operation index 0. On every path shown the method returns 0, including skipped duplicates
	 * and failed batches.
	 */
	public int insertContact(SDProtocol.SDMContact contact) {
		int nRes = 0;

		if(!this.itemExists(contact)) {
			// Index of the raw-contact insert in ops. withValueBackReference(RAW_CONTACT_ID, 0)
			// fills each data row's raw contact id from the first operation's result, so the raw
			// contact must stay the first operation added.
			int previousResult = 0;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			Log.v(tag, "insert: " + contact.getStructuredName().getNameDisplay());
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_NAME, null)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.build());
			
			//结构化姓名
			if(contact.hasStructuredName()) {
				SDMStructuredName structuredName = contact.getStructuredName();
				// A structured name is written only when its display name is non-empty. Given,
				// family and the other name parts are written together with it.
				if(!structuredName.getNameDisplay().equals("")) {
					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(StructuredName.RAW_CONTACT_ID, previousResult)
							.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
							.withValue(StructuredName.DISPLAY_NAME, structuredName.getNameDisplay())
							.withValue(StructuredName.GIVEN_NAME, structuredName.getNameGiven())
							.withValue(StructuredName.FAMILY_NAME, structuredName.getNameFamily())
							.withValue(StructuredName.PREFIX, structuredName.getNamePrefix())
							.withValue(StructuredName.MIDDLE_NAME, structuredName.getNamemiddle())
							.withValue(StructuredName.SUFFIX, structuredName.getNamesuffix())
							.withValue(StructuredName.PHONETIC_GIVEN_NAME, structuredName.getNamePhoneticGiven())
							.withValue(StructuredName.PHONETIC_MIDDLE_NAME, structuredName.getNamePhoneticMiddle())
							.withValue(StructuredName.PHONETIC_FAMILY_NAME, structuredName.getNamePhoneticFamily())
							.build());
				}
			}

			//公司信息
			if(contact.hasOrganization()) {
				SDMOrganization organization = contact.getOrganization();
				// An organization row is written only when the company is non-empty. A title or
				// department without a company is dropped.
				if(!organization.getOrgCompany().equals("")) {
					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(Organization.RAW_CONTACT_ID, previousResult)
								.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
								.withValue(Organization.COMPANY, organization.getOrgCompany())
								.withValue(Organization.TYPE, organization.getOrgType().getNumber())
								.withValue(Organization.LABEL, organization.getOrgLabel())
								.withValue(Organization.TITLE, organization.getOrgTitle())
								.withValue(Organization.DEPARTMENT, organization.getOrgDepartment())
								.withValue(Organization.JOB_DESCRIPTION, organization.getOrgJobDecription())
								.withValue(Organization.SYMBOL, organization.getOrgSymbol())
								.withValue(Organization.PHONETIC_NAME, organization.getOrgPhoneticname())
								.withValue(Organization.OFFICE_LOCATION, organization.getOrgOfficeLocation())
								.build());
				}
			}

			//电话号码
			List<SDMPhone> phones = contact.getPhoneList();
			for(SDMPhone phone: phones) {
				// Empty phone numbers are skipped, as are empty email addresses, formatted
				// addresses, IM data and URLs in the loops below.
				if(!phone.getPhoneNumber().equals("")) {
					Log.v(tag, "phone num: " + phone.getPhoneNumber() + 
							" type: " + phone.getPhoneType().getNumber() + " custom label: "+phone.getCustomTypeLabel());
					ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID, previousResult)
							.withValue(Data.MIMETYPE,Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER, phone.getPhoneNumber())
							.withValue(Phone.TYPE, phone.getPhoneType().getNumber())
							.withValue(Phone.LABEL, phone.getCustomTypeLabel())
							.build());
				}
			}
			
			//邮箱
			List<SDMEmail> emailes = contact.getEmailList();
			for(SDMEmail email: emailes) {
				if(!email.getMailAddress().equals("")) {
					ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID, previousResult)
							.withValue(Data.MIMETYPE,Email.CONTENT_ITEM_TYPE)
							.withValue(Email.ADDRESS, email.getMailAddress())
							.withValue(Email.TYPE, email.getMailType().getNumber())
							.withValue(Email.LABEL, email.getCustomTypeLabel())
							.build());
				}
			}
			
			//地址
			List<SDMAddress> addresses = contact.getAddressList();
			for(SDMAddress addr: addresses) {
				if(!addr.getAddrFormattedAddr().equals("")) {
					ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, previousResult)
							.withValue(Data.MIMETYPE,StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(StructuredPostal.TYPE, addr.getAddrType().getNumber())
							.withValue(StructuredPostal.LABEL, addr.getCustomTypeLabel())
							.withValue(StructuredPostal.STREET, addr.getAddrStreet())
							.withValue(StructuredPostal.POBOX, addr.getAddrPobox())
							.withValue(StructuredPostal.NEIGHBORHOOD, addr.getAddrNeighborhood())
							.withValue(StructuredPostal.CITY, addr.getAddrCity())
							.withValue(StructuredPostal.REGION, addr.getAddrRegion())
							.withValue(StructuredPostal.POSTCODE, addr.getAddrPostcode())
							.withValue(StructuredPostal.COUNTRY, addr.getAddrCountry())
							.build());
				}
			}
			
			//即时通讯
			List<SDMIM> IMes = contact.getImList();
			for(SDMIM im: IMes) {
				if(!im.getImData().equals("")) {
					ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Im.RAW_CONTACT_ID, previousResult)
							.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
							.withValue(Im.DATA, im.getImData())
							.withValue(Im.TYPE, im.getImType().getNumber())
							.withValue(Im.LABEL, im.getCustomTypeLabel())
							.withValue(Im.PROTOCOL, im.getImProtocol().getNumber())
							.withValue(Im.CUSTOM_PROTOCOL, im.getCustomProtocol())
							.build());
				}
			}
			
			//网站
			List<SDMWEBSITE> websites = contact.getWebsiteList();
			for(SDMWEBSITE website: websites) {
				if(!website.getWebUrl().equals("")) {
					ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Website.RAW_CONTACT_ID, previousResult)
							.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
							.withValue(Website.URL, website.getWebUrl())
							.withValue(Website.TYPE, website.getWebType().getNumber())
							.withValue(Website.LABEL, website.getCutomTypeLabel())
							.build());
				}
			}
			
			//事件
			List<SDMEVENT> eventsList = contact.getEventList();
			// Every event is written, with no emptiness check. Its millisecond start is formatted
			// back as yyyy-MM-dd in the local time zone. For example, 0 becomes "1970-01-01" when
			// the zone is UTC or ahead of it, and a year-less birthday parsed as 17 May 1970 comes
			// back as "1970-05-17".
			for(SDMEVENT event: eventsList) {
				SimpleDateFormat datePattern = new SimpleDateFormat("yyyy-MM-dd");
				Date d = new Date(event.getN64StartDateMSec());
				String strStartDate = datePattern.format(d);
				ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Event.RAW_CONTACT_ID, previousResult)
						.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
						.withValue(Event.START_DATE, strStartDate)
						.withValue(Event.TYPE, event.getEventType().getNumber())
						.withValue(Event.LABEL, event.getEventLabel())
						.build());
			}
			
			//分组
			if(contact.getGroupCount() > 0) {
				SDMGroup group = contact.getGroup(0);
				ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(GroupMembership.RAW_CONTACT_ID, previousResult)
						.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
						.withValue(GroupMembership.GROUP_ROW_ID, group.getGroupID())
						.build());
			}
			
			//备注
			if(contact.hasNote() && !contact.getNote().equals("")) {
				ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Note.RAW_CONTACT_ID, previousResult)
						.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
						.withValue(Note.NOTE, contact.getNote())
						.build());
			}
			
			//昵称
			if(contact.hasNickName() && !contact.getNickName().equals("")) {
				ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Nickname.RAW_CONTACT_ID, previousResult)
						.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
						.withValue(Nickname.NAME, contact.getNickName())
						.build());
			}
			
			//照片
			if(contact.hasPhoto() && !contact.getPhoto().isEmpty()) {
				ByteString bts = contact.getPhoto();
				
				ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Photo.RAW_CONTACT_ID, previousResult)
						.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, bts.toByteArray())
						.build());
			}
			
			try {
				// Each result's URI is logged. On RemoteException or OperationApplicationException
				// the failure is only logged.
				ContentProviderResult[] results = this.mainContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
				for(ContentProviderResult result: results) {
					Log.v(tag, result.uri.toString());
				}
			} catch (RemoteException e) {
				nRes = 0;
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				nRes = 0;
				e.printStackTrace();
			}
		}

		return nRes;
	}

	
	/**
	 * Checks whether any of the candidate raw contacts has a structured-name row whose DATA1
	 * column, which holds the display name for that MIME type, equals nameString. It queries once
	 * per candidate and stops at the first match. An empty candidate list gives false.
	 */
	private boolean displayNameExist(long nRawContactID, String nameString, ArrayList<Long> rawContactIdArrayList) {
		boolean bExist = false;
		String andString = " AND ";
		String paramString = "=?";
		String[] projection = new String[] { ContactsContract.Data.DATA1 };
		String strSelection = Phone.RAW_CONTACT_ID + paramString + andString +
				ContactsContract.Data.DATA1 + paramString + andString +
				ContactsContract.Data.MIMETYPE + paramString;

		for(int i=0;i<rawContactIdArrayList.size();i++) {
			long rawContactIdLong = rawContactIdArrayList.get(i);
			String[] strSelectionArgs1 = { String.valueOf(rawContactIdLong), nameString, StructuredName.CONTENT_ITEM_TYPE };
			Cursor cur1 = mainContentResolver.query(ContactsContract.Data.CONTENT_URI, projection, strSelection, strSelectionArgs1, null);
			// Any row means a match, so the cursor is closed and the loop ends early.
			if(cur1.getCount() > 0) {
				bExist = true;
				cur1.close();
				break;
			}
			
			if(!cur1.isClosed()) {
				cur1.close();
			}
		}

		return bExist;
	}

	/**
	 * Treats the contact as already present only when every phone number in the message is found
	 * on the device and a raw contact holding the first number also has the same display name. A
	 * contact with no phones passes the count check, but with no candidate raw contacts the name
	 * check always fails, so it is never seen as present.
	 */
	private boolean itemExists(SDProtocol.SDMContact contact) {
		boolean bExist = false;
		
		String andString = " AND ";
		String paramString = "=?";
		// Matches an exact stored number on phone rows. Numbers formatted differently, such as
		// with spaces, do not match.
		String strPhoneSelection = Phone.NUMBER + paramString + andString +
								   Data.MIMETYPE + paramString;

		int nPhoneNumExistCount = 0;
		long nRawContactID = -1;
		ArrayList<Long> rawContactIdArrayList = new ArrayList<Long>();
		List<SDMPhone> phones = contact.getPhoneList();
		for(SDMPhone phone: phones) {
			if(!phone.getPhoneNumber().equals("")) {
				String[] phoneSelectionArgs = new String[] {phone.getPhoneNumber(), Phone.CONTENT_ITEM_TYPE };
				String[] projection = new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.RAW_CONTACT_ID };
				Cursor cur1 = this.mainContentResolver.query(ContactsContract.Data.CONTENT_URI, projection, strPhoneSelection, phoneSelectionArgs, null);
				// A number counts once if at least one phone row holds it, however many rows do.
				if(cur1.moveToNext()) {
					nPhoneNumExistCount++;
				}
				
				if(!cur1.isClosed()) {
					cur1.close();
				}
			}
		}

		// Empty numbers are not queried but still count in phones.size(). For example, with phones
		// "123" and "" the count is at most 1 of 2, so the contact is treated as new.
		if(nPhoneNumExistCount == phones.size()) {
			if(phones.size() > 0) {
				Log.v(tag, "phone exist: " + phones.get(0).getPhoneNumber());
				SDMPhone phone = phones.get(0);
				String[] phoneSelectionArgs = new String[] {phone.getPhoneNumber(), Phone.CONTENT_ITEM_TYPE };
				String[] projection = new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.RAW_CONTACT_ID };
				Cursor cur1 = this.mainContentResolver.query(ContactsContract.Data.CONTENT_URI, projection, strPhoneSelection, phoneSelectionArgs, null);
				// Collects every raw contact that holds the first number. These are the only
				// candidates checked for a matching display name. For example, if ids 12 and 40
				// hold it and raw contact 40's name equals the incoming display name, the contact
				// is treated as present.
				while(cur1.moveToNext()) {
					rawContactIdArrayList.add(cur1.getLong(cur1.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)));
				}
				
				if(!cur1.isClosed()) {
					cur1.close();
				}
			}
			
			if(contact.hasStructuredName()) {
				SDMStructuredName structuredName = contact.getStructuredName();
				// An empty display name never counts as a match, so such a contact is always
				// inserted once the phone check passes.
				if(!structuredName.getNameDisplay().equals("") && displayNameExist(nRawContactID, structuredName.getNameDisplay(), rawContactIdArrayList)) {
					bExist = true;
					Log.v(tag, "contact exist: " + structuredName.getNameDisplay());
				}
			}
		}

		return bExist;
	}

	
}
