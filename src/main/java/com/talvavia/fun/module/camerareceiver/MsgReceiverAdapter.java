/*
 * Feeds a ListView of message receivers from four lists it holds by reference. The rows run in
 * this order: a title, the story entries, one shared platform-picker row, an optional
 * recent-contacts title with its entries, and then every friend grouped under first-character
 * headers. getItemViewType derives each row's kind from its position alone, and initItem maps a
 * position back to a list and an index using the same offsets. Each row's check image reflects
 * whether selectedFriends holds an entry with the same uid, so callers change that list and then
 * call notifyDataSetChanged.
 */
package com.talvavia.fun.module.camerareceiver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.model.entity.AddFriend;

import java.util.ArrayList;

public class MsgReceiverAdapter extends BaseAdapter {

    /**
     * ListView requires every value from getItemViewType to lie in 0..getViewTypeCount()-1, so
     * these types must stay 0, 1 and 2 with TYPE_COUNT equal to 3.
     */
    private static final int TYPE_COUNT = 3;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_SHARE = 2;

    private Context mContext;

    private ArrayList<AddFriend> storyFriends;
    private ArrayList<AddFriend> recentFriends;
    private ArrayList<AddFriend> allFriends;
    private MsgReceiverShareView shareView;

    /** 选中的好友列表 **/
    private ArrayList<AddFriend> selectedFriends;

    public MsgReceiverAdapter(Context context, MsgReceiverShareView shareView, ArrayList<AddFriend> storyFriends, ArrayList<AddFriend> recentFriends, ArrayList<AddFriend> allFriends, ArrayList<AddFriend> selectedFriends) {
        mContext = context;
        this.shareView = shareView;
        this.storyFriends = storyFriends;
        this.recentFriends = recentFriends;
        this.allFriends = allFriends;
        this.selectedFriends = selectedFriends;
    }

    /**
     * 显示顺序：
     * 0       Fun圈标题
     * 1       storyFriends
     * 2       分享
     * 之后    最近联系人标题和recentFriends（有最近联系人时）
     * 最后    allFriends
     */
    @Override
    public int getCount() {
        // Counts every entry plus one or two titles and the share row. With one story entry, two
        // recent and four friends this gives 1+2+4+2+1 = 10 rows: title 0, story 1, share 2,
        // recent title 3, recent 4 to 5, friends 6 to 9.
        return storyFriends.size() + recentFriends.size() + allFriends.size() + (recentFriends.size() > 0 ? 2 : 1) + 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only friend rows, the story entry included, can be clicked.
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        boolean isMyStoryTitle = position == 0;
        // The recent title follows the title, the story entries and the share row, so with one
        // story entry it lands on position 3.
        boolean isRecentTitle = recentFriends.size() > 0 && position == storyFriends.size() + 1 + 1;
        // The share row is fixed at position 2, which matches the other offsets only while
        // storyFriends holds exactly one entry.
        boolean isShare = position == 2;
        int type = TYPE_ITEM;
        if (isShare) {
            type = TYPE_SHARE;
        } else if (isMyStoryTitle || isRecentTitle) {
            type = TYPE_TITLE;
        }

        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = null;
        int type = getItemViewType(position);
        if (TYPE_TITLE == type) {
            // Title rows are inflated anew each time without reusing convertView, so they carry no
            // ViewHolder tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.msg_receiver_adapter_title, null);
            TextView title = (TextView) convertView.findViewById(R.id.title_text);
            title.setText(position == 0 ? "Fun圈" : "最近联系人");
            ret = convertView;
        } else if (TYPE_ITEM == type) {
            ViewHolder viewHolder = new ViewHolder();
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.msg_receiver_adapter_item, null);
                viewHolder.rootLay = (RelativeLayout) convertView.findViewById(R.id.root_lay);
                viewHolder.nameChar = (TextView) convertView.findViewById(R.id.name_char_text);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.name_text);
                viewHolder.checkImage = (ImageView) convertView.findViewById(R.id.check_box);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            initItem(viewHolder, position);
            ret = convertView;
        } else if (TYPE_SHARE == type) {
            // The same shareView instance is returned every time, so its chosen platform survives
            // scrolling and refreshes.
            ret = shareView;
        } else {
            throw new RuntimeException("undefined type : " + type);
        }
        return ret;
    }

    private void initItem(MsgReceiverAdapter.ViewHolder holder, int position) {
        TextView nameChar = holder.nameChar;
        TextView nameText = holder.nameText;
        ImageView checkImage = holder.checkImage;
        AddFriend friend;

        boolean hasRecentFriends = recentFriends.size() > 0;
        int storyFriendStartIndex = 1;
        // These offsets mirror getCount. With one story entry and two recent, recent starts at
        // 1+2+1 = 4 and all friends at 1+2+2+1 = 6. Without recent, all friends start at 1+1+1 =
        // 3, and the -1 makes the recent range empty.
        int recentFriendStartIndex = hasRecentFriends ? storyFriends.size() + 2 + 1 : -1;
        int allFriendStartIndex = hasRecentFriends ? storyFriends.size() + recentFriends.size() + 2 + 1 : storyFriends.size() + 1 + 1;
        if (position >= storyFriendStartIndex && position < storyFriendStartIndex + storyFriends.size()) {
            friend = storyFriends.get(position - storyFriendStartIndex);
            nameChar.setVisibility(View.GONE);
            nameText.setText(friend.getDisplay_name());
        } else if (position >= recentFriendStartIndex && position < recentFriendStartIndex + recentFriends.size()) {
            friend = recentFriends.get(position - recentFriendStartIndex);
            nameChar.setVisibility(View.GONE);
            nameText.setText(friend.getDisplay_name());
        } else if (position >= allFriendStartIndex && position < allFriendStartIndex + allFriends.size()) {
            friend = allFriends.get(position - allFriendStartIndex);

            String thisFriendNameChar = friend.getFirstNameChar();
            nameChar.setText(thisFriendNameChar);
            nameText.setText(friend.getDisplay_name());

            // A first-character header shows on the first friend and wherever the character
            // differs from the row above, which groups rows only because allFriends arrives sorted
            // by name.
            if (position == allFriendStartIndex) {
                nameChar.setVisibility(View.VISIBLE);
            } else {
                AddFriend prevFriend = allFriends.get(position - allFriendStartIndex - 1);
                String prevFriendNameChar = prevFriend.getFirstNameChar();
                if (!thisFriendNameChar.equals(prevFriendNameChar)) {
                    nameChar.setVisibility(View.VISIBLE);
                } else {
                    nameChar.setVisibility(View.GONE);
                }
            }
        } else {
            throw new RuntimeException("position out of range， position " + position);
        }

        // The click listener reads this back from the view tag to learn which friend was tapped.
        holder.friend = friend;

        // Selection is matched by uid rather than by object, so a fresh AddFriend for the same
        // user still shows as checked.
        boolean isSelected = MsgReceiverManager.indexOfFriend(friend, selectedFriends) != -1;
        checkImage.setBackgroundResource(isSelected ? R.drawable.check_box_checked : R.drawable.check_box_normal);

    }

    class ViewHolder {
        /** item 的父View **/
        RelativeLayout rootLay;
        /** 名字前缀 **/
        TextView nameChar;
        /** 名字 **/
        TextView nameText;
        /** 是否选中 **/
        ImageView checkImage;
        /** 好友对象 **/
        AddFriend friend;
    }
}
