/*
 * Shows a help page in a WebView under a title bar, with a loading image visible until the first
 * page finishes loading. The title's back button first walks back through the WebView history.
 * When there is no history, it either returns to the previous settings page (type TYPE_SETTING) or
 * calls the registered listener. The onPageFinished flag drives the title text and is reset by
 * reload(). The first finish after each load clears the history, so back cannot return to earlier
 * content.
 */
package com.talvavia.fun.module.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.LogUtil;

public class UserHelperView extends LinearLayout {
    private OnBackPressListener mOnBackPressListener;
    /**
     * When type equals this value, back with no web history goes to SettingFlipperHelper instead
     * of the listener.
     */
    public final static int TYPE_SETTING = 1;

    public interface OnBackPressListener {
        public void onBackPress();
    }

    private TitlePurpleBackView titleView;
    private ImageView image;//加载中显示的图片
    private WebView mWebView;

    /**
     * Defaults to 0, so the listener path is used unless setType(TYPE_SETTING) is called.
     */
    private int type = 0;

    /**
     * Stays false until the first page finish after construction or reload(); it selects the title
     * text and guards the one-time history clear.
     */
    private boolean onPageFinished = false;//是否加载结束

    private Context mContext;

    public UserHelperView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public UserHelperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Resets the view to the loading state so that the next page finish clears history, hides the
     * image and switches the title again.
     */
    public void reload() {
        image.setVisibility(VISIBLE);
        onPageFinished = false;
        setTitle();
        mWebView.loadUrl("http://helper.example/help/index.html");
    }

    public void setType(int type) {
        this.type = type;
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.user_helper_view, this);
        initTitle();
        initWebView();
    }

    private void initTitle() {
        titleView = (TitlePurpleBackView) findViewById(R.id.user_helper_title);
        titleView.setBackClickEvent(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // onBackPress() returns true when it consumed the press by going back in the web
                // history, so the page handlers run only when there is nothing left to go back to.
                if(!onBackPress()  ) {
                    if(type == TYPE_SETTING) {
                        SettingFlipperHelper.getInstance().showPrevious(mContext);
                    }else if(mOnBackPressListener != null){
                        mOnBackPressListener.onBackPress();
                    }
                }
            }
        });
        // The flag is still false here, so the title starts as the loading text.
        setTitle();
    }

    private void setTitle() {
        titleView.setTitleTx(onPageFinished ? "使用帮助" : "正在载入...") ;
    }

    private void initWebView() {
        image = (ImageView) findViewById(R.id.user_helper_image);
        mWebView = (WebView) findViewById(R.id.user_helper_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);// 开启Javascript
        mWebView.setWebViewClient(new MyWebViewClient());
        // Loading starts during construction, so the page is already loading once the view is
        // inflated.
        mWebView.loadUrl("http://helper.example/help/index.html");
    }

    /**
     * Returns true only if the WebView had history and stepped back; the caller then stops there.
     */
    public boolean onBackPress() {
        boolean hasBack = false;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            hasBack = true;
        }
        return hasBack;
    }

    public void registerOnBackPressListener(OnBackPressListener listener) {
        mOnBackPressListener = listener;
    }
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.d("UserHelperView"," UserHelperView onPageFinished, url=" + url );
            // Only the first finish after a reset does this work; later finishes from in-page
            // navigation leave history and the title alone.
            if(!onPageFinished ) {
                mWebView.clearHistory();
                onPageFinished = true;
                // The image is hidden and the title updated 20 ms later, posted to this view's UI
                // thread.
                UserHelperView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        image.setVisibility(GONE);
                        setTitle();
                    }
                },20) ;
            }
        }
    }
}
