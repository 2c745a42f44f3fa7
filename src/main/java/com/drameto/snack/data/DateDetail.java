/*
 * Serializable detail record of one date: publisher, place, timing, status, and its participant
 * and image collections.
 */
package com.drameto.snack.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DateDetail implements Serializable{
    public int dateId;
    public String title;
    public String shareId;
    public String phone;
    public String address;
    /**
     * publishTime starts at 0 rather than null, checkStatus and userExp at 1, and showMember at
     * true.
     */
    public Long publishTime = 0L;
    public int status;
    public int checkStatus = 1;
    public int isopen;
    public int limitType;
    // 实际邀约人数
    public int inviteeCount;
    public long frequency;
    public String nickname;
    public String avatar;

    public String remark;
    public int payType;
    public int publisherId;
    //gender
    public int gender;
    //exp
    public int userExp = 1;
    public String userPhone;
    public String restName;
    public String poiId;
    public String cityCode;
    public Double lat;
    public Double lng;
    // 最新的联系方式
    public String latestPhone;
    public int number;
    public boolean showMember = true;
    public int commentCount;
    public int imageCount;
    public int price;
    public String punishment;
    /**
     * Collections start as empty instances, so callers can add to them without a null check.
     */
    public ArrayList<String> disheslist = new ArrayList<String>();
    public ArrayList<User> applicants = new ArrayList<User>();
    public ArrayList<User> confirmlist = new ArrayList<User>();
    public ArrayList<DateImage> iamges = new ArrayList<DateImage>();
    public HashMap<Integer, User> haseUser = new HashMap<Integer, User>();
    public String cover;
}
