/*
 * Serializable plain record of a card with photos and coordinates; unlike Card, it carries no
 * ORMLite annotations.
 */
package com.drameto.snack.db;

import java.io.Serializable;
import java.util.ArrayList;

public class DiscoverCard implements Serializable{
    public Integer uid;
    public String nickname;
    public String avatar;
    public String namecardImage;
    public ArrayList<Photo> images = new ArrayList<Photo>();
    public Integer id;
    public String restaurantName;
    public Long time;
    /**
     * Coordinates default to 0.0 when they are not set.
     */
    public double lat;
    public double lon;
    public int desireCount = 0;		// 对此名片感兴趣用户的总数
}
