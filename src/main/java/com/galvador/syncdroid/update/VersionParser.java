/*
 * Reads an update descriptor from a UTF-8 XML stream with a pull parser. It collects the text of
 * the version, url and description elements into one VersionInfo.
 */
package com.galvador.syncdroid.update;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public  class VersionParser {

	/**
	 * 获取XML文件流，取出版本信息
	 * @param is
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
    public static VersionInfo parse(InputStream is) throws IOException, XmlPullParserException {
    	XmlPullParser xpp = Xml.newPullParser();
    	xpp.setInput(is, "utf-8");
    	int eventCode = xpp.getEventType();
    	VersionInfo updateInfo = new VersionInfo();
        // Each start tag is checked regardless of nesting. A repeated tag overwrites the earlier
        // value, and absent tags leave the VersionInfo defaults.
        while (eventCode != XmlPullParser.END_DOCUMENT) {
        	if( eventCode == XmlPullParser.START_TAG) { 
        		if ("version".equals( xpp.getName() )) {
                    String version = xpp.nextText();
                    // Non-numeric text such as "1.2" throws NumberFormatException to the caller.
                    updateInfo.setVersion( Integer.valueOf(version) );
                } else if ("url".equals( xpp.getName() )) {
                	String url = xpp.nextText();
                    updateInfo.setUrl( url );
                } else if ("description".equals( xpp.getName()) ) { 
                	String description = xpp.nextText();
                    updateInfo.setDescription( description );
                }
        	}
        	eventCode = xpp.next();
        }
        return updateInfo;
    }
}
