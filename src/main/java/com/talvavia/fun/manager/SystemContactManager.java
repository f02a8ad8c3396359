/*
 * Reads the phone's address book, keeps the contacts in an in-memory list and in a local
 * sys_contact table, and looks up names by phone number. One shared instance loads the stored
 * table when it is first created. getSystemContact queries the system contacts again, collects
 * each contact's mobile numbers, drops repeated numbers, adds pinyin and saves the batch
 * asynchronously. needUpdateSystemContact tells callers when to refresh by combining a preference
 * flag set during the last query with an MD5 over all raw-contact versions. The refresh path
 * returns a new list without assigning it to the cached field, so the cache changes only through
 * table reads.
 */
package com.talvavia.fun.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.SystemContact;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.WPModel;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.PinYinUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemContactManager {

    private static final String TAG = "SystemContactManager";
    /**
     * Created on first getInstance call with no locking; the constructor's table read runs on that
     * caller's thread.
     */
    private static SystemContactManager mInstance;
    /**
     * Filled only from the sys_contact table, in the constructor or when empty in
     * getSystemContactSyn, never from a system query result.
     */
    private ArrayList<SystemContact> mSystemContact = new ArrayList<>();
    /**
     * Projection for the Contacts query; parseSystemContact looks up each of these columns by
     * name.
     */
    private static final String[] CONTACTOR_COLUMN = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
    };
    /**
     * Logged-in account captured at the start of each system query; its country code is prefixed
     * to numbers that lack a leading plus.
     */
    private User user;

    private SystemContactManager() {
        mSystemContact = getSystemContactFormLocalDB();
    }

    public static SystemContactManager getInstance() {
        if (mInstance == null) mInstance = new SystemContactManager();
        return mInstance;
    }

    /**
     * Set by the worker thread after its query finishes; volatile so isPreloaded on other threads
     * sees the write. It stays false when the cache was already non-empty, because no worker
     * starts then.
     */
    private volatile boolean preloaded = false;

    public void preloadSystemContactASyn() {
        // A worker starts only when the cache is empty; its result goes to the table, not to
        // mSystemContact.
        if (mSystemContact.size() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getSystemContact();
                    preloaded = true;
                }
            }).start();
        }
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    /**
     * 获取手机联系人
     *
     * @param needUpdate
     * @return
     */
    public ArrayList<SystemContact> getSystemContactSyn(boolean needUpdate) {
        // No system query runs on this path; an empty cache causes a table read, so an empty table
        // is read again on every such call.
        if (needUpdate == false) {
            //若内存中无获取过本地db联系人,获取一次
            if (mSystemContact.size() == 0) {
                mSystemContact = getSystemContactFormLocalDB();
            }
            return mSystemContact;
        }
        // Returns a fresh list from the system query while the cache keeps its previous contents.
        return getSystemContact();
    }

    /**
     * 获取手机联系人缓存
     *
     * @return
     */
    public ArrayList<SystemContact> getSystemContactCache() {
        return mSystemContact;
    }

    /**
     * 获取系统联系人姓名
     *
     * @param phone 手机号码
     * @return
     */
    public String getSystemContactName(String phone) {
        // Linear scan where the first contact whose mobile equals phone wins, and an empty string
        // is returned when none matches. phone must be non-null because equals is called on it,
        // and it must use the stored form with the country code prefix.
        ArrayList<SystemContact> systemContact = getSystemContactCache();
        String name = "";
        int size = systemContact.size();
        for (int i = 0; i < size; i++) {
            SystemContact contact = systemContact.get(i);
            if (phone.equals(contact.getMobile())) {
                name = contact.getName();
                break;
            }
        }
        return name;
    }

    public boolean needUpdateSystemContact() {
        // When the denied flag is set, short-circuiting skips isSystemContactChanged, so the
        // stored version hash is not updated on that call.
        return isPermissionDenied() || isSystemContactChanged();
    }

    /**
     * 从本地数据库过去联系人
     *
     * @return
     */
    private ArrayList<SystemContact> getSystemContactFormLocalDB() {
        ArrayList<SystemContact> array = new ArrayList<>();
        // Every stored row is read and mapped by SystemContact.fromCursor; the cursor is closed
        // after the loop.
        String sql = "select * from sys_contact";
        Cursor cursor = WPStore.getInstance().querySync(sql);
        while (cursor.moveToNext()) {
            SystemContact contact = SystemContact.fromCursor(cursor);
            array.add(contact);
        }
        cursor.close();
        LogUtil.i(TAG, "SystemContactManager getSystemContactFormLocalDB size="
                + array.size());
        return array;
    }

    /**
     * 从手机获取联系人并保存在本地数据库
     *
     * @return
     */
    private ArrayList<SystemContact> getSystemContact() {
        // 取出登录账户
        user = AccountManager.getInstance().getCurrentLoginUser();
        long time = System.currentTimeMillis();
        LogUtil.i(TAG, "SystemContactManager getContactFromSystem start, time=" + time);
        ArrayList<SystemContact> tempContacts = new ArrayList<>();
        try {
            ContentResolver cr = FUNApplication.getInstance().getContentResolver();
            // No selection is passed, so all contacts come back, including those without numbers;
            // parseSystemContact filters on HAS_PHONE_NUMBER.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACTOR_COLUMN,
                    null, null, null);
            // The permission flag is cleared when rows are returned.
            if (cur != null && cur.getCount() > 0) {
                setPermissionDenied(false);
                // 解析手机联系人
                try {
                    tempContacts = parseSystemContact(cur);
                } finally {
                    cur.close();
                }
            } else if (cur == null) {
                //查询结果为null，视为权限被拒绝
                setPermissionDenied(true);
            } else {
                //空游标：列数不超过1时视为权限被拒绝
                int columnCount = cur.getColumnCount();
                LogUtil.i(TAG, "ContactManager getContactFromSystem columnCount=" + columnCount);
                cur.close();
                // An empty cursor with at most one column counts as denied; an empty cursor with
                // more columns is treated as an empty address book and clears the flag.
                if (columnCount <= 1) {
                    setPermissionDenied(true);
                } else {
                    setPermissionDenied(false);
                }
            }
            // Runs on every branch; after a null or empty cursor tempContacts is the empty list,
            // so an empty batch is passed to the store.
            tempContacts = removeDuplicateContact(tempContacts);
            // 汉字转化拼音
            setPinyin(tempContacts);
            // Saved asynchronously with no callback, so the table may not yet hold these rows when
            // this method returns.
            WPStore.getInstance().saveListAsyncByTransaction(systemContact2Model(tempContacts), null);
        } catch (Exception ex) {
            // Exceptions are logged, not rethrown; the returned list is whatever tempContacts held
            // at the failure, for example empty if parsing threw.
            LogUtil.e(TAG, LogUtil.getExceptionString(ex));
        }
        LogUtil.i(TAG, "ContactManager getContactFromSystem end, spend " + (System.currentTimeMillis() - time)
                + "ms contact count=" + tempContacts.size());
        return tempContacts;
    }

    /**
     * 设置权限是否被拒绝
     *
     * @param denied
     */
    private void setPermissionDenied(boolean denied) {
        // Persisted in preferences and read back by isPermissionDenied, which defaults to false
        // when nothing was stored.
        PrefUtil.getInstance().setBoolean("permissionDenied", denied);
    }

    /**
     * 查询权限状态
     *
     * @return
     */
    public boolean isPermissionDenied() {
        return PrefUtil.getInstance().getBoolean("permissionDenied", false);
    }

    /**
     * 通讯录内容是否变化
     *
     * @return
     */
    private boolean isSystemContactChanged() {
        long time = System.currentTimeMillis();
        LogUtil.i(TAG, "isSystemContactChanged start,time=" + time);

        boolean changed = true;
        String newVersion = getContactsVersion();
        String lastVersion = PrefUidUtil.getInstance().getString("contact_version0", "");

        LogUtil.i(TAG, "SystemContactManager isSystemContactChanged newVersion=" + newVersion
                + " lastVersion=" + lastVersion);

        // With no stored version this counts as a change; otherwise the result is whether the new
        // and stored hashes differ.
        if ("".equals(lastVersion)) {
            changed = true;
        } else if (newVersion.equals(lastVersion)) {
            changed = false;
        } else if (!newVersion.equals(lastVersion)) {
            changed = true;
        }
        if (changed) {
            // The new hash is stored only on a change, so a second call returns false until the
            // raw contacts change again; calling this consumes the change.
            PrefUidUtil.getInstance().setString("contact_version0", newVersion);
            LogUtil.i(TAG, "isSystemContactChanged start,time=" + (System.currentTimeMillis() - time));
        }
        return changed;
    }

    /**
     * 合并联系人版本号，以检测联系人列表是否发生变化
     *
     * @return
     */
    private String getContactsVersion() {
        ToastHelper.debugShow("读取了联系人Version");

        StringBuilder sb = new StringBuilder();
        Cursor cursor = null;
        try {
            // Every raw contact is queried and their VERSION values are concatenated in cursor
            // order, so the hash changes when a version changes or rows are added or removed.
            cursor = FUNApplication.getInstance().getContentResolver()
                    .query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String version = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
                    sb.append(version);
                }
            }
        } catch (Exception ex) {
            // After an exception or a null cursor, whatever was appended so far is hashed rather
            // than an error being returned.
            LogUtil.e(TAG, LogUtil.getExceptionString(ex));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return string2Md5(sb.toString());
    }

    /**
     * 字符串转换为md5值
     *
     * @return MD5值
     */
    private String string2Md5(String str) {
        String result = "";
        // getBytes uses the platform default charset.
        byte[] bt = str.getBytes();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(bt);
            byte[] temp = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : temp) {
                // Each byte is masked to 0 to 255 and written in hex without padding, so byte 0x0a
                // appends "a" and 0xff appends "ff". The string can therefore be shorter than 32
                // characters; it is only compared with earlier output of this same method.
                sb.append(Integer.toHexString(b & 0x000000ff));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
        }
        // The result is empty if MD5 is unavailable.
        return result;
    }

    private ArrayList<WPModel> systemContact2Model(ArrayList<SystemContact> contacts) {
        int size = contacts.size();
        ArrayList<WPModel> models = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Copies the SystemContact references into a list of their WPModel base type for the
            // store.
            models.add(contacts.get(i));
        }
        return models;
    }

    /**
     * 将每个contact姓名添加上首字母的拼音与全拼
     *
     * @param contacts
     */
    private void setPinyin(ArrayList<SystemContact> contacts) {
        long time = System.currentTimeMillis();
        LogUtil.i(TAG, "SystemContactManager setPinyin start, time=" + time);
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            SystemContact contact = contacts.get(i);
            String fullName = contact.getName();
            // Contacts are changed in place; these same objects are then saved and returned.
            contact.setPinyin(PinYinUtil.getPinYin(fullName));
        }
        LogUtil.i(TAG, "SystemContactManager setPinyin end, spend " + (System.currentTimeMillis() - time)
                + "ms contact count=" + contacts.size());
    }

    private ArrayList<SystemContact> removeDuplicateContact(ArrayList<SystemContact> contacts) {
        ArrayList<SystemContact> tempContacts = new ArrayList<>();
        HashMap<String, SystemContact> map = new HashMap<>();
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            SystemContact contact = contacts.get(i);
            String phone = contact.getMobile();
            // Keyed on the full number including country code, and the first contact for a number
            // is kept in input order; for example, two contacts both holding +861234 keep only the
            // earlier one.
            if (!map.containsKey(phone)) {
                map.put(phone, contact);
                tempContacts.add(contact);
            }
        }
        return tempContacts;
    }

    /**
     * 解析手机联系人
     *
     * @param cur
     * @return
     */
    private ArrayList<SystemContact> parseSystemContact(Cursor
                                                                cur) {
        LogUtil.d(TAG, "SystemContactManager parseSystemContact start");

        // 定义容器
        ArrayList<SystemContact> tempContacts = new ArrayList<>();
        ContentResolver cr = FUNApplication.getInstance().getContentResolver();


        // 循环取值
        int idIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);
        int nameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int hasPhoneIndex = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

        while (cur.moveToNext()) {
            // 逐个取值
            String id = cur.getString(idIndex);
            String fullName = cur.getString(nameIndex);
            // HAS_PHONE_NUMBER is read as a string and parsed; a contact with 0 skips the
            // per-contact phone query.
            if (Integer.parseInt(cur.getString(hasPhoneIndex)) > 0) {

                // 查找联系人所有手机号码
                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? and "
                                + ContactsContract.CommonDataKinds.Phone.DATA2 + "=?"
                        , new String[]{id, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)}, null);

                try {
                    while (phones != null && phones.moveToNext()) {
                        // DATA1 holds the number; spaces and hyphens are stripped, so "138
                        // 0000-0000" becomes "13800000000".
                        String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1))
                                .replaceAll(" ", "").replaceAll("-", "");
                        // Only non-empty numbers made of digits, commas and plus signs pass;
                        // "(010)1234" is dropped because of the parentheses.
                        if (!number.isEmpty() && isPhoneValid(number)) {
                            //若没有国际码，默认添加当前登录用户的国际码 最终存储于本地的是带国际码的手机号码
                            if (!number.startsWith("+")) {
                                // The user's country code string is prepended directly, with no
                                // separator.
                                number = user.getCountry_code() + number;
                            }
                            // Each qualifying number becomes its own SystemContact, so a contact
                            // with two mobiles yields two entries with the same name.
                            SystemContact contact = new SystemContact();
                            contact.setMobile(number);
                            contact.setName(fullName);
                            tempContacts.add(contact);
                        }
                    }
                } finally {
                    if (phones != null) {
                        phones.close();
                    }
                }
            }
        }
        LogUtil.i(TAG, "ContactManager parseSystemContact end, tempContacts.size=" + tempContacts.size());
        return tempContacts;
    }

    public boolean isPhoneValid(String phone) {
        // The pattern is compiled on each call. Inside the brackets the comma is literal, so the
        // class is digits, comma and plus, and * lets the empty string match, hence the isEmpty
        // check in the caller.
        Pattern pattern = Pattern.compile("[0-9,+]*");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }
}
