/*
 * Shows the details of one coupon. init inflates the layout and finds the text views, so setViews
 * can fill in the name, number, description, formatted deadline and place of use. The title bar's
 * back button hides this view and leaves it in its parent.
 */
package com.talvavia.fun.module.mbox;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.model.entity.WPSnapMbox;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.TimeUtil;

/**
 * 优惠券详情视图
 */
public class TicketDetailView extends LinearLayout {

	private Context mContext;

	private TitlePurpleBackView titleView;

	private TextView descTx;
	private TextView endTimeTx;
	private TextView nameTx;
	private TextView numTx;
	private TextView locationTx;

	public TicketDetailView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public TicketDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.ticket_detail_view, this);
		titleView = (TitlePurpleBackView) findViewById(R.id.ticket_detail_title);
		// The title colour is fixed here, not read from the coupon.
		titleView.setTitleColor(Color.rgb(127, 45, 109));
		descTx = (TextView) findViewById(R.id.ticket_detail_desc);
		endTimeTx = (TextView) findViewById(R.id.ticket_detail_end_time);
		nameTx = (TextView) findViewById(R.id.ticket_detail_name);
		numTx = (TextView) findViewById(R.id.ticket_detail_num);
		locationTx = (TextView) findViewById(R.id.ticket_use_location);
	}

	/**
	 * Can be called again for another coupon; each call replaces the back-button listener and all
	 * texts.
	 */
	public void setViews(WPSnapMbox ticket) {
		titleView.setTitleTx(ticket.getTicketName());
		titleView.setBackClickEvent(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TicketDetailView.this.setVisibility(View.GONE);
			}
		});
		nameTx.setText(ticket.getTicketName());
		numTx.setText(ticket.getTicketNum());
		descTx.setText(ticket.getTicketDesc());
		// The deadline is formatted by TimeUtil.endTime2String and shown after a fixed label, as
		// is the place of use below.
		endTimeTx.setText("过期时间：" + TimeUtil.endTime2String(ticket.getTicketDeadline()));
		locationTx.setText("使用地点：" + ticket.getTicketUseLocation());
	}
}
