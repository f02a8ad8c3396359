/*
 * Sorts phone contacts so the latest check time comes first. When two check times are equal, it
 * falls back to the same pinyin comparison the name comparator uses.
 */
package com.talvavia.fun.module.friend;

import com.talvavia.fun.model.entity.PhoneContact;
import com.talvavia.fun.utils.StringUtil;

import java.util.Comparator;

public class ContactTimeComparator implements Comparator<PhoneContact> {
    @Override
    public int compare(PhoneContact o1, PhoneContact o2) {
        long t1 = o1.getCheck_time();
        long t2 = o2.getCheck_time();

        if (t1 == t2) {
            String name1 = o1.getPinyin();
            String name2 = o2.getPinyin();
            return StringUtil.compare(name1, name2);
        }
        // A larger check time returns -1, so a contact checked at 200 sorts before one checked at
        // 100.
        return t1 > t2 ? -1 : 1;
    }
}
