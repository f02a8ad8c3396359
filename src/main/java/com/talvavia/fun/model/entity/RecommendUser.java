/*
 * Turns the recommended-user list of a JSON response into plain objects, each pairing a Gson-built
 * User with its recommendation text; nothing is stored in a table.
 */
package com.talvavia.fun.model.entity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class RecommendUser {

	private int uid;
	private User user = new User();
	private String desc = "";

	public static ArrayList<RecommendUser> parseRecommendUser(JsonObject data)
			throws Exception {
		Gson gson = new Gson();
		ArrayList<RecommendUser> recommendList = new ArrayList<RecommendUser>();
		// Needs an array under "recommend_user_info_list" whose items each hold a "user_info"
		// object and a "recommend_desc" string; any missing key or wrong type throws, and no
		// partial list is returned.
		JsonArray recommendBeans = data
				.getAsJsonArray("recommend_user_info_list");
		for (JsonElement bean : recommendBeans) {
			JsonObject element = bean.getAsJsonObject();
			JsonObject userObj = element.get("user_info").getAsJsonObject();
			String desc = element.get("recommend_desc").getAsString();
			User user = gson.fromJson(userObj, User.class);
			RecommendUser model = new RecommendUser();
			// uid is copied from the parsed user so callers can read it without calling getUser.
			model.setUid(user.getUid());
			model.setUser(user);
			model.setRecommend_desc(desc);
			recommendList.add(model);

		}

		return recommendList;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getRecommend_desc() {
		return desc;
	}

	public void setRecommend_desc(String recommend_desc) {
		this.desc = recommend_desc;
	}
}
