/*
 * Sends a text message through the default SmsManager. The message is split into parts that fit
 * one SMS, and each part carries sent and delivered PendingIntents whose broadcasts
 * SendSMSReceiver logs. One shared instance is kept through getInstance.
 */
package com.galvador.syncdroid.sendSms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.galvador.syncdroid.AppGlobals;

import java.util.List;

public class SmsSender {
	Context context;
	private static SmsSender instance;
	public static String sendAction = "SMS_SEND_ACTIOIN";
	public static String deliveredAction = "SMS_DELIVERED_ACTION";

	public SmsSender(Context context ){
		this.context = context;
	}
	/**
	 * Double-checked lazy creation: the context from the first call is kept, and contexts passed
	 * in later calls are ignored.
	 */
	public static SmsSender getInstance(Context context){
		if(instance==null){
			synchronized(SmsSender.class){
				if(instance==null){
					instance=new SmsSender(context);
				}
			}
		}
		return instance;
	}
	
	public void sendSms(String phone,String msg){
		Intent intent = new Intent(sendAction);
		//延迟意图，用于封装多个意图
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, intent, 0);

		Intent it = new Intent(deliveredAction);
		// Request code 0 and flags 0 make each call resolve to the same PendingIntent per action,
		// and all parts share it.
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, it, 0);
		SmsManager smsManager = SmsManager.getDefault();
		
		try {
			//拆分短信内容（手机短信长度限制） 
			List<String> divideContents = smsManager.divideMessage(msg); 
			for (String text : divideContents) {
				smsManager.sendTextMessage(phone, null, text, sentPI, deliveredPI);
			}

		} catch (Exception e) {
			e.printStackTrace();
			AppGlobals.logException(e, "send sms");
		}
	}
	

}
