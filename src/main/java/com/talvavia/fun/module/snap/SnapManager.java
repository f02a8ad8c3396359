/*
 * Keeps the local store of snaps, the short-lived media messages sent and received, and turns it
 * into per-conversation lists for display. The single instance loads a map keyed by snap id from
 * "localsnap.data", and every mutating path ends the same way: change the map, write it back with
 * saveSnapMap, then rebuild the grouped list and broadcast a refresh through updateAndRefreshUI.
 * Sending runs onUploadStart, then onUploadSuccess or onUploadFailed, then postSnap. refreshSnap
 * merges the server's list into the map and queues downloads, whose results come back through
 * onSnapDownload. Map access is expected on the main thread, which several methods assert.
 */
package com.talvavia.fun.module.snap;

import android.content.Context;

import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.model.entity.WPSnapMultiple;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.cameraresource.CameraResourceTask;
import com.talvavia.fun.module.mbox.MagicBoxManager;
import com.talvavia.fun.module.mbox.MagicBoxStateManager;
import com.talvavia.fun.utils.FileObjectUtil;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ThreadUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SnapManager {
    public static final String TAG = "SnapManagerNew";
    /**
     * Set to true by the send paths (onUploadStart and both postSnap outcomes); within this class
     * it is only read by getJustSendSnap.
     */
    private boolean justSendSnap = false;

    /**
     * Number of conversations with unread snaps, plus one for the magic box, as last broadcast;
     * updateSnapList only broadcasts when a new count differs from this.
     */
    private int unreadSnapMsgNum = 0;

    /**
     * Result hook for refreshSnap; null is allowed there and simply skipped.
     */
    public interface UpdateCallback {
        void onSuccess();
        void onFail();
    }

    /**
     * Source of truth, keyed by snap id and mirrored to "localsnap.data" after each change;
     * mSnapList is only a derived view of it.
     */
    private HashMap<String, WPSnap> snapMap = new HashMap<>();
    /**
     * One inner list per counterpart uid, ordered for display; the outer object is never replaced,
     * only cleared and refilled, so callers of getSnapList keep seeing current data.
     */
    private ArrayList<ArrayList<WPSnap>> mSnapList = new ArrayList<>();

    private SnapManager() {
        ThreadUtil.assertMainThread();
        // The cast is unchecked; a stored object of another type would fail here rather than
        // later.
        Object localSnapObject = FileObjectUtil.readObject(FUNApplication.getInstance(), "localsnap.data");
        if (localSnapObject != null) {
            snapMap = (HashMap<String, WPSnap>) localSnapObject;
        }

        // 退出时 sendingStatus 变 sendFailedStatus
        Iterator<Map.Entry<String, WPSnap>> iterator = snapMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, WPSnap> entry = iterator.next();
            WPSnap snap = entry.getValue();

            // No upload or download survives a restart, so snaps still marked as in progress are
            // downgraded to states that a later retry or download can pick up.
            if (snap.getSnapState() == WPSnap.STATUS_SENDING) {
                snap.setSnapState(WPSnap.STATUS_SENDFAIL);
            }

            // 退出时 loading 变 toload
            if (snap.getSnapState() == WPSnap.STATUS_LOADING) {
                snap.setSnapState(WPSnap.STATUS_TOLOAD);
            }
        }

        // Persists the downgraded states at once so the file no longer holds any in-progress
        // state.
        saveSnapMap();
        updateSnapList();
    }


    private static SnapManager mInstance = null;

    public static SnapManager getInstance() {
        if (mInstance == null) {
            synchronized (SnapManager.class) {
                if (mInstance == null) {
                    // The constructor asserts the main thread, so the first call to getInstance
                    // must come from it.
                    mInstance = new SnapManager();
                }
            }
        }
        return mInstance;
    }

    // 从内存中得到snapList
    private void updateSnapList() {
        ThreadUtil.assertMainThread();

        LogUtil.d(TAG, "updateSnapList start");

        // 对uids分组存放到 snaplist
        ArrayList<ArrayList<WPSnap>> tmpSnapList = new ArrayList<>();

        // 分组
        HashMap<String, ArrayList<WPSnap>> tmpSnapListMap = new HashMap<>();

        Iterator<Map.Entry<String, WPSnap>> iterator = snapMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, WPSnap> entry = iterator.next();
            WPSnap snap = entry.getValue();
            // Groups by the other party's uid; a multi-recipient snap carries the sum of its
            // recipient uids as recvUid, so recipients 5 and 7 land under key "12", and such snaps
            // skip the friend validity check.
            int uid = getUidBySnap(snap);

            // 判断是否是群发snap或者snap的uid是否有效
            if (snap instanceof WPSnapMultiple || FriendManagerNew.getInstance().checkUidValid(uid)) {
                // 判断当前uid对应的snapList是否存在
                ArrayList<WPSnap> snapList = tmpSnapListMap.get(uid + "");
                if (snapList == null) {
                    snapList = new ArrayList<>();
                    tmpSnapListMap.put(uid + "", snapList);
                    // A list is only created when its first snap is added, so every inner list is
                    // non-empty, which getLatestSnap relies on in the outer sort.
                    tmpSnapList.add(snapList);
                }

                snapList.add(snap);
            }
        }

        // 对每个uid内的snap进行排序
        for (ArrayList<WPSnap> sList : tmpSnapList) {
            Collections.sort(sList, new Comparator<WPSnap>() {
                @Override
                public int compare(WPSnap ls, WPSnap rs) {
                    // Returning -1 by default means "ls first" whenever no branch below sets 0 or
                    // 1.
                    int result = -1;

                    // 步骤1:如果两个snap状态都在已加载之后，或者状态相同
                    if ((ls.getSnapState() > WPSnap.STATUS_LOADED && rs.getSnapState() > WPSnap.STATUS_LOADED) || (ls.getSnapState() == rs.getSnapState())) {
                        // 两个snap都是已加载：按创建时间正序
                        if (ls.getSnapState() == rs.getSnapState() && ls.getSnapState() == WPSnap.STATUS_LOADED) {
                            if (ls.getCreateTime() == rs.getCreateTime()) {
                                result = 0;
                            } else if (ls.getCreateTime() >= rs.getCreateTime()) {
                                result = 1;
                            }
                        } else {
                            // 步骤2:按创建时间倒序
                            if (ls.getCreateTime() == rs.getCreateTime()) {
                                result = 0;
                            } else if (ls.getCreateTime() <= rs.getCreateTime()) {
                                result = 1;
                            }
                        }
                    } else {
                        // 步骤3：按状态从小到大排序
                        if (ls.getSnapState() >= rs.getSnapState()) {
                            result = 1;
                        }
                    }
                    return result;
                }
            });
        }

        // 加入魔法宝盒会话
        if (MagicBoxStateManager.getInstance().isEmptyShow() && AccountManager.getInstance().isLogin()) {
            int currentUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
            long createTime = MagicBoxManager.getInstance().getLastSnapTime();
            // Synthetic entry for the magic box conversation; it is never put into snapMap, so it
            // is neither saved nor counted by clearSnap or checkFileInUse.
            WPSnap snap = new WPSnap();
            snap.setSendUid(currentUid);
            snap.setRecvUid(WPSnap.MAGIC_UID);
            snap.setCreateTime(createTime);

            ArrayList<WPSnap> snapList = new ArrayList<>();
            snapList.add(snap);

            // Adding at index 0 does not fix its position; the sort below places it by the magic
            // box's last snap time.
            tmpSnapList.add(0, snapList);
        }

        // 对每个用户的snaplist排序：最新snap的创建时间越新排在越前面
        Collections.sort(tmpSnapList, new Comparator<ArrayList<WPSnap>>() {
            @Override
            public int compare(ArrayList<WPSnap> lhs, ArrayList<WPSnap> rhs) {
                long lc = SnapManager.getLatestSnap(lhs).getCreateTime();
                long rc = SnapManager.getLatestSnap(rhs).getCreateTime();
                // Newest latest-snap first: conversations whose latest snaps have times 300 and
                // 200 compare as -1, so the 300 one comes first.
                return (lc == rc) ? 0 : ((lc > rc) ? -1 : 1);
            }
        });

        mSnapList.clear();
        mSnapList.addAll(tmpSnapList);

        // 计算未读消息
        int unread = 0;
        for (ArrayList<WPSnap> snaplist : mSnapList) {
            // Counts conversations rather than snaps: three LOADED snaps with one friend and none
            // with another add up to 1.
            unread += (SnapManager.getUnreadNum(snaplist) > 0) ? 1 : 0;
        }

        // 魔法宝盒有未读消息，计入未读数
        if (MagicBoxManager.getInstance().getUnreadSnapMsgNum() > 0) {
            unread++;
        }

        // 和原来不一致，发送广播
        if (unread != unreadSnapMsgNum) {
            unreadSnapMsgNum = unread;

            HashMap<String, String> data = new HashMap<>();
            data.put("unreadSnapNum", unread + "");
            // Receivers get the new count as a string under "unreadSnapNum".
            BroadcastHelper.sendBroadCast("com.talvavia.fun.snap_unread_num_change", data);
        }

        LogUtil.d(TAG, "updateSnapList end");
    }

    /**
     * Logging only: prints each conversation's snaps with a separator line after each group.
     */
    public void printSnapList(String header, ArrayList<ArrayList<WPSnap>> snapList) {
        LogUtil.d(TAG, "===================" + header + "=================");
        for (ArrayList<WPSnap> list : snapList) {
            for (WPSnap snap : list) {
                LogUtil.d(TAG, "uid:" + SnapManager.getUidBySnap(snap) + " snapState:" + snap.getSnapState() + " snapId:" + snap.getSnapId());
            }
            LogUtil.d(TAG, "- - - - - - - - - - - - - - - - - - - - -");
        }
        LogUtil.d(TAG, "========================== END ============================");
    }

    public ArrayList<ArrayList<WPSnap>> getSnapList() {
        return mSnapList;
    }

    /**
     * Counts only snaps in the LOADED state, meaning downloaded but not yet viewed here.
     */
    public static int getUnreadNum(ArrayList<WPSnap> snapList) {
        int unreadNum = 0;
        for (WPSnap s : snapList) {
            if (s.getSnapState() == WPSnap.STATUS_LOADED) {
                ++ unreadNum;
            }
        }
        return unreadNum;
    }

    public int getUnreadSnapMsgNum() {
        return unreadSnapMsgNum;
    }

    public WPSnap getSnapBySnapId(String snapId) {
        return snapMap.get(snapId);
    }

    public void setJustSendSnap(boolean justSendSnap) {
        this.justSendSnap = justSendSnap;
    }

    public boolean getJustSendSnap() {
        return this.justSendSnap;
    }

    // 获取最新的snap
    public static WPSnap getLatestSnap(ArrayList<WPSnap> snapList) {
        // Needs a non-empty list and throws otherwise; on equal times the earlier element in the
        // list wins.
        WPSnap latestSnap = snapList.get(0);
        for (WPSnap s : snapList) {
            if (s.getCreateTime() > latestSnap.getCreateTime()) {
                latestSnap = s;
            }
        }

        return latestSnap;
    }

    /**
     * 获取snap对应的对方uid
     */
    public static int getUidBySnap(WPSnap snap) {
        // Needs a logged-in user; for a snap a user sent to themselves both uids match and their
        // own uid is returned.
        int curUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        return (snap.getSendUid() == curUid) ? snap.getRecvUid() : snap.getSendUid();
    }

    /**
     * 文件下载结束的回调
     * @param s
     * @param success
     */
    public void onSnapDownload(WPSnap s, boolean success) {
        // 判断内存里有没有该snap
        WPSnap snap = snapMap.get(s.getSnapId());
        if (snap != null) {
            snap.setSnapState(success ? WPSnap.STATUS_LOADED : WPSnap.STATUS_TOLOAD);
            saveSnapMap();

            updateAndRefreshUI();
        }
    }

    private void saveSnapMap() {
        Context context = FUNApplication.getInstance();
        FileObjectUtil.writeObject(context, "localsnap.data", snapMap);
    }

    /**
     * 清空所有Snap
     */
    public void clearSnaps() {
        // Local only: unlike clearSnap, no server request is made and no media files are deleted.
        snapMap.clear();
        saveSnapMap();
        updateAndRefreshUI();
    }

    /**
     * 删除某好友的Snap会话
     */
    public void clearSnap(int uid) {
        // Snaps are removed from the map before the server replies, so the UI updates at once;
        // this list keeps them for file cleanup or restoring.
        final ArrayList<WPSnap> deletedSnaps = new ArrayList<>();

        // 从maps里删除，
        Iterator<Map.Entry<String, WPSnap>> iterator = snapMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, WPSnap> entry = iterator.next();
            WPSnap snap = entry.getValue();

            if (getUidBySnap(snap) == uid) {
                deletedSnaps.add(snap);
                iterator.remove();
            }
        }

        saveSnapMap();
        updateAndRefreshUI();

        // 发送删除请求
        SnapHttpUtil.deleteSnapConversation(uid, new SnapHttpUtil.DeleteSnapConversationCallback() {
            @Override
            public void onSuccess() {
                // 删除这个会话中所有已加载的文件
                for (WPSnap snap : deletedSnaps) {
                    if (snap.getSnapState() == WPSnap.STATUS_LOADED) {
                        // Only LOADED snaps are deleted here; the files of viewed non-text snaps
                        // were removed in onSnapTimerUp.
                        SnapFileHelper.deleteSnapLoadFile(snap);
                    }
                }
            }

            @Override
            public void onFail() {
                ToastHelper.show("删除失败");
                // 添加回去
                for (WPSnap snap: deletedSnaps) {
                    // Puts each removed snap back under its id and shows the conversation again.
                    snapMap.put(snap.getSnapId(), snap);
                }
                saveSnapMap();
                updateAndRefreshUI();
            }
        });
    }

    /**
     * 收到的Snap倒计时结束
     */
    public void onSnapTimerUp(final WPSnap snap) {
        // 1 首先改变状态
        // 2 删除本地图
        snap.setSnapState(WPSnap.STATUS_VIEWED);

        saveSnapMap();

        // 删除本地资源，文本snap除外
        if (snap.getMediaType() != CameraResource.MEDIA_TYPE_TEXT) {
            SnapFileHelper.deleteSnapLoadFile(snap);
        }

        updateAndRefreshUI();
    }

    /**
     * 判断文件是否被snap使用
     */
    public boolean checkFileInUse(String path) {
        ThreadUtil.assertMainThread();
        // 遍历所有snap的本地文件路径
        Iterator<Map.Entry<String, WPSnap>> iterator = snapMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, WPSnap> entry = iterator.next();
            WPSnap snap = entry.getValue();

            // Only the media path is checked, not thumbnail or overlay paths; path must be
            // non-null because equals is called on it.
            if (path.equals(snap.getMediaLocalUrl())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 开始上传回调（更新本地状态，本地先保存起来）
     */
    public WPSnap onUploadStart(CameraResource cr,
                            ArrayList<Integer> uids,
                            String mediaEncryptedPath,
                            String thumbEncryptedPath,
                            String overlayPath) {
        LogUtil.d(TAG, "onUploadStart");

        // Any count other than one becomes a multi-recipient snap, but uids.get(0) below means the
        // list must not be empty.
        boolean isSnapMultiple = uids.size() != 1;
        int sendUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        long time = (new Date()).getTime();

        // Text snaps have no media file, so their size is 0.
        long mediaSize = CameraResource.isText(cr.getMediaType()) ? 0 : FileUtil.getFileSize(mediaEncryptedPath);
        int viewTime = (int)cr.getViewTime();

        WPSnap snap = isSnapMultiple ? new WPSnapMultiple() : new WPSnap();

        snap.setMediaType(cr.getMediaType());
        snap.setViewTime(viewTime);
        snap.setViewTimeFloat(cr.getViewTime());
        snap.setSendUid(sendUid);
        snap.setRecvUid(uids.get(0));
        // The id is built from the first recipient before a multi snap's recvUid is replaced:
        // sender 10, recipients [5, 7] at time T give "10_5_T" while recvUid becomes 12.
        snap.setSnapId(sendUid + "_" + snap.getRecvUid() + "_" + time);
        snap.setCreateTime(time);
        snap.setUpdateTime(time);
        snap.setSnapState(WPSnap.STATUS_SENDING);
        snap.setMediaLocalUrl(mediaEncryptedPath);
        snap.setThumb_local_url(thumbEncryptedPath);
        snap.setOverlayLocalUrl(overlayPath);
        snap.setMediaSize(mediaSize);
        snap.setCaption_display_text(cr.getOverlayText());

        if (isSnapMultiple) {
            ((WPSnapMultiple)snap).setRecvUids(uids);
            // 群发时接收者id为所有接收者uid之和
            ((WPSnapMultiple)snap).setRecvUid(((WPSnapMultiple)snap).getRecvUidsSum());
        }

        // 这里先保存到内存和文件，防止应用退出
        snapMap.put(snap.getSnapId(), snap);
        // Saved while still SENDING so that, if the app exits mid-upload, the constructor turns it
        // into SENDFAIL and it can be resent.
        saveSnapMap();

        justSendSnap = true;

        updateAndRefreshUI();

        // The caller passes this same instance to onUploadSuccess or onUploadFailed.
        return snap;
    }

    /**
     * 上传成功，回调（更新本地、保存（调用post请求）、刷新界面）
     */
    public void onUploadSuccess(WPSnap currentUploadSnap,
                                String mediaUrl,
                                String thumbUrl,
                                String overlayUrl,
                                boolean deleteResource) {
        LogUtil.d(TAG, "onUploadSuccess");
        currentUploadSnap.setMediaUrl(mediaUrl);
        currentUploadSnap.setThumb_url(thumbUrl);
        currentUploadSnap.setOverlayUrl(overlayUrl);
        // State stays SENDING here; postSnap sets it to DELIVERED or SENDFAIL once the server
        // answers.
        saveSnapMap();

        // 发送snap
        postSnap(currentUploadSnap, deleteResource);
    }

    /**
     * 上传失败回调（更新状态、保存、刷新）
     */
    public void onUploadFailed(WPSnap currentUploadSnap) {
        LogUtil.d(TAG, "onUploadFailed");

        currentUploadSnap.setSnapState(WPSnap.STATUS_SENDFAIL);
        saveSnapMap();
        updateAndRefreshUI();

        ToastHelper.show("网络错误");
    }

    public void rePostSnaps(ArrayList<WPSnap> snapList) {
        for (WPSnap snap : snapList) {
            // Only failed snaps are retried; snaps in any other state in the list are left alone.
            if (snap.getSnapState() == WPSnap.STATUS_SENDFAIL) {
                rePostSnap(snap);
            }
        }
    }

    /**
     * 若发送失败，重新发送，再上传一次（更新本地，刷新界面）
     */
    private void rePostSnap(final WPSnap snap) {
        // Set in memory only; the next save in this flow persists it.
        snap.setSnapState(WPSnap.STATUS_SENDING);
        updateAndRefreshUI();

        if (snap.getMediaType() == CameraResource.MEDIA_TYPE_TEXT) {
            // Text snaps have no files to upload, so they go straight to the post request and
            // there is nothing to delete afterwards.
            postSnap(snap, false);
        } else {
            if (!FileUtil.fileExists(snap.getMediaLocalUrl())) {
                // With its media file gone the snap cannot be resent, so it is dropped from the
                // store entirely.
                snapMap.remove(snap.getSnapId());
                saveSnapMap();
                updateAndRefreshUI();
            } else {
                CameraResourceTask.uploadFiles(true, snap.getMediaLocalUrl(), snap.getThumb_local_url(), snap.getOverlayLocalUrl(),
                        snap.getMediaType(), new CameraResourceTask.FileUploadCallback() {
                    @Override
                    public void onFileUploadSuccess(String mediaUrl, String thumbUrl, String overlayUrl) {
                        // Passes true so the sent files are deleted after a successful post.
                        onUploadSuccess(snap, mediaUrl, thumbUrl, overlayUrl, true);
                    }

                    @Override
                    public void onFileUploadFailed() {
                        onUploadFailed(snap);
                    }
                });
            }
        }
    }

    /**
     * 发送snap回调（更新本地数组里面的uid和时间、状态、保存）
     * @param snap
     * @param deleteResource 是否删除发送snap地址
     */
    private void postSnap(WPSnap snap, final boolean deleteResource) {
        SnapHttpUtil.postSnap(snap, new SnapHttpUtil.PostSnapCallback() {
            @Override
            public void onSuccess(long createTime, boolean needRefresh) {
                ThreadUtil.assertMainThread();

                if (snap instanceof WPSnapMultiple) {
                    // 移除原始本地临时的snap
                    snapMap.remove(snap.getSnapId());

                    // 复制拆分多条,并添加到本地快照
                    WPSnapMultiple snapMultiple = (WPSnapMultiple) snap;
                    ArrayList<Integer> uids = snapMultiple.getRecvUids();

                    WPSnap s;
                    for (Integer uid : uids) {
                        s = new WPSnap(snap);
                        s.setRecvUid(uid);
                        // The id is built from the copy's createTime before it is overwritten with
                        // the server's createTime on the next lines.
                        s.setSnapId(s.getSendUid() + "_" + s.getRecvUid() + "_" + s.getCreateTime());
                        s.setSnapState(WPSnap.STATUS_DELIVERED);
                        s.setCreateTime(createTime);

                        snapMap.put(s.getSnapId(), s);
                    }
                } else {
                    snap.setSnapState(WPSnap.STATUS_DELIVERED);
                    snap.setCreateTime(createTime);
                }

                saveSnapMap();
                justSendSnap = true;
                updateAndRefreshUI();

                // needRefresh时重新拉取snap
                if (needRefresh) {
                    // Null callback: the follow-up refresh reports nothing back to this method.
                    refreshSnap(null);
                }

                // 删除发送snap的本地资源
                if (deleteResource) {
                    // Receives the original snap, the one holding the local send paths, even in
                    // the multi-recipient case.
                    SnapFileHelper.deleteSnapSendFile(snap);
                }
            }

            @Override
            public void onFail(int code) {
                // Stays in the store as SENDFAIL so rePostSnaps can pick it up.
                snap.setSnapState(WPSnap.STATUS_SENDFAIL);
                saveSnapMap();

                justSendSnap = true;
                updateAndRefreshUI();
            }
        });
    }

    /**
     * 刷新snap UI变化:
     * 1、本地已有的snap：一般按本地的状态
     * 2、本地没有的：本地需要保存（按服务器的状态）,并下载
     **/
    public void refreshSnap(final UpdateCallback callback) {
        // 从服务器拉取所有snap
        SnapHttpUtil.refreshSnap(new SnapHttpUtil.RefreshSnapCallback() {
            @Override
            public void onSuccess(ArrayList<WPSnap> serverSnapList) {
                ThreadUtil.assertMainThread();
                LogUtil.d(TAG, "----->refreshSnap serverSnapList="+ serverSnapList);
                if (serverSnapList == null) {
                    // A null list leaves the local store untouched and only asks the UI to redraw.
                    BroadcastHelper.sendBroadCast("com_talvavia_fun : action_refresh_snap");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    HashMap<String, WPSnap> serverSnapMap = new HashMap<>();
                    for (WPSnap s : serverSnapList) {
                        serverSnapMap.put(s.getSnapId(), s);
                    }

                    // 遍历：以前存在，这次删除了的(需要删除本地)
                    Iterator iterator = snapMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        String snapId = (String)entry.getKey();
                        WPSnap localSnap = (WPSnap)entry.getValue();
                        int localSnapState = localSnap.getSnapState();

                        // 找到服务器中相同snapid的snap
                        WPSnap serverSnap = serverSnapMap.get(snapId);

                        // 本地已查看，服务器还没标记为已查看，通知服务器
                        if (localSnapState == WPSnap.STATUS_VIEWED && serverSnap != null && serverSnap.getSnapState() != WPSnap.STATUS_VIEWED) {
                            SnapHttpUtil.onSnapViewed(localSnap);
                        }

                        // 本地snap没在发送中和发送失败的，但是serversnap已被删除，本地也要删除
                        if (localSnapState != WPSnap.STATUS_SENDING && localSnapState != WPSnap.STATUS_SENDFAIL) {
                            if (serverSnap == null) {
                                // Removing through the iterator is required while walking the
                                // map's entries.
                                iterator.remove();
                            }
                        }
                    }


                    ArrayList<WPSnap> toloadSnaps = new ArrayList<>();

                    // 服务器刷新来后，本地没找到的，保存到本地，下载
                    for (WPSnap snap : serverSnapList) {
                        String snapId = snap.getSnapId();
                        // 本地没找到的，保存到本地，下载
                        if (snapMap.get(snapId) == null) {
                            // Unknown ids are stored with the server's state and queued for
                            // download.
                            snapMap.put(snapId, snap);
                            toloadSnaps.add(snap);
                        } else {
                            // 本地有的，服务器状态为好友已查看及之后时，以服务器状态为准
                            if (snap.getSnapState() >= WPSnap.STATUS_FRIEND_VIEWED) {
                                snapMap.put(snapId, snap);
                            }

                            // 发给自己的snap，本地仍为已送达状态时，以服务器为准并下载
                            int curUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
                            // Read after the possible replacement above, so a snap just replaced
                            // reports the server's state here.
                            int localSnapState = snapMap.get(snapId).getSnapState();
                            // Applies to snaps sent to oneself, whose counterpart uid is the
                            // current user: the server copy replaces a local DELIVERED one so it
                            // can be downloaded.
                            if (SnapManager.getUidBySnap(snap) == curUid && localSnapState == WPSnap.STATUS_DELIVERED) {
                                snapMap.put(snapId, snap);
                                toloadSnaps.add(snap);
                            }
                        }
                    }

                    saveSnapMap();

                    // 更新列表并刷新UI
                    updateAndRefreshUI();

                    // 下载snap
                    for (WPSnap snap : toloadSnaps) {
                        SnapDownloader.addDownloadSnap(snap, false);
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }

            @Override
            public void onFail(int code) {
                ToastHelper.show("网络异常");
                if (callback != null) {
                    callback.onFail();
                }
            }
        });
    }


    /**
     * 更新列表，刷新UI
     */
    public void updateAndRefreshUI() {
        // Rebuilds mSnapList and the unread count before the broadcast so receivers read fresh
        // data.
        updateSnapList();
        LogUtil.d(TAG, "---->updateAndRefreshUI sendBroadCast ACTION_REFRESH_SNAP");
        BroadcastHelper.sendBroadCast("com_talvavia_fun : action_refresh_snap");
    }

    /**
     * Broadcasts without rebuilding the list, for callers whose data is already current.
     */
    public static void refreshUI() {
        BroadcastHelper.sendBroadCast("com_talvavia_fun : action_refresh_snap");
    }

    public static void onLogout() {
        MagicBoxManager.onLogout();

        // Clears the old list object first, because callers that hold it from getSnapList would
        // otherwise keep showing it; mInstance must already exist or this throws.
        mInstance.mSnapList.clear();
        mInstance = null;
        // A new instance rereads "localsnap.data" and rebuilds its list before the refresh
        // broadcast.
        getInstance().updateAndRefreshUI();
        SnapLocationHelper.clearLocation();
    }

    public static void onLogin() {
        MagicBoxManager.onLogin();

        // Discards the current instance so the next one reloads the store and regroups it for the
        // user now logged in.
        mInstance = null;
        getInstance().updateAndRefreshUI();
    }
}
