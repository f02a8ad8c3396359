/*
 * Sorts friend requests newest first by timestamp. A larger timestamp returns -1, so 300 comes
 * before 200, and equal timestamps compare as 0.
 */
package com.talvavia.fun.module.friend;

import com.talvavia.fun.model.entity.RequestFriend;

import java.util.Comparator;

public class FriendTimeComparator implements Comparator<RequestFriend> {

    @Override
    public int compare(RequestFriend lhs, RequestFriend rhs) {
        long timeLeft = lhs.getTimestamp();
        long timeRight = rhs.getTimestamp();
        return timeLeft == timeRight ? 0 : (timeLeft < timeRight ? 1 : -1);
    }

}
