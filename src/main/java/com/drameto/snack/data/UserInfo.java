/*
 * Holds an auth token with a user's profile, visibility flags, counters and login-method flags.
 */
package com.drameto.snack.data;

public class UserInfo {

	public String authToken;
	public int userId;
	public String nickname;
    public String avatar;
	//注册用手机号
    public String phone;
	public int gender = 0;
	/**
	 * Visibility flags default to 1 and counters to 0; userExperience starts at 1.
	 */
	public int isOpenPosts = 1;

	public int isOpenPhone = 1;
	// 投稿照片数量
	public int photoCount = 0;
	// 一起吃的数量
	public int ateCount = 0;
	// 被想吃的数量
	public int beDesiredCount = 0;
	public int bePraisedCount = 0;
	public String remark;
    public boolean wechatLogin = false;
    public boolean weiboLogin = false;
    public int userExperience = 1;
}
