package com.talvavia.fun.module.camerareceiver;

import java.util.ArrayList;

/**
 * selectedUids never contains STORY_UID; that choice arrives as addToMyStory. shareType is 0 when
 * no platform is chosen, otherwise 1 to 5.
 */
public interface MsgReceiverCallback {
    /**
     * 点击发送
     *
     * @param addToMyStory 是否添加到我的fun圈
     * @param selectedUids 选择的friends id
     * @param shareType
     */
    void onSend(ArrayList<Integer> selectedUids, boolean addToMyStory, int shareType);

    /**
     * 点击返回
     */
    void onBack();
}
