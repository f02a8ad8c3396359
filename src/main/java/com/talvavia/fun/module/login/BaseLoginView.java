/*
 * Provides the shared phone-login form: a phone field, a verification-code field, an optional
 * password field, a countdown button that requests a code, and a confirm button. The constructor
 * creates the widgets through the subclass's initView, then configures them and attaches the text
 * watchers. The watchers keep phoneNumber, vcode and password current and re-check the confirm
 * button after every edit. If no code arrives, a link sends an upstream SMS holding a random code.
 * When the view resumes, the server is asked to confirm that code, with retries, and the login
 * then goes ahead.
 */
package com.talvavia.fun.module.login;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.ContactManager;
import com.talvavia.fun.module.dialog.ProgressDialogUtil;
import com.talvavia.fun.module.view.ErrorTipsEditText;
import com.talvavia.fun.module.view.LoadingBt;
import com.talvavia.fun.module.view.TimerText;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.SoftInputController;
import com.talvavia.fun.utils.ToastHelper;

public abstract class BaseLoginView extends LinearLayout {

    /**
     * Retry limit for sendCheckUpVcodeRequest. resetTag starts vcodeCheckCount at 0, so the loop
     * makes one first check plus up to 15 delayed retries, 16 requests in all, before it gives up.
     */
    private static final int CHECK_COUNT = 15;
    /**
     * Delay in milliseconds between those retries, so 15 retries wait at least 45 seconds (15 ×
     * 3000 ms) on top of request time.
     */
    private static final int CHECK_INTERVAL = 3000;
    private static final String TAG = "BaseLoginView";

    protected TextView checkUpVcodeTx;  //检查上行验证码
    protected LoadingBt confirmLoginBt;
    protected ErrorTipsEditText phoneEdit;
    protected ErrorTipsEditText passwordEdit;
    protected ErrorTipsEditText vCodeEdit;
    protected TimerText vCodeTimerBt;
    protected Context mContext;

    /**
     * Trimmed text of phoneEdit, set by its watcher or prefilled by initPhoneEdit; while it is
     * empty, neither the timer button nor the confirm button is available.
     */
    protected String phoneNumber = "";
    protected String password = "";
    protected String vcode = "";
    /**
     * Flags follow the edits: the phone needs non-blank text, the password at least 6 characters
     * and the code at least 4. phoneAvailable also decides whether the timer button can be
     * pressed.
     */
    protected boolean phoneAvailable = false;
    protected boolean passwordAvailable = false;
    protected boolean vCodeAvailable = false;

    protected ProgressDialogUtil mProgressDialogUtil;
    /**
     * Set by showUpVcodeRunnable; while it is true, dismissing the phone error also shows the
     * upstream-code link again.
     */
    private boolean showCheckUpVcodeTx = false;
    private boolean msgBodyValid = true;        //短信内容是否未被修改
    private boolean upVCodeMsgSend = false;     //是否已经发送
    /**
     * Generated on each link press; it is put in the SMS body and is also sent with the phone
     * number to the server check.
     */
    private String randomVcode = "";            //随机生成的验证码
    private String vcodeMsgContent = "";
    private SmsObserverUtil smsObserverUtil;

    /**
     * Posted 20 s after a countdown starts. It shows the link only if the code request has not
     * failed in the meantime, and then copies the timer button's visibility, so a phone error that
     * hid the timer keeps the link hidden too.
     */
    private Runnable showUpVcodeRunnable = new Runnable() {
        @Override
        public void run() {
            showCheckUpVcodeTx = !getVCodeFail ;
            if (showCheckUpVcodeTx) {
                checkUpVcodeTx.setVisibility(vCodeTimerBt.getVisibility());
            }
        }
    };

    /**
     * Counts the delayed retries in the current check loop; resetTag sets it back to 0 on each
     * link press.
     */
    private int vcodeCheckCount = 0;
    /**
     * Set by onGetVCodeFail and cleared when a countdown starts or onGetVCodeStart runs;
     * showUpVcodeRunnable reads it.
     */
    private boolean getVCodeFail = false;

    protected BaseLoginView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    protected BaseLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * initView runs first because every later step uses the widgets it creates. The pref flag is
     * cleared here so that a link press left over from an earlier view cannot start a check in
     * onResume.
     */
    private void init() {
        initView();
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEdit.setHint("手机号");
        vCodeEdit.setHint("验证码");
        vCodeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        initTitle();
        initConfirmLoginBt();
        initVCodeTimerBt();
        addEditWatcher();   //最后初始化输入监听
        initCheckUpVcodeEvent();
        mProgressDialogUtil = new ProgressDialogUtil();
        PrefUtil.getInstance().setBoolean("register_check_up_vcode", false);
        initOther();
        initVcodeReceiver();
    }

    /**
     * Fills the phone field from the SIM line number and strips a leading +86 (3 characters) or 86
     * (2 characters). If no number is available, it only opens the keyboard on the phone field;
     * otherwise it enables the timer button and moves input to the code field.
     */
    public void initPhoneEdit() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        phoneNumber = telephonyManager.getLine1Number();
        if(phoneNumber == null||phoneNumber.trim().length() <= 0) {
            phoneEdit.showSoftInput();
        } else {
            phoneNumber = phoneNumber.trim();
            if (phoneNumber.startsWith("+86")) {
                phoneNumber = phoneNumber.substring(3);
            } else if (phoneNumber.startsWith("86")) {
                phoneNumber = phoneNumber.substring(2);
            }
            phoneEdit.setText(phoneNumber + "");
            vCodeTimerBt.setStatusAvailable(true);
            phoneAvailable = true;
            vCodeEdit.showSoftInput();
        }
    }


    private void initVcodeReceiver() {
        //注册短信接收器
        smsObserverUtil = new SmsObserverUtil(mContext, new SmsObserverUtil.MSGReceiverListener() {
            @Override
            public void onReceiveVCode(String code) {
                LogUtil.d(TAG, "---->BaseLoginView onReceiveVcode code=" + code);
                if(!upVCodeMsgSend) {
                    vCodeEdit.setText(code);
                }
            }

            @Override
            public void onUpVCodeMsgSend(boolean bodyValid) {
                msgBodyValid = bodyValid;
                upVCodeMsgSend = true;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(smsObserverUtil != null) {
            smsObserverUtil.unregisterSmsObserver();
        }
    }


    public void onResume()
    {
        // Set true by resetTag when the link is pressed and cleared at the end of the handled
        // resume, so one return from the SMS app starts at most one check loop.
        boolean notRecVCodeBtClicked = PrefUtil.getInstance().getBoolean("register_check_up_vcode",false);

        LogUtil.d(TAG,"------>onResume notRecVCodeBtClicked=" + notRecVCodeBtClicked + " upVCodeMsgSend=" + upVCodeMsgSend);

        upVCodeMsgSend = true;
        msgBodyValid = true;

        //从启动短信界面到本页面的过程中点击了 收不到验证码 按钮
        if(notRecVCodeBtClicked)
        {
            if(upVCodeMsgSend) {
                //短信内容被修改了
                if(!msgBodyValid) {
                    ToastHelper.showInCenter("请勿修改验证短信内容");
                }
                //短信已经发送，而且内容没有被修改
                else {
                    mProgressDialogUtil.showLoading(mContext,"正在获取验证码...",false);
                    sendCheckUpVcodeRequest();
                }
            } else {
                boolean smsPermissionDenied = smsObserverUtil.checkSmsPermission(mContext);
                if(smsPermissionDenied) {
                    mProgressDialogUtil.showLoading(mContext,"正在获取验证码...",false);
                    sendCheckUpVcodeRequest();
                }
            }

            // Cleared after handling so that a later resume does not start a second loop.
            PrefUtil.getInstance().setBoolean("register_check_up_vcode", false);
        }
    }

    private void initCheckUpVcodeEvent() {
        // The link starts hidden; showUpVcodeRunnable and the phone error listener are what reveal
        // it.
        checkUpVcodeTx.setVisibility(INVISIBLE);
        checkUpVcodeTx.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the press in prefs and resets the retry count and send flags before the
                // SMS app opens.
                resetTag();

                randomVcode = UserHttpUtil.getRandomVcode();
                // The body is a fixed prefix, the random code and the subclass's text from
                // getUpVCodeString; the SMS observer receives the same text.
                vcodeMsgContent = "验证码:" + randomVcode + getUpVCodeString();

                smsObserverUtil.setVCodeContent(vcodeMsgContent);

                ContactManager.sendSMS(mContext, "1069099915", vcodeMsgContent);
                // Prefilling the code field gives vcode a value, so the confirm button can become
                // available without typing.
                vCodeEdit.setText(randomVcode);
            }
        });
    }


    private void resetTag() {
        PrefUtil.getInstance().setBoolean("register_check_up_vcode", true);
        vcodeCheckCount = 0;
        msgBodyValid = true;    //初始设置为true
        upVCodeMsgSend = false;
    }

    private void initConfirmLoginBt() {
        setConfirmLoginBtTitle();
        confirmLoginBt.registerTouchDownCallback(new LoadingBt.LoadingBtCallback() {
            @Override
            public void onTouchDown() {
                // When a password field exists and the password is shorter than 6 characters, the
                // press shows an error and rechecks the button instead of sending. Views without
                // passwordEdit go straight to sendRequest.
                if (password.length() < 6 && passwordEdit != null) {
                    passwordEdit.showError("密码最少6位");
                    checkConfirmBtAvailable();
                } else {
                    SoftInputController.hideSoftInput(mContext, vCodeEdit);
                    sendRequest();
                }
            }
        });
    }

    /** 初始化了时间控件 */
    private void initVCodeTimerBt() {
        // The countdown lasts 60 seconds, and the button stays disabled until a phone number is
        // entered or prefilled.
        vCodeTimerBt.setTimerText("获取验证码", "秒后重试");
        vCodeTimerBt.setDuration(60);
        vCodeTimerBt.setEnabled(false);
        vCodeTimerBt.registerOnProgressListener(new TimerText.OnProgressListener() {
            @Override
            public void onTimerStart() {
                // Starting the countdown is what triggers the subclass's code request. Any pending
                // reveal of the link is replaced by a new one 20 s later.
                getVCode();
                getVCodeFail = false;
                removeCallbacks(showUpVcodeRunnable);
                postDelayed(showUpVcodeRunnable,20 * 1000L);
            }
            @Override
            public void onTimerComplete() {
                // The button is enabled again only if the phone field is still non-empty.
                vCodeTimerBt.setStatusAvailable(phoneAvailable);
            }
            @Override
            public void onNearEnd() {
            }
        });
    }

    public abstract void initOther();

    /** 为输入框添加监听器 */
    private void addEditWatcher() {
        phoneEdit.addEditTextWatcher(new ErrorTipsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                phoneNumber = text.trim();
                phoneAvailable = phoneNumber.length() > 0;
                // Phone edits made during a countdown leave the timer button as it is;
                // onTimerComplete restores its state.
                if (!vCodeTimerBt.isTiming()) {
                    vCodeTimerBt.setStatusAvailable(phoneAvailable);
                }
                checkConfirmBtAvailable();
            }
        });
        vCodeEdit.addEditTextWatcher(new ErrorTipsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                vcode = text;
                vCodeAvailable = vcode.length() >= 4;  //我也不知道验证码到底几位
                checkConfirmBtAvailable();
            }
        });
        // Both controls are hidden by onGetVCodeFail and by a mobile field error, so dismissing
        // the error shows them again.
        phoneEdit.setOnErrorHideListener(new ErrorTipsEditText.OnErrorHideListener() {
            @Override
            public void onErrorHide() {
                vCodeTimerBt.setVisibility(VISIBLE);
                if ( showCheckUpVcodeTx ) {
                    checkUpVcodeTx.setVisibility(VISIBLE);
                }
            }
        });
        initPasswordEdit();
    }

    private void initPasswordEdit() {
        if (passwordEdit != null) {
            passwordEdit.setHint("密码");
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            passwordEdit.addEditTextWatcher(new ErrorTipsEditText.OnTextChangedListener() {
                @Override
                public void onTextChanged(String text) {
                    password = text;
                    passwordAvailable = password.length() >= 6;
                    checkConfirmBtAvailable();
                }
            });
        }
    }


    /** 发送检查验证码请求 */
    private void sendCheckUpVcodeRequest() {
        // Sends the phone number, the random code and a fixed +86 prefix. Success hides the
        // loading dialog and continues to login; failure retries on a delay.
        UserHttpUtil.checkUpVcode(phoneNumber, randomVcode, "+86", new CommonCallback() {
            @Override
            public void onSuccess() {
                LogUtil.d(TAG,"---->checkUpVcode onSuccess");
                mProgressDialogUtil.hideLoading();
                onCheckUpVCodeSuccess();
            }
            //验证码错误
            @Override
            public void onFail(String msg) {

                LogUtil.d(TAG,"---->checkUpVcode onFail msg=" + msg);
                // Example: after the 15th retry has run, the count is 15, so the next failure
                // hides the dialog and shows a toast instead of posting another retry.
                if(vcodeCheckCount >= CHECK_COUNT) {
                    mProgressDialogUtil.hideLoading();
                    ToastHelper.show("获取验证码失败");
                } else {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //间隔时发送
                            vcodeCheckCount ++;
                            LogUtil.d(TAG,"---->post sendCheckUpVcodeRequest vcodeCheckCount=" + vcodeCheckCount);
                            sendCheckUpVcodeRequest();
                        }
                    },CHECK_INTERVAL);
                }
            }
        });
    }

    /** 检查确定登录按钮的状态 */
    protected void checkConfirmBtAvailable() {
        // Looser than the flags: any non-empty phone and code enable the button, and the password
        // needs only one character. The 6-character minimum is enforced when the button is
        // pressed.
        boolean available = phoneNumber.length() > 0 && vcode.length() > 0 && (passwordEdit == null || (password.length() > 0));
        LogUtil.d(TAG, "------->checkConfirmBtAvailable available=" + available);
        confirmLoginBt.setStatusAvailable(available);
    }

    public abstract void setConfirmLoginBtTitle();

    public abstract void initView();

    public abstract void initTitle();

    public abstract void getVCode();

    public abstract String getUpVCodeString();

    public abstract void sendRequest();

    public void onGetVCodeStart() {
        getVCodeFail = false;
    }

    /**
     * Resets the timer, shows msg on the phone field and hides the timer and the link until the
     * error is dismissed. It also sets getVCodeFail, so a pending showUpVcodeRunnable keeps the
     * link hidden.
     */
    public void onGetVCodeFail(String msg) {
        vCodeTimerBt.reset();
        phoneEdit.showError(msg);
        vCodeTimerBt.setStatusAvailable(phoneAvailable);
        vCodeTimerBt.setVisibility(INVISIBLE);
        checkUpVcodeTx.setVisibility(INVISIBLE);
        getVCodeFail = true;
    }

    public void onSendRequestFailed(String field, final String msg) {
        // A no-network message recomputes the button and shows a toast after a 200 ms delay. Other
        // messages go to the field named by field, and an unknown field falls back to a toast.
        if ("网络没有连接".equals(msg)) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkConfirmBtAvailable();
                    ToastHelper.show("网络没有连接");
                }
            }, 200);
        } else {
            checkConfirmBtAvailable();
            if ("mobile".equals(field)) {
                phoneEdit.showError(msg);
                vCodeTimerBt.setVisibility(INVISIBLE);
                checkUpVcodeTx.setVisibility(INVISIBLE);
            } else if ("passwd".equals(field)) {
                if (passwordEdit != null) {
                    passwordEdit.showError(msg);
                }
            } else if ("vcode".equals(field)) {
                vCodeEdit.showError(msg);
            } else {
                ToastHelper.show(msg);
            }
        }
    }


    //检查验证码成功回调
    private void onCheckUpVCodeSuccess() {
        // If a password field exists and its text is still under 6 characters, a toast only
        // reports that the code is ready. Otherwise the login request is sent at once.
        if(passwordEdit != null && !passwordAvailable) {
            ToastHelper.showInCenter("验证码获取成功");
        } else {
            //登陆请求
            sendRequest();
        }
    }
}
