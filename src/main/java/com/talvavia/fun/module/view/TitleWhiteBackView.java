/*
 * Title bar built from a layout that has a title text and a back area. It can set the title text
 * and attach a back-area click handler. hideBackImage hides the back area but keeps its space.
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
public class TitleWhiteBackView extends LinearLayout {
    private TextView titleTx;
    private LinearLayout backLay;

    private Context mContext;

    public TitleWhiteBackView(Context context){
        super(context);
        mContext = context;
        init();
    }

    public TitleWhiteBackView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init(){
        // Inflating into this attaches the children, so the lookups below succeed.
        LayoutInflater.from(mContext).inflate(R.layout.title_white_back_lay, this);

        backLay = (LinearLayout)findViewById(R.id.white_title_back_lay);
        titleTx = (TextView)findViewById(R.id.white_title_tx);
    }

    public void setTitleTx(String title){
        titleTx.setText(title);
    }

    public void setBackClickEvent(View.OnClickListener onClickListener){
        backLay.setOnClickListener(onClickListener);
    }

    public void hideBackImage(){
        // INVISIBLE keeps the back area's space, so the title does not shift, and a hidden view
        // takes no clicks.
        backLay.setVisibility(INVISIBLE);
    }
}
