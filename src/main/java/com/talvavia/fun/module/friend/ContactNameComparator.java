/*
 * Orders phone contacts by their pinyin strings. The comparison rule itself comes from
 * StringUtil.compare, which receives both contacts' pinyin values directly.
 */
package com.talvavia.fun.module.friend;

import com.talvavia.fun.model.entity.PhoneContact;
import com.talvavia.fun.utils.StringUtil;

import java.util.Comparator;

public class ContactNameComparator implements Comparator<PhoneContact> {
    @Override
    public int compare(PhoneContact o1, PhoneContact o2) {
        String name1 = o1.getPinyin();
        String name2 = o2.getPinyin();
        return StringUtil.compare(name1, name2);
    }
}
