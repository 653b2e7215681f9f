package unnamed;

import com.samsung.util.SM;
import com.samsung.util.SMS;

/**
 * Sends SMS messages to the specified phone number through the Samsung SMS API.
 */
public class SmsNotifier {

    /**
     * Send SMS.
     *
     * @param lock
     * @param phone
     * @param alias
     * @param message
     */
    public static void sendSms(Object lock, String phone, String alias, String message) {
        try {
            // Sends sharing one lock never overlap.
            synchronized (lock) {
                System.out.println(phone);
                // A non-empty alias is prefixed, so alias "a" and message "hi" become "a: hi".
                SM sm = new SM(phone, "Talkpoint", (alias != null && !alias.equals("") ? alias + ": " : "") + message);
                // On unsupported devices nothing is sent and no error is raised.
                if (SMS.isSupported()) {
                    SMS.send(sm);
                }
            }
        } catch (SecurityException ex) {
            /*
             * Not auth, ignore for now.
             */
        } catch (IllegalArgumentException ex) {
            /*
             * Can't send this, ignore.
             */
        }
    }

}
