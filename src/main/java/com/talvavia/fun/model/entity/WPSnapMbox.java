/*
 * Extends a snap with sender name, avatar, location and ticket details parsed from the same server
 * JSON. fromJsonObject first runs the base parser, copies its result through the copy constructor,
 * then sets the extra fields, forces tickets to text media type and, for mbox snaps not yet opened
 * by the receiver, swaps the sender uid.
 */
package com.talvavia.fun.model.entity;

import com.google.gson.JsonObject;
import com.talvavia.fun.module.cameraresource.CameraResource;

public class WPSnapMbox extends WPSnap {
    private static final long serialVersionUID = -2500212912580533077L;
    /**
     * Real sender uid; set only in the mbox case of fromJsonObject, otherwise left at 0.
     */
    private int userUid;
    private String userName;
    private String avatarUrl;
    private double lat;
    private double lng;
    private boolean isTicket;
    private String ticketName;
    private String ticketDesc;
    private String ticketNum;
    private String ticketUseLocation;
    /**
     * Milliseconds, converted from the server's seconds.
     */
    private long ticketDeadline;
    private boolean fromMbox;

    public int getUserUid() {
        return userUid;
    }

    public void setUserUid(int userUid) {
        this.userUid = userUid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public boolean isTicket() {
        return isTicket;
    }

    public void setIsTicket(boolean isTicket) {
        this.isTicket = isTicket;
    }

    public String getTicketName() {
        return ticketName;
    }

    public void setTicketName(String ticketName) {
        this.ticketName = ticketName;
    }

    public String getTicketDesc() {
        return ticketDesc;
    }

    public void setTicketDesc(String ticketDesc) {
        this.ticketDesc = ticketDesc;
    }

    public String getTicketNum() {
        return ticketNum;
    }

    public void setTicketNum(String ticketNum) {
        this.ticketNum = ticketNum;
    }

    public String getTicketUseLocation() {
        return ticketUseLocation;
    }

    public void setTicketUseLocation(String ticketUseLocation) {
        this.ticketUseLocation = ticketUseLocation;
    }

    public long getTicketDeadline() {
        return ticketDeadline;
    }

    public void setTicketDeadline(long ticketDeadline) {
        this.ticketDeadline = ticketDeadline;
    }

    public boolean isFromMbox() {
        return fromMbox;
    }

    public void setFromMbox(boolean fromMbox) {
        this.fromMbox = fromMbox;
    }

    public WPSnapMbox() {
    }

    public WPSnapMbox(WPSnap snap) {
        super(snap);
    }

    /**
     * All extra keys are read without has checks, so each must be present or a getAs call on null
     * throws; is_ticket and from_mbox count as true only when equal to 1.
     */
    public static WPSnapMbox fromJsonObject(JsonObject obj, int curUid) {
        WPSnap snap = WPSnap.fromJsonObject(obj, curUid);
        WPSnapMbox magicSnap = new WPSnapMbox(snap);
        magicSnap.setUserName(obj.get("display_name").getAsString());
        magicSnap.setAvatarUrl(obj.get("avatar_url").getAsString());
        magicSnap.setLat(obj.get("lat").getAsDouble());
        magicSnap.setLng(obj.get("lng").getAsDouble());
        magicSnap.setIsTicket(obj.get("is_ticket").getAsInt() == 1);
        magicSnap.setTicketName(obj.get("t_name").getAsString());
        magicSnap.setTicketDesc(obj.get("t_desc").getAsString());
        magicSnap.setTicketNum(obj.get("t_num").getAsString());
        magicSnap.setTicketUseLocation(obj.get("t_loc").getAsString());
        magicSnap.setTicketDeadline(obj.get("t_deadline").getAsLong() * 1000);
        magicSnap.setFromMbox(obj.get("from_mbox").getAsInt() == 1);

        // This runs after the base parser chose the status and caption from the original media
        // type, so a received ticket sent as an image keeps STATUS_TOLOAD.
        if (magicSnap.isTicket()) {
            magicSnap.setMediaType(CameraResource.MEDIA_TYPE_TEXT);
        }

        int snapState = magicSnap.getSnapState();
        // Only a snap the current user received in server state 1 or 2 gets one of these statuses,
        // so sent and opened snaps are never rewritten.
        boolean isSnapFromMbox = (snapState == WPSnap.STATUS_TOLOAD || snapState == WPSnap.STATUS_LOADED);
        if (magicSnap.isFromMbox() && isSnapFromMbox) {
            //判断是不是从mbox拿过来的信
            magicSnap.setUserUid(magicSnap.getSendUid());
            magicSnap.setSendUid(WPSnap.MAGIC_UID);
        }

        return magicSnap;
    }
}
