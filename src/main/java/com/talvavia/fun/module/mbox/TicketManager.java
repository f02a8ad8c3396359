/*
 * Keeps the app-wide list of coupon snaps. The list is read from the file "ticket.data" when the
 * singleton is first built, and written back after every setTickets or addTicket. The unread count
 * is the list size minus a read count kept in PrefUidUtil, and updateReadNum marks everything as
 * read. Adding a coupon and updating the read count both broadcast "action_ticket_num_change".
 */
package com.talvavia.fun.module.mbox;

import android.content.Context;

import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.model.entity.WPSnapMbox;
import com.talvavia.fun.utils.FileObjectUtil;

import java.util.ArrayList;

public class TicketManager {

	public static final String TAG = TicketManager.class.getName();

	private ArrayList<WPSnapMbox> mTickets = new ArrayList<WPSnapMbox>();

	private static TicketManager mInstance;

	private TicketManager() {
		// If nothing can be read, the list simply starts empty.
		ArrayList<WPSnapMbox> ticks = (ArrayList<WPSnapMbox>) FileObjectUtil.readObject(FUNApplication.getInstance(), "ticket.data");
		if (ticks != null) {
			mTickets.clear();
			mTickets.addAll(ticks);
		}
	}

	/**
	 * Double-checked creation, so only the first caller reads the file.
	 */
	public static TicketManager getInstance() {
		if (mInstance == null) {
			synchronized (TicketManager.class) {
				if (mInstance == null) {
					mInstance = new TicketManager();
				}
			}
		}
		return mInstance;
	}

	public void onLogout() {
		mTickets.clear();
		// Dropping the instance makes the next getInstance reload the list from the file.
		mInstance = null;
	}

	public int getUnreadNum() {
		int readNum = PrefUidUtil.getInstance().getInt("ticket_read_num", 0);
		// With 5 coupons and 3 read, this gives 2; it is negative when the list is smaller than
		// the stored count.
		return mTickets.size() - readNum;
	}

	public void updateReadNum() {
		PrefUidUtil.getInstance().setInt("ticket_read_num", mTickets.size());
		BroadcastHelper.sendBroadCast("action_ticket_num_change");
	}

	public void setTickets(ArrayList<WPSnapMbox> snaps) {
		mTickets.clear();
		mTickets.addAll(snaps);
		save();
	}

	public void addTicket(WPSnapMbox ticket) {
		mTickets.add(ticket);
		save();
		BroadcastHelper.sendBroadCast("action_ticket_num_change");
	}

	public boolean ticketExists(WPSnapMbox ticket) {
		for (WPSnapMbox tick : mTickets) {
			// Coupons match by snap id with equals, so stored coupons need a non-null id.
			if (tick.getSnapId().equals(ticket.getSnapId())) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<WPSnapMbox> getTickets() {
		// Returns the live list, so changes made by callers are not saved until the next save.
		return mTickets;
	}

	public int getTicketNum() {
		return mTickets.size();
	}

	private void save() {
		Context context = FUNApplication.getInstance();
		FileObjectUtil.writeObject(context, "ticket.data", mTickets);
	}
}
