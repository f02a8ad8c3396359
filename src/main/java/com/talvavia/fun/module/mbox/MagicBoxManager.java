/*
 * Keeps a map of magic box snaps keyed by snap id, saves it to "magicsnap.data", and builds from
 * it a list of conversations, one per peer, sorted for display. Every path that changes the map
 * (upload, post callbacks, merging server snaps, downloads, timer expiry, deleting a conversation)
 * changes snapMap, writes it with saveSnapMap, then calls updateAndRefreshUI. That call rebuilds
 * mSnapList and the unread count and sends the "action_refresh_magic_snap" broadcast. A send goes
 * through onUploadStart, then onUploadSuccess or onUploadFailed, then postSnap, whose callback
 * sets the final state. updateSnapList asserts the main thread, so every caller of
 * updateAndRefreshUI must run there.
 */
package com.talvavia.fun.module.mbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.model.entity.WPSnapMbox;
import com.talvavia.fun.model.entity.WPSnapMultiple;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.cameraresource.CameraResourceTask;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.snap.SnapFileHelper;
import com.talvavia.fun.module.snap.SnapHttpUtil;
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
import java.util.Map.Entry;

public class MagicBoxManager {

    public static final String TAG = MagicBoxManager.class.getName();

    /**
     * The single source of truth, keyed by snap id and written to disk as a whole on every save.
     * The constructor replaces it with the deserialized map when the file exists.
     */
    protected HashMap<String, WPSnap> snapMap = new HashMap<String, WPSnap>();
    /**
     * One inner list per peer uid, rebuilt by updateSnapList. getSnapList hands out this same
     * instance, so holders see its contents change after each rebuild.
     */
    protected ArrayList<ArrayList<WPSnap>> mSnapList = new ArrayList<ArrayList<WPSnap>>();
    private static MagicBoxManager mInstance = null;
    /**
     * Counts conversations that hold at least one loaded snap, not the snaps themselves.
     */
    private int unreadSnapMsgNum = 0;
    private boolean justSendSnap = false;
    private boolean justGetNoReplyFromMagicBox = false;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the saved map on first use. The main-thread assertion makes the first getInstance call
     * main-thread only.
     */
    private MagicBoxManager() {
        ThreadUtil.assertMainThread();

        Context context = FUNApplication.getInstance();
        Object localSnapObject = FileObjectUtil.readObject(context, "magicsnap.data");
        if (localSnapObject != null) {
            // Unchecked cast of whatever object was read. A missing file leaves the empty map in
            // place.
            snapMap = (HashMap<String, WPSnap>) localSnapObject;
        }
        
        // Snaps left mid-transfer when the process stopped are reset: SENDING becomes SENDFAIL so
        // rePostSnaps can pick them up, and LOADING becomes TOLOAD. The corrected map is then
        // saved and the list rebuilt.
        Iterator<Entry<String, WPSnap>> it = snapMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, WPSnap> entry = it.next();
            WPSnap snap = entry.getValue();
            if (snap.getSnapState() == WPSnap.STATUS_SENDING) {
                snap.setSnapState(WPSnap.STATUS_SENDFAIL);
            }
            if (snap.getSnapState() == WPSnap.STATUS_LOADING) {
                snap.setSnapState(WPSnap.STATUS_TOLOAD);
            }
        }
        saveSnapMap();
        updateSnapList();
    }

    /**
     * Creates the instance lazily under the class lock. Creation reads from disk and rebuilds the
     * list.
     */
    public static MagicBoxManager getInstance() {
        if (mInstance == null) {
            synchronized (MagicBoxManager.class) {
                if (mInstance == null) {
                    mInstance = new MagicBoxManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Groups snapMap by peer uid, sorts the snaps in each group and the groups themselves, forces
     * the magic box conversation to the head, then publishes the result into mSnapList and
     * recomputes unreadSnapMsgNum.
     */
    private void updateSnapList() {
        ThreadUtil.assertMainThread();

        LogUtil.d(TAG, "updateSnapList start");
        ArrayList<ArrayList<WPSnap>> tmpSnapList = new ArrayList<ArrayList<WPSnap>>();
        HashMap<String, ArrayList<WPSnap>> tmpSnapListMap = new HashMap<String, ArrayList<WPSnap>>();
        Iterator<Entry<String, WPSnap>> it = snapMap.entrySet().iterator();
        
        while (it.hasNext()) {
            Entry<String, WPSnap> entry = it.next();
            WPSnap snap = entry.getValue();

            int uid = getUidBySnap(snap);

            // A snap whose peer is unknown to FriendManagerNew is left out of this rebuild, and a
            // remote lookup for that user is started.
            if (!FriendManagerNew.getInstance().userExists(uid)) {
                SnapHttpUtil.getRemoteUserInfo(uid);
                continue;
            }

            int snapState = snap.getSnapState();
            boolean isUnread = (snapState == WPSnap.STATUS_TOLOAD || snapState == WPSnap.STATUS_LOADED);
            // Casts every entry to WPSnapMbox. A ticket is listed only while unread, meaning in
            // state TOLOAD or LOADED.
            if (((WPSnapMbox) snap).isTicket() && !isUnread) {
                // continue不显示已读的票据
                continue;
            }

            // Groups are keyed by the uid as a string. tmpSnapList keeps groups in first-seen
            // order until the sort below. Each group gets at least one snap when it is created.
            ArrayList<WPSnap> snapList = tmpSnapListMap.get(uid + "");
            if (snapList == null) {
                snapList = new ArrayList<WPSnap>();
                tmpSnapListMap.put(uid + "", snapList);
                tmpSnapList.add(snapList);
            }
            snapList.add(snap);
        }
        
        for (ArrayList<WPSnap> sList : tmpSnapList) {
            // Orders by numeric state when the states differ and at most one is above LOADED. Two
            // LOADED snaps go oldest first. Any other pair with equal states, or with both states
            // above LOADED, goes newest first. Example: LOADED snaps created at 100 and 200 sort
            // as 100, 200; two snaps above LOADED at 100 and 200 sort as 200, 100.
            Collections.sort(sList, new Comparator<WPSnap>() {
                @Override
                public int compare(WPSnap ls, WPSnap rs) {
                    int result = -1;
                    if ((ls.getSnapState() > WPSnap.STATUS_LOADED && rs.getSnapState() > WPSnap.STATUS_LOADED) ||
                            ls.getSnapState() == rs.getSnapState()) {
                        if (ls.getSnapState() == rs.getSnapState() && ls.getSnapState() == WPSnap.STATUS_LOADED) {
                            result = (ls.getCreateTime() == rs.getCreateTime() ? 0 : (ls.getCreateTime() >= rs.getCreateTime() ? 1 : -1));
                        } else {
                            result = (ls.getCreateTime() == rs.getCreateTime() ? 0 : (ls.getCreateTime() <= rs.getCreateTime() ? 1 : -1));
                        }
                    } else {
                        result = (ls.getSnapState() >= rs.getSnapState() ? 1 : -1);
                    }
                    return result;
                }
            });
        }

        // Conversations are ordered by their newest createTime, most recent first.
        Collections.sort(tmpSnapList, new Comparator<ArrayList<WPSnap>>() {
            
            @Override
            public int compare(ArrayList<WPSnap> lhs, ArrayList<WPSnap> rhs) {
                long lc = getLatestSnap(lhs).getCreateTime();
                long rc = getLatestSnap(rhs).getCreateTime();
                return (lc == rc ? 0 : (lc > rc ? -1 : 1));
            }
        });

        // 魔盒账号一直处于第一位置 需要动态调整之
        boolean hasMagicItem = false;
        // The magic conversation is found by the peer uid of its first snap.
        int position = -1;
        for (int i = 0; i < tmpSnapList.size(); i++) {
            ArrayList<WPSnap> list = tmpSnapList.get(i);
            if (getUidBySnap(list.get(0)) == WPSnap.MAGIC_UID) {
                hasMagicItem = true;
                position = i;
                break;
            }
        }
        // Without any magic snaps, a placeholder WPSnapMbox holding only the sender and receiver
        // uids is inserted at the head. It never enters snapMap, so the list always starts with
        // the magic conversation.
        if (!hasMagicItem) {
            int curUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
            WPSnap snap = new WPSnapMbox();
            snap.setSendUid(curUid);
            snap.setRecvUid(WPSnap.MAGIC_UID);
            ArrayList<WPSnap> snapList = new ArrayList<WPSnap>();
            snapList.add(snap);
            tmpSnapList.add(0, snapList);
        } else {
            ArrayList<WPSnap> snapList = tmpSnapList.remove(position);
            tmpSnapList.add(0, snapList);
        }

        printSnapList("魔盒列表：", tmpSnapList);
        // Filling the existing list in place, rather than reassigning it, keeps the reference
        // returned by getSnapList valid.
        mSnapList.clear();
        mSnapList.addAll(tmpSnapList);

        // Example: three conversations with 2, 0 and 1 loaded snaps give 2.
        int unreadSnapNum = 0;
        for (ArrayList<WPSnap> item : mSnapList) {
            unreadSnapNum += (getUnreadNum(item) > 0 ? 1 : 0);
        }
        unreadSnapMsgNum = unreadSnapNum;
        LogUtil.d(TAG, "updateSnapList end");
    }

    /**
     * Debug dump. It casts each snap to WPSnapMbox, like updateSnapList does.
     */
    private void printSnapList(String header, ArrayList<ArrayList<WPSnap>> snapList) {
        LogUtil.d(TAG, "===================" + header + "=================");
        for (ArrayList<WPSnap> list : snapList) {
            for (WPSnap snap : list) {
                LogUtil.d(TAG,
                        "uid:" + getUidBySnap(snap) +
                        " snapState:" + snap.getSnapState() +
                        " snapId:" + snap.getSnapId() +
                        " sendUid:" + snap.getSendUid() +
                        " recvUid:" + snap.getRecvUid() +
                        " user:" + ((WPSnapMbox) snap).getUserName() +
                        " userId:" + ((WPSnapMbox) snap).getUserUid());
            }
            LogUtil.d(TAG, "- - - - - - - - - - - - - - - - - - - - -");
        }
        LogUtil.d(TAG, "========================== END ============================");
    }

    public ArrayList<ArrayList<WPSnap>> getSnapList() {
        return mSnapList;
    }

    public void setJustSendSnap(boolean justSendSnap) {
        this.justSendSnap = justSendSnap;
    }

    public boolean getJustSendSnap() {
        return justSendSnap;
    }

    public void setJustGetNoReplyFromMagicBox(boolean noReply) {
        this.justGetNoReplyFromMagicBox = noReply;
    }

    public boolean getJustGetNoReplyFromMagicBox() {
        return justGetNoReplyFromMagicBox;
    }

    private void saveSnapMap() {
        Context context = FUNApplication.getInstance();
        FileObjectUtil.writeObject(context, "magicsnap.data", snapMap);
    }

    public WPSnap getSnapBySnapId(String snapId) {
        return snapMap.get(snapId);
    }

    public int getUnreadSnapMsgNum() {
        return unreadSnapMsgNum;
    }

    /**
     * With the magic box off, returns one second past now. Otherwise returns the largest
     * createTime in snapMap, falling back to now when the map is empty or every createTime is 0.
     */
    public long getLastSnapTime() {
        long lastSnapTime = 0l;
        if (!MagicBoxStateManager.getInstance().isMagicBoxOn()) {
            lastSnapTime = System.currentTimeMillis() + 1000;
        } else {
            Iterator<Entry<String, WPSnap>> it = snapMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, WPSnap> entry = it.next();
                WPSnap snap = entry.getValue();
                if (snap.getCreateTime() > lastSnapTime) {
                    lastSnapTime = snap.getCreateTime();
                }
            }
            if (lastSnapTime == 0l) {
                lastSnapTime = System.currentTimeMillis();
            }
        }
        return lastSnapTime;
    }

    /**
     * Sends an uploaded or text snap to the server. Every callback saves the map and refreshes the
     * UI. Send files are deleted only on success or no-chance, and only when deleteResource is
     * set.
     */
    private void postSnap(final WPSnap snap, final boolean deleteResource) {
        LogUtil.d(TAG, "postSnap called");

        MagicBoxHttpUtil.postMagicSnap(snap, new MagicBoxHttpUtil.PostMagicSnapCallback() {
            @Override
            public void onSuccess(WPSnapMbox snapMbox, boolean haveChance, long createTime) {
                ThreadUtil.assertMainThread();

                MagicBoxStateManager.getInstance().setHaveChance(haveChance);

                // A snap sent to the magic box may come back with a reply. The reply is stored and
                // queued for download; a null reply raises the no-reply flag instead.
                if (snap.getRecvUid() == WPSnap.MAGIC_UID) {
                    if (snapMbox != null) {
                        snapMap.put(snapMbox.getSnapId(), snapMbox);
                        MagicDownloader.addDownloadSnap(snapMbox, true);
                    } else {
                        justGetNoReplyFromMagicBox = true;
                    }
                }

                snap.setSnapState(WPSnap.STATUS_DELIVERED);

                saveSnapMap();
                justSendSnap = true;
                updateAndRefreshUI();
                if (deleteResource) {
                    SnapFileHelper.deleteSnapSendFile(snap);
                }
            }

            // With no chance left, the snap is removed entirely rather than marked failed, and a
            // dialog is shown on MainActivity.mContext.
            @Override
            public void onNoChance() {

                LogUtil.i(TAG, "onNoChance");
                MagicBoxStateManager.getInstance().setHaveChance(false);
                snapMap.remove(snap.getSnapId());
                saveSnapMap();
                updateAndRefreshUI();
                if (deleteResource) {
                    SnapFileHelper.deleteSnapSendFile(snap);
                }

                MagicBoxDialogUtil.showMagicNoChanceDialog(MainActivity.mContext);
            }

            // Files are kept and the state becomes SENDFAIL, so rePostSnap can upload again.
            @Override
            public void onFail() {
                snap.setSnapState(WPSnap.STATUS_SENDFAIL);
                saveSnapMap();
                justSendSnap = true;
                updateAndRefreshUI();
            }
        });
    }

    /**
     * Removes every snap with this peer at once, before the server call, and saves. If deletion
     * fails the removed snaps are put back. Downloaded files of LOADED snaps are deleted only
     * after the server confirms.
     */
    public void clearSnap(int uid, boolean needBlock) {
        final ArrayList<WPSnap> deletedSnaps = new ArrayList<WPSnap>();
        Iterator<Entry<String, WPSnap>> it = snapMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, WPSnap> entry = it.next();
            WPSnap snap = entry.getValue();
            if (getUidBySnap(snap) == uid) {
                deletedSnaps.add(snap);
                it.remove();
            }
        }
        saveSnapMap();
        updateAndRefreshUI();

        MagicBoxHttpUtil.deleteMagicConversation(uid, needBlock, new CommonCallback() {
            
            @Override
            public void onSuccess() {
                for (WPSnap snap : deletedSnaps) {
                    if (snap.getSnapState() == WPSnap.STATUS_LOADED) {
                        SnapFileHelper.deleteSnapLoadFile(snap);
                    }
                }
            }
            
            @Override
            public void onFail(String msg) {
                ToastHelper.show("删除失败");
                for (WPSnap snap : deletedSnaps) {
                    snapMap.put(snap.getSnapId(), snap);
                }
                saveSnapMap();
                updateAndRefreshUI();
            }
        });
    }
    
    /**
     * Builds a SENDING snap for the just-encrypted files, stores and saves it, then refreshes the
     * UI. The caller passes the returned snap to onUploadSuccess or onUploadFailed. uids must hold
     * at least one entry, because the first is read unconditionally.
     */
    public WPSnap onUploadStart(CameraResource resource, ArrayList<Integer> uids, 
            String mediaEncryptedPath, String thumbEncryptedPath, String overlayPath) {
        
        LogUtil.d(TAG, "onUploadStart");
        
        boolean isSendMultiple = (uids.size() != 1);
        int senderUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        long createTime = new Date().getTime();
        
        long mediaSize = 0;
        // Text snaps have no media file, so their size stays 0.
        if (!CameraResource.isText(resource.getMediaType())) {
            mediaSize = FileUtil.getFileSize(mediaEncryptedPath);
        }

        // The int view time drops the fraction, which is kept separately through setViewTimeFloat.
        int viewTime = (int) resource.getViewTime();
        
        final WPSnap snap = new WPSnapMbox();
        snap.setMediaType(resource.getMediaType());
        snap.setViewTime(viewTime);
        snap.setViewTimeFloat(resource.getViewTime());
        snap.setSendUid(senderUid);
        snap.setRecvUid(uids.get(0));
        // The id joins sender, receiver and creation millis; sender 12, receiver 34 at time 1000
        // give "12_34_1000". Two sends to the same receiver in the same millisecond would share a
        // key.
        snap.setSnapId(senderUid + "_" + snap.getRecvUid() + "_" + createTime);
        snap.setCreateTime(createTime);
        snap.setUpdateTime(createTime);
        snap.setSnapState(WPSnap.STATUS_SENDING);
        snap.setMediaLocalUrl(mediaEncryptedPath);
        snap.setThumb_local_url(thumbEncryptedPath);
        snap.setOverlayLocalUrl(overlayPath);
        snap.setMediaSize(mediaSize);
        snap.setCaption_display_text(resource.getOverlayText());
        
        // With several recipients, the full uid list is stored and recvUid is replaced by
        // getRecvUidsSum.
        if (isSendMultiple) {
            WPSnapMultiple snapMultiple = (WPSnapMultiple) snap;
            snapMultiple.setRecvUids(uids);
            snapMultiple.setRecvUid(snapMultiple.getRecvUidsSum());
        }
        
        snapMap.put(snap.getSnapId(), snap);
        saveSnapMap();
        
        justSendSnap = true;
        updateAndRefreshUI();
        
        return snap;
    }
    
    /**
     * 用本地的snaps信息和服务端的snaps信息进行合并， 以服务端的为准,
     * 保持和服务端的一致性
     * */

    public void processServerSnaps(ArrayList<WPSnap> serverSnapList) {
        
        // Indexes the server list by snap id. A later duplicate id overwrites an earlier one.
        HashMap<String, WPSnap> serverSnapMap = new HashMap<String, WPSnap>();
        for (WPSnap s : serverSnapList) {
            serverSnapMap.put(s.getSnapId(), s);
        }
        
        Iterator<Entry<String, WPSnap>> it = snapMap.entrySet().iterator();
        
        while (it.hasNext()) {
            Entry<String, WPSnap> entry = it.next();
            String snapId = entry.getKey();
            WPSnap localSnap = entry.getValue();
            int localSnapState = localSnap.getSnapState();
            WPSnap serverSnap = serverSnapMap.get(snapId);

            // 以下为处理由于各种原因，删除了本地的已读snap，但是服务器没收到已读回调的情况
            if (localSnapState == WPSnap.STATUS_VIEWED && serverSnap != null &&
                    serverSnap.getSnapState() != WPSnap.STATUS_VIEWED) {
                MagicBoxHttpUtil.onMagicViewed(localSnap);
            }
            // Local snaps absent from the server are dropped, except those still SENDING or
            // SENDFAIL, which exist only locally.
            if (localSnapState != WPSnap.STATUS_SENDING && localSnapState != WPSnap.STATUS_SENDFAIL &&
                    serverSnap == null) {
                //删除本地snap消息
                it.remove();
            }
        }
        
        final ArrayList<WPSnap> toloadSnaps = new ArrayList<WPSnap>();
        
        for (WPSnap snap : serverSnapList) {
            String snapId = snap.getSnapId();

            // Ids new to the local map are added and queued for download.
            if (snapMap.get(snapId) == null) {
                snapMap.put(snapId, snap);
                toloadSnaps.add(snap);
                continue;
            } else {
                // A server state at or past FRIEND_VIEWED overwrites the local copy. The state
                // read next then comes from the server's snap.
                if (snap.getSnapState() >= WPSnap.STATUS_FRIEND_VIEWED) {
                    snapMap.put(snapId, snap);
                }

                int curUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
                int localSnapState = snapMap.get(snapId).getSnapState();
                int uid = getUidBySnap(snap);
                // uid equals curUid only when both the send and receive uids are the current user.
                // Such a snap, still DELIVERED locally, is replaced by the server copy and
                // downloaded.
                if (uid == curUid && localSnapState == WPSnap.STATUS_DELIVERED) {
                   snapMap.put(snapId, snap);
                   toloadSnaps.add(snap);
                }
            }
        }


        LogUtil.d(TAG, "start save magic snap");
        saveSnapMap();

        LogUtil.d(TAG, "start updateAndRefreshUI and refresh");
        // The merge runs on the calling thread, but the rebuild and the download requests are
        // posted to the main looper, because updateSnapList asserts the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateAndRefreshUI();
                for (WPSnap snap : toloadSnaps) {
                    MagicDownloader.addDownloadSnap(snap, false);
                }
            }
        });
    }

    /**
     * The uploaded URLs are saved before posting, so they persist even if the post never answers.
     */
    public void onUploadSuccess(WPSnap currentUploadSnap, String mediaUrl, String thumbUrl, String overlayUrl,
            boolean deleteResource) {

        LogUtil.d(TAG, "onUploadSuccess");

        currentUploadSnap.setMediaUrl(mediaUrl);
        currentUploadSnap.setThumb_url(thumbUrl);
        currentUploadSnap.setOverlayUrl(overlayUrl);
        saveSnapMap();

        postSnap(currentUploadSnap, deleteResource);
    }

    /**
     * Marks the snap SENDFAIL so rePostSnaps can retry it later, and shows a network error toast.
     */
    public void onUploadFailed(WPSnap currentUploadSnap) {
        
        LogUtil.d(TAG, "onUploadFailed");
        
        currentUploadSnap.setSnapState(WPSnap.STATUS_SENDFAIL);
        saveSnapMap();
        updateAndRefreshUI();
        ToastHelper.show("网络错误");
    }

    public void onSnapDownload(WPSnap s, boolean success) {
        // The state is set on the snap found by id in snapMap, not on the passed object. Ids no
        // longer present are ignored.
        WPSnap snap = snapMap.get(s.getSnapId());

        if (snap != null) {
            snap.setSnapState(success ? WPSnap.STATUS_LOADED : WPSnap.STATUS_TOLOAD);
            saveSnapMap();
            updateAndRefreshUI();
        }
    }
    
    /**
     * Only snaps in SENDFAIL are retried; any other state is skipped.
     */
    public void rePostSnaps(ArrayList<WPSnap> snapList) {
        for (WPSnap snap : snapList) {
            if (snap.getSnapState() == WPSnap.STATUS_SENDFAIL) {
                rePostSnap(snap);
            }
        }
    }
    
    /**
     * Text snaps are posted directly. Media snaps are uploaded again from their local files. If
     * the media file is gone, the snap is removed instead.
     */
    private void rePostSnap(final WPSnap snap) {

        snap.setSnapState(WPSnap.STATUS_SENDING);
        updateAndRefreshUI();
        
        if (snap.getMediaType() == CameraResource.MEDIA_TYPE_TEXT) {
            postSnap(snap, false);
        } else {
            if (!FileUtil.fileExists(snap.getMediaLocalUrl())) {
                snapMap.remove(snap.getSnapId());
                saveSnapMap();
                updateAndRefreshUI();
            } else {
                CameraResourceTask.uploadFiles(true, snap.getMediaLocalUrl(), snap.getThumb_local_url(),
                        snap.getOverlayLocalUrl(), snap.getMediaType(), new CameraResourceTask.FileUploadCallback() {
                            @Override
                            public void onFileUploadSuccess(String mediaUrl, String thumbUrl, String overlayUrl) {
                                // After a retried upload succeeds, the send files are deleted.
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
     * Marks the snap VIEWED and deletes its downloaded media, except for text. For a snap that
     * came from the box, sendUid is replaced by getUserUid, so getUidBySnap groups it under that
     * user afterwards.
     */
    public void onSnapTimerUp(WPSnap snap) {
        
        WPSnapMbox snapMbox = (WPSnapMbox) snap;
        snap.setSnapState(WPSnap.STATUS_VIEWED);
        if (snapMbox.isFromMbox()) {
            snap.setSendUid(((WPSnapMbox) snap).getUserUid());
        }
        saveSnapMap();
        if (snap.getMediaType() != CameraResource.MEDIA_TYPE_TEXT) {
            SnapFileHelper.deleteSnapLoadFile(snap);
        }
        updateAndRefreshUI();
    }

    /**
     * Clears the old instance's list so holders of getSnapList see it empty, then builds a fresh
     * instance from disk and broadcasts. Expects an instance to exist.
     */
    public static void onLogout() {
        TicketManager.getInstance().onLogout();
        mInstance.mSnapList.clear();
        mInstance = null;
        getInstance().updateAndRefreshUI();
    }

    /**
     * Drops the instance so the next getInstance reloads the map and rebuilds the list for the new
     * account.
     */
    public static void onLogin() {
        mInstance = null;
        getInstance().updateAndRefreshUI();
    }

    public void updateAndRefreshUI() {
        updateSnapList();
        BroadcastHelper.sendBroadCast("action_refresh_magic_snap");
    }

    /**
     * Broadcasts without rebuilding, so it shows mSnapList as last built.
     */
    public static void refreshUI() {
        BroadcastHelper.sendBroadCast("action_refresh_magic_snap");
    }

    /**
     * Returns the other party of the current user. Example: with current uid 5, a snap 5→9 and a
     * snap 9→5 both give 9.
     */
    public static int getUidBySnap(WPSnap snap) {
        int curUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        return (snap.getSendUid() == curUid ? snap.getRecvUid() : snap.getSendUid());
    }

    /**
     * Returns the snap with the largest createTime; on a tie the earlier one in the list wins. An
     * empty list throws, because the first element is read first.
     */
    public static WPSnap getLatestSnap(ArrayList<WPSnap> snapList) {
        WPSnap latestSnap = snapList.get(0);
        for (WPSnap s : snapList) {
            if (s.getCreateTime() > latestSnap.getCreateTime()) {
                latestSnap = s;
            }
        }
        return latestSnap;
    }

    /**
     * Only LOADED snaps count. TOLOAD snaps are not counted, though updateSnapList treats them as
     * unread when filtering tickets.
     */
    public static int getUnreadNum(ArrayList<WPSnap> snapList) {
        int unreadNum = 0;
        for (WPSnap s : snapList) {
            if (s.getSnapState() == WPSnap.STATUS_LOADED) {
                unreadNum++;
            }
        }
        return unreadNum;
    }

}
