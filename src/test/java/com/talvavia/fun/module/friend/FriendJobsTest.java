/*
 * Robolectric tests drive the app's friend features through its real activities, against the stub
 * server `FunServer` and the stub address book `PhoneBook`. Users sign up one after another on one
 * simulated phone, with `logOut(openApp())` between them wherever the next step needs the previous
 * session closed. Each test reaches the friend page through `friendList`, picks rows by adapter
 * position with `row`, and checks the result three ways: on screen, on the stub server, and in the
 * current user's local database through `dbValue`. Work runs asynchronously, so each test advances
 * the main looper's clock with `pass` or `settle` and polls with `waitFor`. The `FriendFlipper`
 * and `FriendManagerNew` singletons and `ShadowDialog`'s latest dialog are shared across steps, so
 * the order of clicks matters.
 */
package com.talvavia.fun.module.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.ContactManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.main.LoginActivity;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.testing.AppTestCase;
import com.talvavia.fun.testing.Screens;
import com.talvavia.fun.testing.SnapSteps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubdevices.PhoneBook;
import stubserver.FunServer;

/**
 * The friend jobs, each from the start through the friend page that the
 * stories tab's title opens, with Alice, Bob, Carol and Dave on one phone one after the other.
 */
public class FriendJobsTest extends AppTestCase {

    /**
     * Phone numbers used as the logins of the four test users, with one password shared by all of
     * them.
     */
    private static final String A = "13800000021", B = "13800000022", C = "13800000023", D = "13800000024", PASS = "secret1";

    /** Alice logs in, finds Bob by his Fun ID and sends him a request with a description. */
    @Test
    public void searchUserByNameAndSendRequest() throws Exception {
        // Alice is logged out before Bob signs up, so that Bob's account is made on a phone with
        // no one logged in.
        final int alice = signUp(A, PASS, "Alice").getUid();
        logOut(openApp());
        final int bob = signUp(B, PASS, "Bob").getUid();
        // Gives Bob the Fun ID that the search further down looks for.
        named("bob_fun");
        logOut(openApp());
        // Logs Alice back in through the login screen, so the rest of the test runs as her.
        MainActivity main = Screens.logIn(A, PASS);
        ListView list = friendList(main);
        // Row 0 of the friend list holds the search entry, and clicking it opens the search popup
        // as a dialog.
        row(list, 0).findViewById(R.id.search_item_lay).performClick();
        // Takes the root view of the edit box, so that the later lookups reach every view in the
        // popup's window, including the result area.
        View search = ShadowDialog.getLatestDialog().findViewById(R.id.search_edit).getRootView();
        find(search, "bob_fun");
        // The popup must span the full width of the main window.
        assertEquals(main.getWindow().getDecorView().getWidth(), search.getWidth());
        assertTrue(search.findViewById(R.id.search_result_lay).isShown());
        assertEquals("bob_fun", text(search, R.id.search_name_tx));
        assertEquals("Bob", text(search, R.id.search_sign_tx));
        // The add button opens a second dialog for the description, and from here `dialog()`
        // returns that dialog rather than the search popup.
        search.findViewById(R.id.search_add_bt).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_edit)).setText("我是Alice");
        dialog().findViewById(R.id.dialog_sure).performClick();
        // The add is asynchronous, so the test waits until the follow is both recorded on the
        // server and cached in the local friend manager.
        waitFor("follow on server", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.follows(alice, bob) && FriendManagerNew.getInstance().isAddFriendUser(bob);
            }
        });
        // After a successful add, the button gives way to the 已添加 text.
        assertTrue(search.findViewById(R.id.search_add_tx).isShown());
        assertEquals("已添加", text(search, R.id.search_add_tx));
    }

    /** Bob asked; Alice sees the unread request, adds him back, renames him, deletes the record. */
    @Test
    public void incomingRequestIsAddedBackRenamedAndDeleted() throws Exception {
        final int alice = signUp(A, PASS, "Alice").getUid();
        final int bob = signUp(B, PASS, "Bob").getUid();
        // Bob signed up last, so `follow` sends his request, with this description, to Alice.
        follow(alice, "我是Bob");
        logOut(openApp());
        MainActivity main = Screens.logIn(A, PASS);
        ListView list = friendList(main);
        // Row 1 is the new-friends entry, and its badge shows while a request is unread.
        View requests = row(list, 1);
        assertTrue(requests.findViewById(R.id.friend_item_msg_num_tx).isShown());
        requests.findViewById(R.id.friend_item_other_lay).performClick();
        // Gives the flipper's page change half a second of looper time before the new-friend page
        // is read.
        pass(500);
        ListView rows = (ListView) FriendFlipper.getInstance().getView(FriendFlipper.view_new_friend).findViewById(R.id.new_friend_list);
        View row = row(rows, 0);
        assertEquals("Bob", text(row, R.id.name_tx));
        assertEquals("我是Bob", text(row, R.id.sign_tx));
        // An unread request row is drawn in `friend_uncheck_color`.
        assertEquals(app.getResources().getColor(R.color.friend_uncheck_color),
                ((ColorDrawable) row.findViewById(R.id.new_friend_item_lay).getBackground()).getColor());
        row.findViewById(R.id.add_bt).performClick();
        waitFor("Alice follows Bob back", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.follows(alice, bob) && FriendManagerNew.getInstance().isAddFriendUser(bob);
            }
        });
        assertTrue(row.findViewById(R.id.add_tx).isShown());

        // Clicking the row opens an options dialog. Choosing 编辑备注 replaces it with the remark
        // dialog, which is pre-filled with the current name, Bob.
        row.findViewById(R.id.new_friend_item_lay).performClick();
        clickText(dialog(), "编辑备注");
        View remark = dialog();
        assertEquals("Bob", ((EditText) remark.findViewById(R.id.dialog_edit)).getText().toString());
        ((EditText) remark.findViewById(R.id.dialog_edit)).setText("Bobby");
        remark.findViewById(R.id.dialog_sure).performClick();
        waitFor("remark on server", new Callable<Boolean>() {
            public Boolean call() {
                return "Bobby".equals(FunServer.displayName(alice, bob));
            }
        });
        // The row is fetched again, because the list may rebind its views after the name changes.
        assertEquals("Bobby", text(row(rows, 0), R.id.name_tx));

        row(rows, 0).findViewById(R.id.new_friend_item_lay).performClick();
        // 删除 leads to a second choice, 删除记录. After it the row must leave the adapter at once,
        // taking the count to 0, before the server answers.
        clickText(dialog(), "删除");
        clickText(dialog(), "删除记录");
        assertEquals(0, rows.getAdapter().getCount());
        waitFor("record kept as removed", new Callable<Boolean>() {
            public Boolean call() {
                // The request is kept in the local `request_friend` table with `removed` set to 1,
                // not deleted from it.
                return "1".equals(dbValue("select removed from request_friend where uid=?", "" + bob));
            }
        });
        // Returns to the main friend page. With the only request removed, the unread badge on row
        // 1 must be hidden.
        FriendFlipper.getInstance().getView(FriendFlipper.view_new_friend).findViewById(R.id.purple_title_back_lay).performClick();
        settle(100);
        assertTrue(!row(list, 1).findViewById(R.id.friend_item_msg_num_tx).isShown());
    }

    /** Bob is in Alice's address book and on Fun, Carol is not: Alice adds Bob and texts Carol. */
    @Test
    public void phoneContactsAreFoundAddedAndInvitedBySms() throws Exception {
        final int bob = signUp(B, PASS, "Bob").getUid();
        // Alice signs up last, so she is the current user when the app opens.
        final int alice = signUp(A, PASS, "Alice").getUid();
        // Bob's number matches his Fun account; Carol's number matches no account.
        PhoneBook.fill("Bob", B, "Carol", "13900000009");
        // The app opens straight into `MainActivity`, because Alice's login is still stored.
        MainActivity main = openApp().get();
        // Row 2 is the contacts entry, and its badge appears once the address book has been
        // matched against Fun users.
        View contacts = row(friendList(main), 2);
        waitFor("contact badge", new Callable<Boolean>() {
            public Boolean call() {
                return contacts.findViewById(R.id.friend_item_msg_num_tx).isShown();
            }
        });
        contacts.findViewById(R.id.friend_item_other_lay).performClick();
        final ListView rows = (ListView) FriendFlipper.getInstance().getView(FriendFlipper.view_contact).findViewById(R.id.phone_contacts_list);
        waitFor("contact list", new Callable<Boolean>() {
            public Boolean call() {
                // The list is ready when it is shown and holds exactly the two address-book
                // entries.
                return rows.isShown() && rows.getAdapter() != null && rows.getAdapter().getCount() == 2;
            }
        });
        View bobRow = row(rows, 0);
        assertEquals("Bob", text(bobRow, R.id.contact_name_tx_center));
        View carolRow = row(rows, 1);
        assertEquals("Carol", text(carolRow, R.id.contact_name_tx_center));
        assertTrue(carolRow.findViewById(R.id.contact_invite_bt).isShown());
        // The add button asks for confirmation, and the follow is only sent after `dialog_sure` is
        // clicked.
        bobRow.findViewById(R.id.contact_add_bt).performClick();
        dialog().findViewById(R.id.dialog_sure).performClick();
        waitFor("Alice follows Bob", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.follows(alice, bob);
            }
        });
        assertTrue(bobRow.findViewById(R.id.contact_add_tx).isShown());

        carolRow.findViewById(R.id.contact_invite_bt).performClick();
        // Inviting starts an SMS intent instead of calling the server. The bare number 13900000009
        // is expected as `smsto:+8613900000009`, with +86 put in front.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+8613900000009", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Fun"));
    }

    /** 推荐好友 lists Carol, and Alice adds her. */
    @Test
    public void recommendedUserIsAdded() throws Exception {
        final int carol = signUp(C, PASS, "Carol").getUid();
        // Carol signs up before Alice, so when Alice opens the list, Carol is the only other user
        // there is.
        final int alice = signUp(A, PASS, "Alice").getUid();
        MainActivity main = openApp().get();
        // Row 5 is the recommend entry.
        row(friendList(main), 5).findViewById(R.id.friend_item_other_lay).performClick();
        final ListView rows = (ListView) FriendFlipper.getInstance().getView(FriendFlipper.view_friend_recommend).findViewById(R.id.recommend_user_list);
        waitFor("recommendations", new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter().getCount() == 1;
            }
        });
        View row = row(rows, 0);
        assertEquals("Carol", text(row, R.id.recommend_item_top_tx));
        // Carol is listed with the 新加入Fun reason.
        assertEquals("新加入Fun", text(row, R.id.recommend_item_bottom_tx));
        row.findViewById(R.id.recommend_item_add_bt).performClick();
        waitFor("Alice follows Carol", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.follows(alice, carol);
            }
        });
        // The row is fetched again after the add, and its status text must now be shown.
        assertTrue(row(rows, 0).findViewById(R.id.recommend_item_status_tx).isShown());
    }

    /**
     * Alice's friend Bob has a row on the friend page: it shows the name her phone book gives
     * him once the contacts page has been opened, its send icon opens the camera for a snap to him;
     * then she renames him, and blocks him.
     */
    @Test
    public void friendRowSendsRenamesAndBlocks() throws Exception {
        // The address book is filled before the sign-ups, so Bob's number already carries the
        // local name `Bob 同事`.
        PhoneBook.fill("Bob 同事", B);
        final int bob = signUp(B, PASS, "Bob").getUid();
        final int alice = signUp(A, PASS, "Alice").getUid();
        // Alice, signed up last, follows Bob.
        follow(bob, "");
        MainActivity main = openApp().get();
        ListView list = friendList(main);
        // The contacts page is opened and then closed only so that the address-book names get
        // loaded. The friend row below shows `Bob 同事` only after that.
        row(list, 2).findViewById(R.id.friend_item_other_lay).performClick();
        final ListView contacts = (ListView) FriendFlipper.getInstance().getView(FriendFlipper.view_contact).findViewById(R.id.phone_contacts_list);
        waitFor("contact list", new Callable<Boolean>() {
            public Boolean call() {
                return contacts.isShown() && contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1;
            }
        });
        FriendFlipper.getInstance().getView(FriendFlipper.view_contact).findViewById(R.id.purple_title_back_lay).performClick();
        settle(100);
        // Seven rows: the six fixed entries at positions 0 to 5, and Bob at 6.
        assertEquals(7, list.getAdapter().getCount());
        FriendItemView row = (FriendItemView) row(list, 6);
        assertEquals("Bob", text(row, R.id.friend_list_item_name));
        // Clicking the name unfolds the row's operate panel.
        row.findViewById(R.id.friend_list_item_name).performClick();
        assertTrue(row.findViewById(R.id.friend_list_item_operate).isShown());
        assertEquals("Bob 同事", text(row, R.id.operate_fun_contact_name));
        // The send icon must switch to the centre (camera) page, hide the friend fragment, and
        // broadcast a personal-snap action whose `recvuid` is Bob's uid.
        row.findViewById(R.id.operate_send_msg).performClick();
        settle(100);
        assertEquals(MainTabView.PAGE_CENTER, main.getCurrentPage());
        assertTrue(!main.getFragmentManager().findFragmentByTag("friend").isVisible());
        assertEquals("" + bob, lastBroadcast("ACTION_SEND_PERSONAL_SNAP").getStringExtra("recvuid"));

        // The friend page was closed by the send, so it is opened again, and both the list and the
        // row are fetched fresh.
        list = friendList(main);
        row = (FriendItemView) row(list, 6);
        row.findViewById(R.id.friend_list_item_name).performClick();
        row.findViewById(R.id.operate_setting).performClick();
        clickText(dialog(), "编辑备注");
        ((EditText) dialog().findViewById(R.id.dialog_edit)).setText("Bobby");
        dialog().findViewById(R.id.dialog_sure).performClick();
        waitFor("remark on server", new Callable<Boolean>() {
            public Boolean call() {
                return "Bobby".equals(FunServer.displayName(alice, bob));
            }
        });
        // The row is fetched again after the rename, so the test reads the rebound view.
        row = (FriendItemView) row(list, 6);
        assertEquals("Bobby", text(row, R.id.friend_list_item_name));

        // The operate panel is still open after the rename, so the settings icon is clicked
        // directly.
        row.findViewById(R.id.operate_setting).performClick();
        clickText(dialog(), "拉黑");
        dialog().findViewById(R.id.dialog_sure).performClick();
        // Blocking drops Bob's row at once, taking the count from 7 to 6, before the server
        // confirms.
        assertEquals(6, list.getAdapter().getCount());
        waitFor("block on server and on the phone", new Callable<Boolean>() {
            public Boolean call() {
                // The block must reach both the server and the local `block` table.
                return FunServer.blocks(alice, bob) && ("" + bob).equals(dbValue("select uid from block where uid=?", "" + bob));
            }
        });
    }

    /**
     * Alice, on a new phone (none of her data on it), logs in: the refresh brings her friend,
     * her block, Bob's request and her address book's users; a resume then gets 304 and keeps all.
     */
    @Test
    public void loginSyncsFriendsRequestsBlocksAndContactsAndResumeKeepsThem() throws Exception {
        final int carol = signUp(C, PASS, "Carol").getUid();
        final int dave = signUp(D, PASS, "Dave").getUid();
        final int alice = signUp(A, PASS, "Alice").getUid();
        // Alice follows Carol and blocks Dave. Bob then signs up and sends Alice a request, which
        // gives her a friend, a block and a request to sync later.
        follow(carol, "");
        block(dave);
        logOut(openApp());
        final int bob = signUp(B, PASS, "Bob").getUid();
        follow(alice, "");
        logOut(openApp());
        // Deletes Alice's local database, named from her uid, and removes every key in
        // `funUidPref` that starts with her uid. Together these make the phone look new to her.
        // `commit` writes the preferences before the next step.
        app.deleteDatabase("db" + alice + ".db");
        SharedPreferences.Editor prefs = app.getSharedPreferences("funUidPref", 0).edit();
        for (String key : app.getSharedPreferences("funUidPref", 0).getAll().keySet()) {
            if (key.startsWith("" + alice)) prefs.remove(key);
        }
        prefs.commit();
        // Her address book holds only Bob, so exactly one recommended contact is expected after
        // the refresh.
        PhoneBook.fill("Bob", B);

        ActivityController<LoginActivity> login = SnapSteps.launch();
        SnapSteps.typeLogin(login, A, PASS);
        // `MainActivity` is built from the intent that the login screen started, as a device would
        // do after a manual login.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login.get()).getNextStartedActivity()).setup();
        final FriendManagerNew friends = FriendManagerNew.getInstance();
        // The first refresh is done only when all four parts have arrived: the friend, the block,
        // the request, and the one contact recommendation.
        waitFor("first refresh", new Callable<Boolean>() {
            public Boolean call() {
                return friends.isAddFriendUser(carol) && friends.isBlocked(dave) && friends.isRequestFriendUser(bob)
                        && ContactManager.getInstance().getRecommendFriendCount() == 1;
            }
        });
        ListView list = friendList(main.get());
        assertTrue(row(list, 1).findViewById(R.id.friend_item_msg_num_tx).isShown());
        assertTrue(row(list, 2).findViewById(R.id.friend_item_msg_num_tx).isShown());
        // Carol is the only friend, so she sits at row 6, just after the fixed entries.
        assertEquals("Carol", text(row(list, 6), R.id.friend_list_item_name));
        assertEquals("" + bob, dbValue("select uid from request_friend where uid=?", "" + bob));
        assertEquals("" + dave, dbValue("select uid from block where uid=?", "" + dave));
        // With no arguments, this reads the name column of the first `sys_contact` row.
        assertEquals("Bob", dbValue("select name from sys_contact"));

        // The refresh response's ETag is stored in `funPref` under the refresh URL as its key, and
        // it must be non-empty after the first refresh.
        String etag = app.getSharedPreferences("funPref", 0).getString("http://api.example/snap_api_v4/refresh", "");
        assertTrue(etag.length() > 0);
        // Pausing and resuming triggers another refresh. The stored ETag must be the same
        // afterwards, and nothing synced may be lost.
        main.pause().resume();
        settle(1000);
        assertEquals(etag, app.getSharedPreferences("funPref", 0).getString("http://api.example/snap_api_v4/refresh", ""));
        assertTrue(friends.isAddFriendUser(carol) && friends.isBlocked(dave) && friends.isRequestFriendUser(bob));
        // The request count stays at 1 after the second refresh.
        assertEquals(1, friends.getRequestMsgCount());
    }

    /**
     * Search rules: blank input offers 取消 and Enter does nothing; an unknown ID gives a centred
     * "用户不存在"; oneself has no add button; a blocked user reads 已拉黑; a friend gets the send
     * icon, which opens the camera for a snap to him and closes the friend page.
     */
    @Test
    public void searchResultDependsOnWhoIsFound() throws Exception {
        final int bob = signUp(B, PASS, "Bob").getUid();
        named("bob_fun");
        signUp(C, PASS, "Carol");
        named("carol_fun");
        // Carol's uid is read from the stub server, because this test does not keep `signUp`'s
        // result for her.
        final int carol = FunServer.user(C).get("uid").getAsInt();
        signUp(A, PASS, "Alice");
        named("alice_fun");
        // Alice signs up last, then follows Bob and blocks Carol, so that each search below finds
        // a user in a different relation to her.
        follow(bob, "");
        block(carol);
        MainActivity main = openApp().get();
        row(friendList(main), 0).findViewById(R.id.search_item_lay).performClick();
        View search = ShadowDialog.getLatestDialog().findViewById(R.id.search_edit).getRootView();
        EditText edit = (EditText) search.findViewById(R.id.search_edit);
        // Input of spaces only counts as blank, so the status button reads 取消 rather than 搜索.
        edit.setText("  ");
        assertEquals("取消", text(search, R.id.search_status_tx));
        // Pressing Enter on blank input must not start a search, so the loading image stays GONE.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.GONE, search.findViewById(R.id.search_loading_image).getVisibility());

        find(search, "nobody");
        waitFor("not found", new Callable<Boolean>() {
            public Boolean call() {
                return "用户不存在".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The not-found toast is centred, and no result area is shown.
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertEquals(View.GONE, search.findViewById(R.id.search_result_lay).getVisibility());

        find(search, "alice_fun");
        // Searching one's own ID shows neither the add button nor the send icon.
        assertEquals(View.GONE, search.findViewById(R.id.search_add_bt).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.search_send_msg).getVisibility());
        find(search, "carol_fun");
        assertEquals("已拉黑", text(search, R.id.search_add_tx));
        find(search, "bob_fun");
        // A friend has no add button, but the send icon is shown, and it leads to the same camera
        // page and broadcast as the friend row's send icon.
        assertEquals(View.GONE, search.findViewById(R.id.search_add_bt).getVisibility());
        search.findViewById(R.id.search_send_msg).performClick();
        settle(100);
        assertEquals(MainTabView.PAGE_CENTER, main.getCurrentPage());
        assertTrue(!main.getFragmentManager().findFragmentByTag("friend").isVisible());
        assertEquals("" + bob, lastBroadcast("ACTION_SEND_PERSONAL_SNAP").getStringExtra("recvuid"));
    }

    /**
     * Friend row rules: the team account's settings icon does nothing; a cancelled remark changes
     * nothing; 删除 unfollows and drops the row.
     */
    @Test
    public void friendRowSettingsKeepTheRulesOfEachFriend() throws Exception {
        final int bob = signUp(B, PASS, "Bob").getUid();
        final int alice = signUp(A, PASS, "Alice").getUid();
        follow(bob, "");
        // Alice follows Bob and uid 1. The list then has eight rows: the six fixed entries, Bob at
        // 6, and the account at 7 whose name must read Fun团队.
        follow(1, "");
        final ListView list = friendList(openApp().get());
        assertEquals(8, list.getAdapter().getCount());
        FriendItemView team = (FriendItemView) row(list, 7);
        assertEquals("Fun团队", text(team, R.id.friend_list_item_name));
        team.findViewById(R.id.friend_list_item_name).performClick();
        // The latest dialog is recorded beforehand. If it is the same object after the click, then
        // the settings icon opened no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        team.findViewById(R.id.operate_setting).performClick();
        assertTrue(ShadowDialog.getLatestDialog() == before);

        FriendItemView row = (FriendItemView) row(list, 6);
        row.findViewById(R.id.friend_list_item_name).performClick();
        row.findViewById(R.id.operate_setting).performClick();
        clickText(dialog(), "编辑备注");
        ((EditText) dialog().findViewById(R.id.dialog_edit)).setText("Bobby");
        // Cancelling the remark dialog must leave both the row and the server's display name,
        // still empty, unchanged.
        dialog().findViewById(R.id.dialog_cancel).performClick();
        settle(200);
        assertEquals("Bob", text(row(list, 6), R.id.friend_list_item_name));
        assertEquals("", FunServer.displayName(alice, bob));

        // The operate panel stays open after the cancel, so the settings icon is clicked directly.
        row(list, 6).findViewById(R.id.operate_setting).performClick();
        clickText(dialog(), "删除");
        dialog().findViewById(R.id.dialog_sure).performClick();
        // 删除 drops Bob's row at once, taking the count from 8 to 7, and the team row moves up to
        // position 6.
        assertEquals(7, list.getAdapter().getCount());
        waitFor("unfollow on server", new Callable<Boolean>() {
            public Boolean call() {
                return !FunServer.follows(alice, bob);
            }
        });
        assertEquals("Fun团队", text(row(list, 6), R.id.friend_list_item_name));
    }

    /**
     * Failure rules of adding: a refused add shows the server's words and brings the
     * button back 100 ms later; offline, nothing is sent and "网络没有连接" shows.
     */
    @Test
    public void failedAddsRestoreTheButton() throws Exception {
        final int alice = signUp(A, PASS, "Alice").getUid();
        final int bob = signUp(B, PASS, "Bob").getUid();
        // Bob requests Alice and then blocks her, so her add-back is refused by the server.
        follow(alice, "");
        block(alice);
        logOut(openApp());
        MainActivity main = Screens.logIn(A, PASS);
        row(friendList(main), 1).findViewById(R.id.friend_item_other_lay).performClick();
        final View row = row((ListView) FriendFlipper.getInstance().getView(FriendFlipper.view_new_friend).findViewById(R.id.new_friend_list), 0);
        row.findViewById(R.id.add_bt).performClick();
        waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "对方拒绝了你的添加".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Right after the refusal the added text is still shown. Once 150 ms pass, beyond the 100
        // ms delay, the add button must be back.
        assertTrue(row.findViewById(R.id.add_tx).isShown());
        pass(150);
        assertTrue(row.findViewById(R.id.add_bt).isShown());
        assertTrue(!row.findViewById(R.id.add_tx).isShown());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the phone offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        row.findViewById(R.id.add_bt).performClick();
        settle(100);
        assertEquals("网络没有连接", ShadowToast.getTextOfLatestToast());
        assertTrue(row.findViewById(R.id.add_bt).isShown());
        // Offline, the add is never sent: the toast shows, the button stays, and the server has no
        // follow.
        assertTrue(!FunServer.follows(alice, bob));
    }

    /**
     * Empty states: contacts refused → the permission tip; allowed but an empty
     * address book → the no-contact tip; nobody to recommend → the no-friend text.
     */
    @Test
    public void emptyListsShowTheirTips() throws Exception {
        signUp(A, PASS, "Alice");
        // The address book refuses access, so the contacts page must show the permission tip.
        PhoneBook.refuse();
        MainActivity main = openApp().get();
        ListView list = friendList(main);
        row(list, 2).findViewById(R.id.friend_item_other_lay).performClick();
        final View contacts = FriendFlipper.getInstance().getView(FriendFlipper.view_contact);
        waitFor("permission tip", new Callable<Boolean>() {
            public Boolean call() {
                return contacts.findViewById(R.id.permission_denied_tips).isShown();
            }
        });
        // Grants access with an empty address book, then goes back and reopens the contacts page,
        // so that it loads again.
        PhoneBook.fill();
        FriendFlipper.getInstance().showPrevious(main);
        row(list, 2).findViewById(R.id.friend_item_other_lay).performClick();
        final View again = FriendFlipper.getInstance().getView(FriendFlipper.view_contact);
        waitFor("no-contact tip", new Callable<Boolean>() {
            public Boolean call() {
                return again.findViewById(R.id.no_contact_tips).isShown();
            }
        });
        assertTrue(!again.findViewById(R.id.permission_denied_tips).isShown());

        FriendFlipper.getInstance().showPrevious(main);
        // Only Alice is signed up, so there is no one to recommend, and the recommend page shows
        // its no-friend text.
        row(list, 5).findViewById(R.id.friend_item_other_lay).performClick();
        final View recommend = FriendFlipper.getInstance().getView(FriendFlipper.view_friend_recommend);
        waitFor("no-friend text", new Callable<Boolean>() {
            public Boolean call() {
                return recommend.findViewById(R.id.recommend_no_friend_text).isShown();
            }
        });
    }

    // ---- steps ----

    /** The launcher as a device starts it; the restored login leads on to MainActivity. */
    static ActivityController<MainActivity> openApp() {
        // `LoginActivity` is started as the launcher would start it. With a stored login, it
        // starts `MainActivity` straight away. That intent is captured before the login activity
        // is torn down, then used to build the main activity.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        login.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Gives the main screen's start-up work 300 ms of looper time.
        settle(300);
        return main;
    }

    /** Stories tab → settings → 退出 → 确定; the start screen the app opens then replaces it. */
    static void logOut(final ActivityController<MainActivity> main) {
        // Opens the stories tab, then its settings page, and gives the page 200 ms before the
        // logout row is clicked.
        main.get().findViewById(R.id.table_left_lay).performClick();
        main.get().findViewById(R.id.story_title_setting_image).performClick();
        settle(200);
        main.get().findViewById(R.id.logout_lay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        // Logout is asynchronous. It is done when the main activity is finishing.
        waitFor("logout", new Callable<Boolean>() {
            public Boolean call() {
                return main.get().isFinishing();
            }
        });
        // Starts the screen that the main activity opened on logout, as a device would, and only
        // then destroys the main activity.
        Robolectric.buildActivity(LoginActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        main.pause().stop().destroy();
    }

    /** Stories tab, then its title's friend icon: the friend page's list. */
    static ListView friendList(MainActivity main) {
        // Each click gets some looper time, so that the tab switch and the page opening can run
        // before the list is read.
        main.findViewById(R.id.table_left_lay).performClick();
        settle(100);
        main.findViewById(R.id.story_title_friend_image).performClick();
        settle(200);
        return (ListView) FriendFlipper.getInstance().getView(FriendFlipper.view_friend_main).findViewById(R.id.main_friend_list);
    }

    /** The current user asks to be friends with uid, through the app's friend call. */
    static void follow(int uid, String desc) {
        User friend = new User();
        friend.setUid(uid);
        // A one-element array lets the anonymous callback set a flag that `waitFor` can read.
        final boolean[] done = new boolean[1];
        FriendHttpUtil.addFriend(friend, "", desc, new CommonCallback() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onFail(String msg) {
                // A server failure turns into a test failure, carrying the server's message.
                throw new AssertionError(msg);
            }
        });
        waitFor("follow " + uid, new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** Types an ID into the search popup, presses 搜索 and waits for the answer. */
    static void find(View search, String id) {
        ((EditText) search.findViewById(R.id.search_edit)).setText(id);
        // Non-blank input must turn the status button into 搜索 before it is clicked.
        assertEquals("搜索", text(search, R.id.search_status_tx));
        search.findViewById(R.id.search_status_tx).performClick();
        final View status = search.findViewById(R.id.search_status_tx);
        waitFor("search for " + id, new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once the status view is VISIBLE.
                return status.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The current user blocks uid, through the app's friend call. */
    static void block(int uid) {
        // Blocking takes an `AddFriend` entity, not the `User` that `follow` passes.
        AddFriend friend = new AddFriend();
        friend.setUid(uid);
        final boolean[] done = new boolean[1];
        FriendHttpUtil.blockFriend(friend, new CommonCallback() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onFail(String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor("block " + uid, new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** The last broadcast the app sent with this action. */
    Intent lastBroadcast(String action) {
        // Goes through every broadcast the app sent, keeps the last one whose action matches, and
        // fails with the action as its message if there is none.
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) last = i;
        }
        assertNotNull(action, last);
        return last;
    }

    /** The latest dialog's window. */
    static View dialog() {
        // Each dialog that opens becomes the latest one, so callers must call this again after
        // every click that opens another dialog.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void clickText(View root, String text) {
        // Finds the shown `TextView` with this exact text under `root`. It fails if there is none,
        // clicks it, and gives the result 50 ms.
        TextView v = SnapSteps.shownText(root, text);
        assertNotNull("\"" + text + "\" shown", v);
        v.performClick();
        settle(50);
    }

    static String text(View root, int id) {
        // The view with this id is cast to `TextView`, so the id must name one under `root`.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** One value the app stored in the current user's database, or null. */
    static String dbValue(String sql, String... args) {
        // Returns the first column of the first row, or null when the query has no rows. The
        // cursor is closed either way.
        Cursor c = WPStore.getInstance().getDB().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The shown row of a list at an adapter position (scrolled to it first). */
    static View row(ListView list, int position) {
        // `setSelection` scrolls the position into view, and `pass` lets the layout run. The child
        // index is counted from the first visible row: position 6 with first visible position 2 is
        // child 4.
        list.setSelection(position);
        pass(50);
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, v);
        return v;
    }

    /** Lets the main looper's clock run forward, so delayed posts run as they would on a device. */
    static void pass(long millis) {
        // Advances the looper in 20 ms steps, so the clock can overrun the request by up to 19 ms:
        // `pass(50)` runs steps at 0, 20 and 40, which is 60 ms, and `pass(150)` runs eight steps,
        // which is 160 ms.
        for (long t = 0; t < millis; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                // Each step also sleeps 5 ms of real time, giving other threads a chance to run.
                // An interrupt ends the wait early.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
