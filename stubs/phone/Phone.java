package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.telephony.ISms;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import de.teldenix.epikursms.app.preferences.PreferencesActivity;
import de.teldenix.epikursms.app.services.SendSMSService;

/**
 * Phone stand-in: the parts of a phone that Robolectric does not play. It registers the telephony
 * service that SmsManager needs, creates SendSMSService once and hands it each intent that the app
 * starts it with, and plays the radio: every SMS part that the app sends is answered with
 * RESULT_OK, or with RESULT_ERROR_RADIO_OFF while the radio is off; while radioAnswers is false, the
 * parts wait for answer.
 */
public class Phone {

    /** An SMS that went out: receiver number, its parts and their sent intents. */
    public static class Sms {
        public final String number;
        public final List<String> parts;
        public final List<PendingIntent> sentIntents;

        Sms(String number, List<String> parts, List<PendingIntent> sentIntents) {
            this.number = number;
            this.parts = parts;
            this.sentIntents = sentIntents;
        }
    }

    public final List<Sms> sent = new ArrayList<>();
    public boolean radioOn = true;
    public boolean radioAnswers = true;

    private final Application application = RuntimeEnvironment.getApplication();
    private SendSMSService service;
    private int startId;

    public Phone() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
    }

    /** Runs what waits on the main thread, the service's starts and the radio's answers. */
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(SendSMSService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
            radio();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void radio() throws Exception {
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams text = smsManager.getLastSentTextMessageParams();
        if (text != null) {
            smsManager.clearLastSentTextMessageParams();
            radio(new Sms(text.getDestinationAddress(), List.of(text.getText()), List.of(text.getSentIntent())));
        }
        ShadowSmsManager.TextMultipartParams multipart = smsManager.getLastSentMultipartTextMessageParams();
        if (multipart != null) {
            smsManager.clearLastSentMultipartTextMessageParams();
            radio(new Sms(multipart.getDestinationAddress(), multipart.getParts(), multipart.getSentIntents()));
        }
    }

    private void radio(Sms sms) throws Exception {
        sent.add(sms);
        for (PendingIntent sentIntent : sms.sentIntents) {
            if (radioAnswers) {
                answer(sentIntent, radioOn ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_RADIO_OFF);
            }
        }
    }

    /** The radio's answer for one part. */
    public void answer(PendingIntent sentIntent, int resultCode) throws Exception {
        sentIntent.send(application, resultCode, null);
    }

    /** Steps until the condition holds, for at most the given time; returns whether it held. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Types a text into the field at the position of the settings screen and confirms it, as a user does. */
    public static void type(PreferencesActivity settings, int position, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
