package org.torteren.enablevaani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS that the SMS Retriever API hands to this app and passes the 5-digit code in it
 * to the OTP screen as the app's own "SMS_Retriever" broadcast, with the code in "otp_rcv".
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final Pattern OTP = Pattern.compile("\\b\\d{5}\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            // A timeout: no SMS came within the retriever's five minutes.
            Log.d("SMS_Retriever", "No SMS retrieved: " + status);
            return;
        }
        Matcher otp = OTP.matcher(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
        if (otp.find()) {
            context.sendBroadcast(new Intent("SMS_Retriever").putExtra("otp_rcv", otp.group())
                    .setPackage(context.getPackageName()));
        }
    }
}
