/*
 * Receives the broadcasts that SmsSender attaches to each sent SMS part and logs the result. One
 * action reports whether the part was sent, and the other whether it was delivered. Only RESULT_OK
 * and generic failure are logged; any other result code falls through silently.
 */
package com.galvador.syncdroid.sendSms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.galvador.syncdroid.AppGlobals;

public class SendSMSReceiver extends BroadcastReceiver {

	/**
	 * Runs once per broadcast, so a message split into several parts is logged once for each part.
	 * The two action checks are independent, so one registration for both actions covers both
	 * reports.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		//判断是否是我们自己的 Action
		if (intent.getAction().equals(SmsSender.sendAction)) {

			try {
				switch (getResultCode()) {
				//这是系统定义的常量，大部分情况下都是 RESULT_OK，代表短信已发送成功。
				case Activity.RESULT_OK:

					System.out.println("短信发送成功");
					AppGlobals.writeLog("sms send ok");
					break;
				//这是系统定义的常量，代表短信无法发送成功。
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:

					System.out.println("短信发送失败");
					AppGlobals.writeLog("sms send failed");
					break;
					
				default:
					break;
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		
		//判断是否是我们自己的 Action
		if (intent.getAction().equals(SmsSender.deliveredAction)) {
			switch (getResultCode()) {
			
			//这是系统定义的常量，大部分情况下都是 RESULT_OK，代表短信已发送到。
			case Activity.RESULT_OK:
				
				System.out.println("短信已送达");
				AppGlobals.writeLog("sms sent ok");
				break;
				
			//这是系统定义的常量，代表短信未到达。
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				
				System.out.println("短信未送达");
				AppGlobals.writeLog("sms not sent");
				break;

			default:
				break;
			}
		}

	}
}
