/*
 * Orders stories newest first by create time; equal times compare as 0, so a stable sort keeps
 * their existing order.
 */
package com.talvavia.fun.module.story;

import com.talvavia.fun.model.entity.Story;

import java.util.Comparator;

public class StoryRecentComparator implements Comparator<Story> {

	@Override
	public int compare(Story lhs, Story rhs) {
		long time1 = lhs.getCreate_time();
		long time2 = rhs.getCreate_time();
		if (time1 == time2) {
			return 0;
		} else {
			return time1 > time2 ? -1 : 1;
		}
	}

}
