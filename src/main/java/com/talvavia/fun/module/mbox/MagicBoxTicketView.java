/*
 * Compound view that inflates the magicbox_ticket_view layout into itself and shows two text
 * fields, a title and a number, set through plain string setters.
 */
package com.talvavia.fun.module.mbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;

public class MagicBoxTicketView extends RelativeLayout {
    private Context mContext;

    private TextView title;
    private TextView num;


    public MagicBoxTicketView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MagicBoxTicketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Both constructors call this method. The layout is inflated with this view as its root, so
     * the two TextViews must be looked up here before setTitle or setNum can be used.
     */
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.magicbox_ticket_view, this);

        title = (TextView) findViewById(R.id.magicbox_ticket_title);
        num = (TextView) findViewById(R.id.magicbox_ticket_num);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setNum(String num) {
        this.num.setText(num);
    }
}
