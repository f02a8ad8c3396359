/*
 * Orders per-friend story lists for sorting: empty lists come first, then lists by their last
 * story's create_time, newest first.
 */
package com.talvavia.fun.module.story;

import com.talvavia.fun.model.entity.Story;

import java.util.ArrayList;
import java.util.Comparator;

public class StoryListComparator implements Comparator<ArrayList<Story>> {

	public StoryListComparator() {
	}
	
	@Override
    public int compare(ArrayList<Story> lhs, ArrayList<Story> rhs) {
	    if(lhs.size() == 0 && rhs.size() == 0){
	    	return 0;
	    }else if(lhs.size() == 0){
	    	return -1;
	    }else if(rhs.size() == 0){
	    	return 1;
	    }
	    
	    long timefrist = lhs.get(lhs.size() - 1).getCreate_time();
	    long timeSecond = rhs.get(rhs.size() - 1).getCreate_time();
	    if(timefrist == timeSecond)
		{
			return 0;
		}
	    // Equal times return 0, and a later time in lhs returns -1 so that list sorts earlier.
	    return (timefrist > timeSecond) ? -1 : 1;
    }

}
