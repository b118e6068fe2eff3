/*
 * Runs as a foreground service that sends SMS on request and reports each outcome to a Messenger
 * supplied by the starting intent. onStartCommand reads the extras and hands message, number and
 * notification id to registerAndSendSMS. That method splits the text with SmsManager and attaches
 * one PendingIntent broadcast per part. The receiver registered in onCreate gets these sent
 * reports, counts parts per notification id in hmSMSChecker and keeps the first failure code in
 * hmSMSFailure. When all parts are in, it calls showSMSDeliveryReport, which sends id, receiver,
 * delivered part count (0 on failure) and error text to the last Messenger given.
 */
package de.teldenix.epikursms.app.services;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.util.Log;

import de.teldenix.epikursms.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SendSMSService extends Service {

    private final static String TAG = "SendSMSService";
    /**
     * Action of every sent-report intent built here; the receiver's filter matches it.
     */
    private static final String SENT_SMS = "SMS_SENT";
    // held by this app alone (signature), so other apps cannot broadcast to smsBroadcastReceiver
    private static final String SENT_SMS_PERMISSION = "de.teldenix.epikursms.app.permission.SMS_SENT";

    private BroadcastReceiver smsBroadcastReceiver;
    /**
     * Number of sent reports received so far per notification id; registerAndSendSMS sets it to 0
     * before a multipart send.
     */
    private HashMap<UUID, Integer> hmSMSChecker;
    // first failed result code of a multiple part sms, until all its parts are reported
    private HashMap<UUID, Integer> hmSMSFailure;
    /**
     * Messenger from the most recent start intent; each report goes to it, so a later start
     * redirects all pending reports.
     */
    private Messenger messenger;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        Log.i(TAG, "onCreate");
        super.onCreate();
        // A foreground service needs a notification; id 1 is used.
        startForeground(1, new Notification());

        hmSMSChecker = new HashMap<>();
        hmSMSFailure = new HashMap<>();

        smsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                int partNumber;
                int countNumber;
                String receiver;
                UUID notificationId;
                boolean sendingSmsCompleted;
                Integer currentPartNumberOfReceivedSMSFromHashMap;
                // Result set by the SMS sender for this single part.
                int resultCode = getResultCode();

                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // A report without an id gets a random UUID, so it is counted under a fresh
                    // key of its own.
                    notificationId = UUID.fromString(bundle.getString("SMS_NotificationId", UUID.randomUUID().toString()));
                    receiver = bundle.getString("SMS_Receiver");
                    Log.i(TAG, "Properties of the  intent ( receiver: " + receiver + " notificationId " + notificationId + ")");
                    partNumber = bundle.getInt("SMS_PartNumber", -1);
                    countNumber = bundle.getInt("SMS_CountNumber", -1);

                    // check if multiple part sms is being send
                    if (partNumber != -1 && countNumber != -1) {
                        // normaly receivedSMS == partNumber but sometimes this
                        // is not the case. Reasons unknown?
                        currentPartNumberOfReceivedSMSFromHashMap = hmSMSChecker.get(notificationId);
                        if (currentPartNumberOfReceivedSMSFromHashMap == null) {
                            currentPartNumberOfReceivedSMSFromHashMap = 0;
                        }
                        currentPartNumberOfReceivedSMSFromHashMap++;
                        hmSMSChecker.put(notificationId, currentPartNumberOfReceivedSMSFromHashMap);
                        if (resultCode != Activity.RESULT_OK) {
                            // putIfAbsent keeps the first failure, so later failing parts do not
                            // overwrite its code.
                            hmSMSFailure.putIfAbsent(notificationId, resultCode);
                        }
                        if (currentPartNumberOfReceivedSMSFromHashMap != countNumber) {
                            sendingSmsCompleted = false;
                        } else {
                            sendingSmsCompleted = true;
                            // a failed part fails the whole sms
                            resultCode = hmSMSFailure.containsKey(notificationId) ? hmSMSFailure.remove(notificationId) : resultCode;
                        }
                    } else {
                        currentPartNumberOfReceivedSMSFromHashMap = 1;
                        sendingSmsCompleted = true;
                    }
                } else {
                    Log.i(TAG, "extras for the intents are null");
                    receiver = "";
                    // With no extras there is no id or receiver, so the report is treated as a
                    // finished single-part SMS.
                    notificationId = null;
                    currentPartNumberOfReceivedSMSFromHashMap = 1;
                    sendingSmsCompleted = true;
                }

                // if multiple part message was send, sendingSmsCompleted means
                // all parts are send
                if (sendingSmsCompleted) {
                    // in case of success
                    if (resultCode == Activity.RESULT_OK) {
                        Log.i(TAG, "SMS Sent result: " + convertSMSResult(resultCode));
                        // Success reports how many parts were counted, which is 1 for a
                        // single-part SMS.
                        showSMSDeliveryReport(notificationId, receiver, currentPartNumberOfReceivedSMSFromHashMap, "");
                    } else { // in case of an failure
                        Log.i(TAG,
                                "Failure on sending SMS to " + receiver + " Sent result: "
                                        + convertSMSResult(resultCode));
                        // Failure reports 0 delivered parts together with the readable result
                        // text.
                        showSMSDeliveryReport(notificationId, receiver, 0, convertSMSResult(resultCode));
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(SENT_SMS);
        // Besides SENT_SMS, the filter also accepts the standard SEND and SEND_MULTIPLE actions.
        intentFilter.addAction("android.intent.action.SEND");
        intentFilter.addAction("android.intent.action.SEND_MULTIPLE");
        registerReceiver(smsBroadcastReceiver, intentFilter, SENT_SMS_PERMISSION, null);

        Log.i(TAG, "Send SMS Service has been created");

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        Log.i(TAG, "onStartCommand " + startID);
        // When the system restarts the sticky service with a null intent, data stays empty,
        // getBoolean returns false and nothing is sent.
        Bundle data = new Bundle();
        if (intent != null) {
            messenger = intent.getParcelableExtra(getString(R.string.messenger));
            data = intent.getExtras();
        }

        boolean sendSMS = data.getBoolean(getString(R.string.send_sms));
        Log.i(TAG, "sendSMS: " + sendSMS);

        if (sendSMS) {
            String message = data.getString(getString(R.string.message));
            Log.i(TAG, "message: '" + message + "'");
            String receiverNumber = data.getString(getString(R.string.receiver_number));
            // The id must be a UUID string; UUID.fromString throws on malformed text.
            UUID notificationId = UUID.fromString(data.getString("notificationId"));

            if (receiverNumber != null) {
                registerAndSendSMS(message, receiverNumber, notificationId);
            }
        }


        // START_STICKY asks the system to restart the service after it is killed, passing a null
        // intent.
        return Service.START_STICKY;
    }

    /**
     * Synchronized on the service together with showSMSDeliveryReport, so sends and reports do not
     * interleave.
     */
    synchronized private void registerAndSendSMS(String newMessage, String receiverPhone, UUID notificationId) {
        // android requires to send messages with divided parts
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts;
        try {
            parts = smsManager.divideMessage(newMessage);
        } catch (Exception e) {
            // A failed split counts as zero parts and ends in the empty-message report below.
            parts = new ArrayList<>();
        }

        if (parts.size() == 0) {
            // Reports failure at once with delivered 0, and no SMS is sent.
            showSMSDeliveryReport(notificationId, receiverPhone, 0, "Versand einer leeren SMS nicht m\u00f6glich!");
        } else if (parts.size() == 1) {
            // one simple message could be send
            PendingIntent sentPI = registerSMSSentReportListener(receiverPhone, notificationId);
            Log.i(TAG, " sent sms to " + receiverPhone);
            smsManager.sendTextMessage(receiverPhone, null, newMessage, sentPI, null);
        } else {
            // messageLength>1: multiple part SMS is being send
            ArrayList<PendingIntent> sentPIList = new ArrayList<>();

            // in case of multiple part SMS the common part number in received
            // sms
            // is not in order.
            // Send SMSs in order and initialize the receivedSMS number
            hmSMSChecker.put(notificationId, 0);
            // make sure that counter and parts in the loop are the same
            for (int i = 1; i <= parts.size(); ++i) {
                // Parts are numbered 1 to n, and each intent also carries the total n that the
                // receiver compares against.
                PendingIntent sentPI = registerMultiPartSMSSentReportListener(receiverPhone, notificationId, i, parts.size());

                sentPIList.add(sentPI);
            }
            smsManager.sendMultipartTextMessage(receiverPhone, null, parts, sentPIList, null);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Send SMS Service has been destroyed");
        super.onDestroy();

        // Unregisters the receiver registered in onCreate so it does not outlive the service.
        if (smsBroadcastReceiver != null) {
            unregisterReceiver(smsBroadcastReceiver);
        }
    }


    /**
     * Maps a sent result code to text for logs and the error report; any code not listed becomes
     * "Unknown Error'".
     */
    private static String convertSMSResult(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                return "RESULT OK";
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return "Generic Failure";
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return "Radio Off";
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return "Null Pdu";
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return "No Service";
            default:
                return "Unknown Error'";
        }
    }

    // TODO: Do this a singleton in a Helper class?
    private PendingIntent registerSMSSentReportListener(String receiverPhone, UUID notificationId) {

        Intent sentIntent = new Intent(SENT_SMS);
        sentIntent.putExtra("SMS_Receiver", receiverPhone);
        sentIntent.putExtra("SMS_NotificationId", notificationId.toString());

        // Request code is the id's hash; FLAG_ONE_SHOT lets the PendingIntent fire only once.
        PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), notificationId.hashCode(), sentIntent,
                PendingIntent.FLAG_ONE_SHOT);
        Log.i(TAG, "sent report registered for : '" + receiverPhone + "'");
        return sentPI;
    }

    /**
     * Builds the sent intent for one part; example: id hash h with 3 parts gives request codes
     * h+1, h+2 and h+3.
     */
    private PendingIntent registerMultiPartSMSSentReportListener(String receiverPhone, UUID notificationId,
                                                                 int partNumber, int countNumber) {

        Intent sentIntent = new Intent(SENT_SMS);
        sentIntent.putExtra("SMS_Receiver", receiverPhone);
        sentIntent.putExtra("SMS_PartNumber", partNumber);
        sentIntent.putExtra("SMS_CountNumber", countNumber);
        sentIntent.putExtra("SMS_NotificationId", notificationId.toString());

        // the request code tells the parts of different sms apart; else a pending part's intent is reused
        PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), notificationId.hashCode() + partNumber, sentIntent,
                PendingIntent.FLAG_ONE_SHOT);
        Log.i(TAG, "multiple part sent report registered for : '" + receiverPhone + "'");
        return sentPI;
    }

    private synchronized void showSMSDeliveryReport(UUID notificationId, String receiverPhone,
                                                    int currentSendingPartNumber, String errorMessage) {

        Bundle b = new Bundle();
        b.putString("notificationId", notificationId.toString());
        b.putString(getString(R.string.receiver), receiverPhone);
        // Delivered count: the parts reported, or 0 on failure.
        b.putInt(getString(R.string.delivered), currentSendingPartNumber);
        b.putString(getString(R.string.errorMessage), errorMessage);

        Log.i(TAG, "showSMSDeliveryReport receiver= '" + receiverPhone + "' delivered='" + currentSendingPartNumber + "'");
        // Logs the error text only when the delivered count is below 1.
        Log.i(TAG, (currentSendingPartNumber < 1 ? " errorMessage='" + errorMessage + "'" : ""));

        Message message = new Message();
        message.setData(b);

        try {
            if (messenger != null) {
                // Without a messenger the report is dropped.
                messenger.send(message);
            }
        } catch (RemoteException e) {
            // RemoteException means the receiving side is gone; the report is lost and only a
            // stack trace is printed.
            e.printStackTrace();
        }
    }

}
