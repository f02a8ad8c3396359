/*
 * Snap sent to several receivers, turning the receiver uid list into comma-joined strings and a
 * sum.
 */
package com.talvavia.fun.model.entity;

import java.util.ArrayList;

public class WPSnapMultiple extends WPSnap {

    private static final long serialVersionUID = -5464756193923460074L;

    private ArrayList<Integer> recvUids;

    /**
     * 设置接收者Uid的列表
     */
    public void setRecvUids(ArrayList<Integer> uids) {
        recvUids = uids;
    }

    public ArrayList<Integer> getRecvUids() {
        return recvUids;
    }

    /**
     * 获取接收者Uid的String格式，用英文逗号隔开
     */
    public String getStringRecvUids() {
        String uids = "";
        for (Integer uid : recvUids) {
            uids = uids + uid + ",";
        }
        // [3,7] gives 3,7; an empty list leaves the end index at -1 and throws.
        return uids.substring(0, uids.length() - 1);
    }

    /**
     * 获取用来做key的SnapIds的String格式，用英文逗号隔开
     */
    public String getStringSnapIds() {
        String snapIds = "";
        for (Integer uid : recvUids) {
            // With sendUid 5 and createTime 1000, [3,7] gives 5_3_1000,5_7_1000.
            snapIds = snapIds + sendUid + "_" + uid + "_" + createTime + ",";
        }
        return snapIds.substring(0, snapIds.length() - 1);
    }

    public int getRecvUidsSum() {
        int ret = 0;
        for (int uid : recvUids) {
            // [3,7] gives 90.
            ret += uid * 9;
        }
        return ret;
    }
}
