/*
 * Part of the replacement for the app's backend, written from what the app sends and reads: a plain
 * stand-in for the SMS network. Codes the server sends (request_*_vcode) land in the phone's inbox
 * here, from SENDER, the service number the app's SmsObserverUtil watches. An SMS a phone sends up
 * (BaseLoginView's "no code received" path: "验证码:NNNN…" to the up number) reaches the server
 * through sendUp. The server accepts only codes that travelled one of these two ways.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsCarrier {

    /** The service number codes come from (FunConfig.VCODE_UP_NUMBER, SmsObserverUtil). */
    public static final String SENDER = "1069000000";
    /** Numbers the server reads SMS up from: the one BaseLoginView texts, and FunConfig's. */
    public static final List<String> UP_NUMBERS = Arrays.asList("1069099915", SENDER);

    private static final Map<String, List<String>> inboxes = new HashMap<String, List<String>>();

    /** Every SMS delivered to this phone, oldest first. */
    public static List<String> inbox(String mobile) {
        synchronized (FunServer.LOCK) {
            List<String> box = inboxes.get(mobile);
            return box == null ? new ArrayList<String>() : new ArrayList<String>(box);
        }
    }

    /** The newest SMS delivered to this phone, or null. */
    public static String lastMessageTo(String mobile) {
        List<String> box = inbox(mobile);
        return box.isEmpty() ? null : box.get(box.size() - 1);
    }

    /**
     * A phone sends an SMS. Returns true when the server took a code from it: the number must be
     * one of UP_NUMBERS and the body must hold "验证码" followed by at least four digits.
     */
    public static boolean sendUp(String fromMobile, String toNumber, String body) {
        if (fromMobile == null || body == null || !UP_NUMBERS.contains(toNumber)) {
            return false;
        }
        Matcher m = Pattern.compile("验证码\\D{0,3}(\\d{4,8})").matcher(body);
        if (!m.find()) {
            return false;
        }
        synchronized (FunServer.LOCK) {
            Accounts.codeCarried(fromMobile.trim(), m.group(1));
        }
        return true;
    }

    /** The server sends an SMS to a phone (called under FunServer.LOCK). */
    static void deliver(String mobile, String body) {
        List<String> box = inboxes.get(mobile);
        if (box == null) {
            box = new ArrayList<String>();
            inboxes.put(mobile, box);
        }
        box.add(body);
    }

    static void reset() {
        inboxes.clear();
    }
}
