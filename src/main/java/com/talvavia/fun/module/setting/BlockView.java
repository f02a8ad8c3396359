/*
 * Lists blocked users, each with a delete action. The list comes from FriendManagerNew once at
 * init. Each row looks up its name in the manager every time it is bound. On delete, the view
 * checks the network and sends an unblock request. Without waiting for the reply, it then updates
 * the manager locally, refreshes the adapter and broadcasts "story_refresh" so other screens can
 * reload.
 */
package com.talvavia.fun.module.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.Block;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.friend.FriendHttpUtil;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.NetWorkUtil;

import java.util.ArrayList;

public class BlockView extends LinearLayout {
    private Context mContext;
    private ListView list;
    private ArrayList<Block> blocks = new ArrayList<Block>();
    private BlockAdapter adapter;

    public BlockView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public BlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.set_block_view, this);
        initTitle();
        list = (ListView)findViewById(R.id.block_list);
        // This list reference is kept for the view's lifetime and is not fetched again.
        blocks = FriendManagerNew.getInstance().getBlocks();
        adapter = new BlockAdapter();
        list.setAdapter(adapter);
        list.setDivider(null);
    }

    private void initTitle() {
        final TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.set_block_title);
        titleView.setTitleTx("黑名单管理");
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingFlipperHelper.getInstance().showPrevious(mContext);
            }
        });
    }

    class BlockAdapter extends BaseAdapter{
        LayoutInflater inflater =  LayoutInflater.from(mContext);

        @Override
        public int getCount() {
            return blocks.size();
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

            // Rows are recycled, but child views are found again on every bind, since no holder is
            // cached.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.block_item, null);
            }

            TextView nameTx = (TextView)convertView.findViewById(R.id.block_name_tx);
            TextView deleteTx = (TextView)convertView.findViewById(R.id.block_delete_tx);
            Block block = blocks.get(i);

            // Made final so the click listener below captures this row's uid.
            final int  uid = Integer.valueOf(block.getUid());
            User user = FriendManagerNew.getInstance().getUser(uid);
            boolean isAddFriend = FriendManagerNew.getInstance().isAddFriendUser(uid);
            AddFriend addFriend = FriendManagerNew.getInstance().getAddFriendWithTempOurStory(uid);
            // An add-friend user shows the display name from the add-friend record; any other user
            // shows the user's nickname.
            nameTx.setText(isAddFriend?""+addFriend.getDisplay_name():user.getNickname());

            deleteTx.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a connection, only the toast appears and nothing changes locally.
                    if (!NetWorkUtil.isNetworkConnected()) {
                        Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
                    } else {
                        // Both callbacks are empty, so the local unblock below runs no matter how
                        // the request ends.
                        FriendHttpUtil.unBlockFriend(uid, new CommonCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFail(String msg) {

                            }
                        });
                        // Local state changes right after the request is sent;
                        // notifyDataSetChanged redraws the rows from the blocks list.
                        FriendManagerNew.getInstance().unBlockFriend(uid);
                        adapter.notifyDataSetChanged();
                        BroadcastHelper.sendBroadCast("story_refresh");
                    }
                }
            });

            return convertView;
        }
    }
}
