/*
 * Listens to the SMS content provider and, on each change, looks at the messages from one fixed
 * address dated within the last 10 seconds. A newly received message has its first run of digits
 * passed to onReceiveVCode. A sent message is compared with the text set through setVCodeContent
 * and reported to onUpVCodeMsgSend. The constructor registers the observer on a main-looper
 * handler, and the owner must call unregisterSmsObserver to stop it. checkSmsPermission is
 * separate and only tests whether any message can be read.
 */
package com.talvavia.fun.module.login;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talvavia.fun.utils.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsObserverUtil {

    private static final String TAG = "SmsObserverUtil";
    /**
     * The root SMS URI covers every box, so received and sent messages both match the query.
     */
    private static final Uri SMS_INBOX = Uri.parse("content://sms/");
    /**
     * Ten seconds in milliseconds, used as the age limit for the messages checked.
     */
    private static final long TIME_INTERVAL = 10 * 1000;
    /**
     * The SMS type column uses 1 for received messages and 2 for sent ones.
     */
    private static final int TYPE_REC = 1;
    private static final int TYPE_SEND = 2;

    private Context mContext;

    private SmsObserver smsObserver;
    /**
     * Used both to dispatch observer changes and to post the listener callbacks, so both run on
     * the main thread.
     */
    private Handler smsHandler = new Handler(Looper.getMainLooper());
    private MSGReceiverListener mMSGReceiverListener;

    // 上传验证码短信的内容
    private String vcodeMsgContent = "";

    public interface MSGReceiverListener {
        void onReceiveVCode(String msg);

        void onUpVCodeMsgSend(boolean success);
    }

    public SmsObserverUtil(Context context, MSGReceiverListener msgReceiverListener) {
        mContext = context;
        mMSGReceiverListener = msgReceiverListener;

        smsObserver = new SmsObserver(context, smsHandler);
        // notifyForDescendants is true, so changes under sub-paths such as individual messages
        // also trigger onChange.
        mContext.getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
        LogUtil.d(TAG, "----->SmsObserverUtil init end");
    }

    public void unregisterSmsObserver() {
        try {
            // Errors on unregistering, such as a repeated call, are swallowed.
            mContext.getContentResolver().unregisterContentObserver(smsObserver);
        } catch (Exception e) {

        }
    }

    public void setVCodeContent(String vcodeMsgContent) {
        // Must be set before the user's message is sent, because the comparison is an exact equals
        // on the body.
        this.vcodeMsgContent = vcodeMsgContent;
    }

    class SmsObserver extends ContentObserver {

        public SmsObserver(Context context, Handler handler) {
            super(handler);
        }

        /**
         * Each change, including one caused by this app, runs a new query on the handler's thread.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            LogUtil.d(TAG, "---->SmsObserver onChange selfChange=" + selfChange);
            SmsObserverUtil.this.checkSms(mContext);
        }
    }

    /**
     * 从数据库中获取最近收到的验证码服务号的短信,截取验证码后回调给界面
     */
    private void checkSms(Context context) {
        LogUtil.d(TAG, "---->getSmsFromPhone start");
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{"body", "address", "date", "type"};
        // With now at 1,000,000 ms, only rows dated after 990,000 match. Rows are sorted newest
        // first.
        String where = " address = '1069000000' AND date >  " + (System.currentTimeMillis() - TIME_INTERVAL);
        Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
        if (cur != null) {
            LogUtil.d(TAG, "---->getSmsFromPhone count=" + cur.getCount());
            // Every matching branch ends with break, so at most the newest relevant row produces a
            // callback.
            while (cur.moveToNext()) {
                String address = cur.getString(cur.getColumnIndex("address"));
                long date = cur.getLong(cur.getColumnIndex("date"));
                String body = cur.getString(cur.getColumnIndex("body"));
                int type = cur.getInt(cur.getColumnIndex("type"));
                LogUtil.d(TAG, "---->getSmsFromPhone number=" + address + " date=" + date + " type=" + type);

                if ("1069000000".equals(address) && type == TYPE_REC) {
                    // Takes the first run of digits: a body of "code 4821, valid 5 min" yields
                    // "4821".
                    Pattern pattern = Pattern.compile("[0-9]+");
                    Matcher matcher = pattern.matcher(body);
                    if (matcher.find()) {
                        final String res = matcher.group();
                        LogUtil.d(TAG, "---->getSmsFromPhone matcher found");
                        smsHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mMSGReceiverListener != null) {
                                    mMSGReceiverListener.onReceiveVCode(res);
                                }
                            }
                        });
                    } else {
                        LogUtil.d(TAG, "---->getSmsFromPhone matcher not find");
                    }
                    break;
                } else if ("1069000000".equals(address)) {
                    if (type != TYPE_SEND) {
                        // Pending or failed; only a sent message is reported.
                        break;
                    }
                    // A sent message whose text differs from the expected content is still
                    // reported, but with false.
                    final boolean msgBodyValid = body.equals(vcodeMsgContent);
                    smsHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mMSGReceiverListener != null) {
                                mMSGReceiverListener.onUpVCodeMsgSend(msgBodyValid);
                            }
                        }
                    });
                    break;
                }


            }

            try {
                // Failures while closing the cursor are ignored.
                cur.close();
            } catch (Exception e) {
            }
            LogUtil.d(TAG, "---->getSmsFromPhone end");
        } else {
            LogUtil.d(TAG, "---->getSmsFromPhone cur=null");
        }
    }

    /**
     * 检测短信读取权限,读不到短信时返回true
     */
    public boolean checkSmsPermission(Context context) {
        LogUtil.d(TAG, "---->checkSmsPermission start");
        boolean denied = false;
        ContentResolver cr = context.getContentResolver();
        // Asks for only the newest row; the sort argument carries the limit clause.
        Cursor cur = cr.query(SMS_INBOX, null, null, null, "date desc limit 0, 1");

        // A null cursor or an empty result both count as denied, so an empty inbox also returns
        // true.
        if (cur != null && cur.getCount() != 0) {
            denied = false;
        } else {
            denied = true;
        }

        try {
            // Close failures are absorbed here, including the exception raised when the cursor is
            // null.
            cur.close();
        } catch (Exception e) {
        }

        return denied;
    }

}
