package com.talvavia.fun.manager;

import com.talvavia.fun.model.entity.User;

/**
 * Holds the logged-in user. The user is kept in the current_login_user_info prefs through
 * User.saveToPref, and restored from there on first use.
 */
public class AccountManager {
    private static AccountManager mInstance;
    private User mUser;

    private AccountManager() {
    }

    public static synchronized AccountManager getInstance() {
        if (mInstance == null) {
            mInstance = new AccountManager();
        }
        return mInstance;
    }

    /**
     * Never null. With nobody logged in it is a blank User with uid 0.
     */
    public synchronized User getCurrentLoginUser() {
        if (mUser == null) {
            mUser = User.recoverFromPref();
        }
        return mUser;
    }

    /**
     * Logout passes a new User(), which also overwrites the saved record with uid 0.
     */
    public synchronized void setCurrentLoginUser(User user) {
        mUser = user == null ? new User() : user;
        mUser.saveToPref();
    }

    /**
     * Logged in means a uid from the server and a finished profile. A new account has no nickname
     * until the complete-profile page sets it, so login sends such a user there instead.
     */
    public boolean isLogin() {
        User user = getCurrentLoginUser();
        return user.getUid() != 0 && user.getNickname() != null && !"".equals(user.getNickname());
    }
}
