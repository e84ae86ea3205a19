package com.quaravex.android.app.music.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.utils.log.Logger;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans incoming SMS parts from the expected sender and broadcasts the first code found inside
 * this app.
 */
public class SmsReceiver extends BroadcastReceiver
{
    public static final String INTENT_SMS_CODE_RECEIVED_NAME = "smsCodeReceived";
    public static final String INTENT_SMS_CODE_RECEIVED_PARAM_SMS_CODE = "smsCode";

    private static String expectedSender = null;
    /**
     * Must match the whole body. The digit group may be empty, e.g. "Your code: 1234." gives
     * "1234" but "code abc" gives "".
     */
    private static final Pattern codePattern = Pattern.compile(".*[cC]ode[:]?[^\\d]?[\"]?([0-9]*)[\"]?.*");


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();

        // The lowercased sender is checked for this value as given, so only a lowercase resource
        // can match.
        expectedSender = context.getResources().getString(R.string.receivers_smsReceiver_expectedSender);

        if (bundle != null)
        {
            try
            {
                Logger.debug(R.string.smsReceiver_receivedSmsProcessing);
                Object[] pdus = (Object[]) bundle.get("pdus");

                for (Object pdu : pdus)
                {
                    SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
                    String sender = msg.getDisplayOriginatingAddress();
                    if (sender != null && sender.
                            toLowerCase(Locale.ROOT).contains(expectedSender))
                    {
                        String body = msg.getDisplayMessageBody();
                        if (body != null)
                        {
                            String code = extractCode(body);

                            if (code != null)
                            {
                                Logger.info(R.string.smsReceiver_smsCodeIs, code) ;
                                broadcastCode(context, code);
                                // Stops at the first part that yields a code. Later parts are not
                                // examined.
                                return;
                            }
                        
                            else {
                                Logger.info(R.string.smsReceiver_smsCodeNotFoundInMessage, body);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Logger.error(R.string.smsReceiver_failedToProcessReceivedSms,e);
            }
        }
    }

    private String extractCode(String message)
    {
        // Line breaks are removed because '.' does not match line terminators, so matches() would
        // fail on multi-line bodies.
        message = message.replaceAll("\\r\\n|\\r|\\n", "");

        Matcher matcher = codePattern.matcher(message);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    private void broadcastCode(Context context, String code)
    {
        Intent intent = new Intent(INTENT_SMS_CODE_RECEIVED_NAME);
        intent.putExtra(INTENT_SMS_CODE_RECEIVED_PARAM_SMS_CODE, code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (MmmsApplication.getInstance().isSmsSwallowEnabled())
        {
            // Stops delivery to lower-priority receivers of this ordered broadcast, after the
            // local broadcast has already gone out.
            abortBroadcast();
            Logger.info(R.string.smsReceiver_smsSwallowed, code);
        }
    }
}
