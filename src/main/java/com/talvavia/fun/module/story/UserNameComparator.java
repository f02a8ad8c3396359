/*
 * Orders users by the strings PinYinUtil.getPinYin returns for their nicknames, compared by UTF-16
 * code unit with String.compareTo.
 */
package com.talvavia.fun.module.story;

import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.utils.PinYinUtil;

import java.util.Comparator;

public class UserNameComparator implements Comparator<User> {

	@Override
	public int compare(User lhs, User rhs) {
		String name1 = PinYinUtil.getPinYin(lhs.getNickname());
		String name2 = PinYinUtil.getPinYin(rhs.getNickname());

		return name1.compareTo(name2);
	}

}
