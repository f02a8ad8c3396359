/*
 * Runs the phone-verification step of the login flipper, shown after a third-party login. initView
 * binds the layout's widgets to fields inherited from BaseLoginView, and initOther pre-fills the
 * phone number from the SIM. initOther also starts two asynchronous loads, one for matched
 * contacts and one for recommended users, which fill the two list fields. sendRequest submits the
 * number and code; on success doSuccess stores the number on the current user. doSuccess then
 * picks the next step from whatever the lists hold at that moment, so a load that has not returned
 * yet counts as empty.
 */
package com.talvavia.fun.module.login;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.ContactManager;
import com.talvavia.fun.model.entity.PhoneContact;
import com.talvavia.fun.model.entity.RecommendUser;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.view.ErrorTipsEditText;
import com.talvavia.fun.module.view.LoadingBt;
import com.talvavia.fun.module.view.TimerText;
import com.talvavia.fun.module.view.TitleWhiteBackView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.SoftInputController;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 功能:验证手机号
 */
public class ThirdLoginVerifyMobileView extends BaseLoginView {
    /**
     * Holds only contacts whose uid differs from PhoneContact.DEFAULT_UID. doSuccess reads it to
     * choose the next page.
     */
    private ArrayList<PhoneContact> contacts = new ArrayList<>();
    /**
     * The recommend callback replaces this list with the returned list, without copying it. If the
     * request fails or has not returned yet, the list stays empty.
     */
    private ArrayList<RecommendUser> recommendUsers = new ArrayList<>();

    public ThirdLoginVerifyMobileView(Context context) {
        super(context);
    }

    public ThirdLoginVerifyMobileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initView() {
        // Inflating with this as the root attaches the layout to this view, so the findViewById
        // calls below search its children.
        LayoutInflater.from(mContext).inflate(R.layout.vertify_mobile_view,this);
        vCodeTimerBt = (TimerText) findViewById(R.id.verify_mobile_auth_code_bt);
        phoneEdit = (ErrorTipsEditText) findViewById(R.id.verify_mobile_phone_edit);
        vCodeEdit = (ErrorTipsEditText) findViewById(R.id.verify_mobile_auth_code_edit);
        confirmLoginBt = (LoadingBt) findViewById(R.id.verify_mobile_loading_bt);
        checkUpVcodeTx = (TextView) findViewById(R.id.verify_mobile_not_get_vcode_tx);
    }

    @Override
    public void initOther() {
        initPhoneEdit();
        // The callback takes no data, so the refreshed list is read back through getContacts. The
        // field is cleared first so that repeated calls do not add duplicates. A failure is
        // ignored and leaves contacts unchanged.
        ContactManager.getInstance().updateContact(new CommonCallback() {
            @Override
            public void onSuccess() {
                ArrayList<PhoneContact> arrayList = ContactManager.getInstance().getContacts();
                int length_all = arrayList.size();
                contacts.clear();
                for (int i = 0; i < length_all; i ++){
                    PhoneContact contact = arrayList.get(i);
                    // Only matched contacts are kept for the recommend page.
                    if (contact.getUid() != PhoneContact.DEFAULT_UID){
                        contacts.add(contact);
                    }
                }
            }

            @Override
            public void onFail(String msg) {

            }
        });
        UserHttpUtil.getRecommendUser(new UserHttpUtil.RecommendCallback() {
            @Override
            public void onSuccess(ArrayList<RecommendUser> recommends) {
                LogUtil.d("", "getRecommendUser onSuccess, size="+recommends.size());
                recommendUsers = recommends;
            }

            @Override
            public void onFail() {
                LogUtil.d("", "getRecommendUser onFail");
            }
        });
    }

    @Override
    public void initPhoneEdit() {
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(mContext.TELEPHONY_SERVICE);
        // getLine1Number can return null or blank when the SIM stores no number; in that case the
        // user has to type it.
        phoneNumber = tm.getLine1Number();
        if (null != phoneNumber && phoneNumber.trim().length() > 0){
            phoneNumber = phoneNumber.trim();
            // Strips the country prefix, so both "+8612345" and "8612345" become "12345".
            if(phoneNumber.startsWith("+86")){
                phoneNumber = phoneNumber.substring(3);		//去掉+86
            }else if(phoneNumber.startsWith("86")){
                phoneNumber = phoneNumber.substring(2);		//去掉86
            }
            phoneEdit.setText(phoneNumber + "");
            // A pre-filled number counts as valid, so the code button is enabled and focus goes to
            // the code field. Without a number, focus goes to the phone field instead.
            vCodeTimerBt.setStatusAvailable(true);
            phoneAvailable = true;
            vCodeEdit.showSoftInput();
        }else{
            phoneEdit.showSoftInput();
        }
    }

    @Override
    public void initTitle() {
        TitleWhiteBackView titleView = (TitleWhiteBackView) findViewById(R.id.verify_mobile_title);
        titleView.setTitleTx("验证手机号");
        titleView.setBackClickEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before going back, so it does not stay open over the previous
                // flipper page.
                SoftInputController.hideSoftInput(mContext, phoneEdit);
                LoginFlipperHelper.getInstance().showPrevious(mContext);
            }
        });
    }

    @Override
    public void setConfirmLoginBtTitle() {
        confirmLoginBt.setBtText("完成");
    }

    @Override
    public void sendRequest() {
        // Captures the number at request time, so doSuccess stores the number that was actually
        // submitted even if phoneNumber changes before the reply.
        final String mobile = phoneNumber;
        UserHttpUtil.attachMobile(phoneNumber, vcode, new UserHttpUtil.LoginCallback() {
            @Override
            public void onSuccess(User user) {
                doSuccess(mobile);
            }

            @Override
            public void onFail(int code, String msg, String field) {
                // The server's field name and message go to the base-class handler, which gets to
                // show the error.
                onSendRequestFailed(field, msg);
            }
        });
    }

    @Override
    public void getVCode() {
        HashMap<String, String> map = new HashMap<>();
        map.put("mobile", phoneNumber);
        // The server sends the code by SMS-style delivery to phoneNumber. Success only shows a
        // toast, and failures go to onGetVCodeFail.
        UserHttpUtil.getVCode("http://api.example/register_api/request_bind_mobile_vcode", phoneNumber, new CommonCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(mContext, "验证码发送成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(String msg) {
                onGetVCodeFail(msg);
            }
        });
    }

    @Override
    public String getUpVCodeString() {
        return "，把此验证码发送给我们，就可以直接绑定手机号啦！【Fun团队】";
    }

    private void doSuccess(String mobile){
        checkConfirmBtAvailable();
        User user = AccountManager.getInstance().getCurrentLoginUser();
        // The mobile is set on the current user and then saved back through setCurrentLoginUser.
        user.setMobile(mobile);
        AccountManager.getInstance().setCurrentLoginUser(user);
        // With both lists empty, the user goes to the welcome path. After 100 ms on this view's
        // message queue, the "new_user" preference is set and "center_view_login" is broadcast.
        // Otherwise the recommend page is shown.
        if (contacts.size() == 0 && recommendUsers.size() == 0) {
            //欢迎新人
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    PrefUtil.getInstance().setBoolean("new_user",true);
                    BroadcastHelper.sendBroadCast("center_view_login");
                }
            }, 100);
            return;
        }
        else {
            LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_recommend,mContext);
            RecommendView view = (RecommendView) LoginFlipperHelper.getInstance().getView(LoginFlipperHelper.view_recommend);
            // getView can return null, and then the recommend page is shown without the lists.
            if (view != null) {
                view.update(contacts, recommendUsers);
            }
        }
    }
}
