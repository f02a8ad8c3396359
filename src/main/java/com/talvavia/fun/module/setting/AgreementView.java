/*
 * Shows the usage agreement, built from an HTML string resource, under a title bar whose back
 * button returns to the previous page of the flow that opened it. setType picks that flow; it is
 * read at click time, so it only needs setting before the back press.
 */
package com.talvavia.fun.module.setting;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.module.login.LoginFlipperHelper;
import com.talvavia.fun.module.view.TitlePurpleBackView;

public class AgreementView extends LinearLayout {
    public static final int TYPE_REGISTER = 1;//注册界面跳转过来的
    private Context mContext;

    /**
     * The default 0 sends back through the settings flow; TYPE_REGISTER sends back through the
     * login flow.
     */
    private int type = 0;
    private TextView text;

    public AgreementView(Context context) {
        super(context);

        mContext = context;
        init();
    }

    public AgreementView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        init();
    }

    public void setType(int type) {
    	this.type = type;
    }
    
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.set_agreement_view, this);
        initTitle();
        text = (TextView)findViewById(R.id.set_agreement_tx);
        // Html.fromHtml converts the resource's markup into styled text once, at construction.
        text.setText(Html.fromHtml(getResources().getString(R.string.agreement_str)));
    }

    private void initTitle() {
        final TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.set_agreement_title);
        titleView.setTitleTx("使用协议");
        titleView.setBackClickEvent(new OnClickListener() {
        	
            @Override
            public void onClick(View view) {
            	if(type == TYPE_REGISTER){
            		LoginFlipperHelper.getInstance().showPrevious(mContext);
            	}else{
            		SettingFlipperHelper.getInstance().showPrevious(mContext);	
            	}
            }
            
        });
    }

}
