/*
 * Lists the ticket entries held by TicketManager, newest creation time first, and lays a detail
 * panel over the list when a row is tapped. Each show() call copies the manager's tickets into a
 * local snapshot, sorts it, and switches between the list and the empty-state text. It then calls
 * TicketManager.updateReadNum. The adapter reads mTickets directly, so any change to that list
 * must be followed by notifyDataSetChanged. The host should call onBackPressed first, so a back
 * press closes an open detail panel before the whole view.
 */
package com.talvavia.fun.module.mbox;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.model.entity.WPSnapMbox;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TicketView extends LinearLayout {

    private Context mContext;

    /**
     * Local snapshot, cleared and refilled on every show(); later changes in TicketManager are not
     * seen until show() runs again.
     */
    private ArrayList<WPSnapMbox> mTickets = new ArrayList<WPSnapMbox>();

    private CollectionAdapter adapter;
    private TicketDetailView detailView;

    private ListView list;
    private TextView noTicketTx;

    public TicketView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public TicketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Inflation must come first, because every findViewById below looks up views inside the
     * inflated layout.
     */
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.magic_collection_view, this);
        detailView = (TicketDetailView) findViewById(R.id.magic_collection_detail_view);
        noTicketTx = (TextView) findViewById(R.id.ticket_no_ticket);
        initTitle();
        initList();
    }

    private void initList() {
        list = (ListView) findViewById(R.id.magic_collection_list);
        adapter = new CollectionAdapter();
        list.setAdapter(adapter);
        list.setDivider(null);
    }

    private void initTitle() {
        TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.magic_collection_title_lay);
        titleView.setTitleTx("优惠券");
        titleView.setTitleColor(Color.rgb(127, 45, 109));
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this view is hidden; a detail panel left open is closed by the next show()
                // call.
                TicketView.this.setVisibility(View.GONE);
            }
        });
    }

    public void show() {
        // Closes any detail panel left over from an earlier visit, so show() always opens on the
        // list.
        detailView.setVisibility(View.GONE);
        this.setVisibility(View.VISIBLE);

        mTickets.clear();
        mTickets.addAll(TicketManager.getInstance().getTickets());

        // Descending by create time: for times 200 and 100, compare(200-ticket, 100-ticket)
        // returns -1, so the 200 ticket comes first. Equal times return 0, and Collections.sort is
        // stable, so ties keep the manager's order.
        Collections.sort(mTickets, new Comparator<WPSnapMbox>() {
            @Override
            public int compare(WPSnapMbox t1, WPSnapMbox t2) {
                long f1 = t1.getCreateTime();
                long f2 = t2.getCreateTime();
                if (f1 == f2) {
                    return 0;
                } else if (f1 > f2) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        // Both branches notify the adapter, so the row count follows the refreshed snapshot,
        // including a drop to zero rows.
        if (mTickets.size() > 0) {
            list.setVisibility(View.VISIBLE);
            noTicketTx.setVisibility(View.INVISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            list.setVisibility(View.INVISIBLE);
            noTicketTx.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }

        TicketManager.getInstance().updateReadNum();
    }

    /**
     * Maps each index of mTickets to a row; getItem returns null, so code that needs the ticket
     * must read mTickets by position.
     */
    class CollectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTickets.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Child views are looked up once per newly inflated row and cached in the tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.magic_collection_item, null);

                holder.image = (ImageView) convertView.findViewById(R.id.magic_collection_item_head_image);
                holder.nameTx = (TextView) convertView.findViewById(R.id.magic_collection_item_name);
                holder.endTimeTx = (TextView) convertView.findViewById(R.id.magic_collection_item_end_time);
                holder.rightArrow = (ImageView) convertView.findViewById(R.id.magic_collection_item_right_arrow);
                holder.expiredTx = (TextView) convertView.findViewById(R.id.magic_collection_item_expired);

                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            final WPSnapMbox ticket = mTickets.get(i);
            initItem(holder, ticket);

            // The listener is replaced on every bind, so a recycled row always opens the ticket it
            // now shows, held by the final local.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTicketDetailDialog(ticket);
                }
            });

            return convertView;
        }

        private void initItem(ViewHolder holder, WPSnapMbox ticket) {
            ImageLoaderUtil.loadThumbnail(ticket.getAvatarUrl(), ScreenUtil.dip2px(mContext, 90.0f), holder.image);

            holder.nameTx.setText(ticket.getTicketName());
            holder.endTimeTx.setText("过期时间：" + TimeUtil.endTime2String(ticket.getTicketDeadline()));

            // The deadline is compared with the current epoch milliseconds; a deadline exactly
            // equal to now still counts as not expired.
            boolean expired = System.currentTimeMillis() > ticket.getTicketDeadline();

            // Both branches set both views, because a recycled row would otherwise keep the
            // previous ticket's expired state.
            if (expired) {
                holder.expiredTx.setVisibility(View.VISIBLE);
                holder.rightArrow.setVisibility(View.GONE);
            } else {
                holder.expiredTx.setVisibility(View.GONE);
                holder.rightArrow.setVisibility(View.VISIBLE);
            }
        }

    }

    class ViewHolder {
        ImageView image;
        TextView nameTx;
        TextView endTimeTx;
        ImageView rightArrow;
        TextView expiredTx;
    }

    /**
     * 魔法优惠券详细信息页
     */
    private void showTicketDetailDialog(WPSnapMbox ticket) {
        detailView.setViews(ticket);
        detailView.setVisibility(View.VISIBLE);
    }

    /**
     * 响应手机返回键
     */
    public boolean onBackPressed() {
        boolean result = false;

        // isShown is true only when the panel and all its ancestors are visible. Returning true
        // tells the caller the press was handled; false lets the caller handle it.
        if (detailView.isShown()) {
            detailView.setVisibility(View.GONE);
            result = true;
        }

        return result;
    }

}
