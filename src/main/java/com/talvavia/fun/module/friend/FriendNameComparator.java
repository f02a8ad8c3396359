/*
 * Orders friends by full-name pinyin using plain String.compareTo. The ordering is case-sensitive,
 * and both pinyin values must be non-null.
 */
package com.talvavia.fun.module.friend;

import com.talvavia.fun.model.entity.AddFriend;

import java.util.Comparator;

public class FriendNameComparator implements Comparator<AddFriend> {
    @Override
    public int compare(AddFriend lhs, AddFriend rhs) {
        String name1 = lhs.getFullNamePinyin();
        String name2 = rhs.getFullNamePinyin();
        return name1.compareTo(name2);
    }
}
