/*
 * BroadcastReceiver that joins the PDUs of one incoming SMS broadcast into a single text and
 * passes it to the registered MessageListener.
 */
package com.pelberex.onekiss.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * 短信广播监听：把收到的短信内容交给监听者
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

	private MessageListener mMessageListener;

	public interface MessageListener {
		void onReceived(String message);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Nothing is parsed until a listener is set, so broadcasts before
		// setOnReceivedMessageListener are dropped.
		if (bundle == null || mMessageListener == null) {
			return;
		}
		// "pdus" is the extra that carries the raw message parts.
		Object[] pdus = (Object[]) bundle.get("pdus");
		if (pdus == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		// A long message arrives as several PDUs; their bodies are joined in order into one text.
		for (Object pdu : pdus) {
			body.append(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
		}
		mMessageListener.onReceived(body.toString());
	}

	public void setOnReceivedMessageListener(MessageListener messageListener) {
		this.mMessageListener = messageListener;
	}
}
