/*
 * Title bar built from a layout that has a title text, a back area and a root container. Setters
 * change the title text and the root's background colour, and attach the back-area click handler.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavia.fun.R;

/**
 * 从父视图解耦出 title的UI view
 */
public class TitlePurpleBackView extends LinearLayout {
    private TextView titleTx;
    private LinearLayout backLay;

    private Context mContext;

    public TitlePurpleBackView(Context context){
        super(context);
        mContext = context;
        init();
    }

    public TitlePurpleBackView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init(){
        // Inflating into this attaches the children, so the lookups below succeed.
        LayoutInflater.from(mContext).inflate(R.layout.title_purple_back_lay, this);

        backLay = (LinearLayout)findViewById(R.id.purple_title_back_lay);
        titleTx = (TextView)findViewById(R.id.purple_title_tx);
    }

    public void setTitleTx(String title){
        titleTx.setText(title);
    }

    /**
     * Takes a packed ARGB colour, not a resource id, and looks up the root view again on each
     * call.
     */
    public void setTitleColor(int color){
        findViewById(R.id.title_root_lay).setBackgroundColor(color);
    }

    public void setBackClickEvent(View.OnClickListener onClickListener){
        backLay.setOnClickListener(onClickListener);
    }

}
