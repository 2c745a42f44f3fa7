/*
 * Serializable restaurant profile whose strings default to empty, or to "-" for price range,
 * parking and booking, so those fields are non-null until overwritten.
 */
package com.drameto.snack.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Restaurant implements Serializable {
    public String poiId = "";
    public String cityCode = "";
    public String city = "";
    /**
     * Coordinates start at 0.0 rather than null.
     */
    public Double lat = 0.0;
    public Double lng = 0.0;
    public String name = "";
    public String address = "";
    public String phone = "";
    public String businessHours = "";
    public String priceRange = "-";
    public String cardSupported = "";
    public String deliverySupported = "";
    public String wifi = "";
    public String parkingInfo = "-";
    public String area = "";
    public String businessArea = "";
    public String bookingInfo = "-";
    public boolean nightSnack = false;

    public Integer collected = 0;
    public Integer collectct_count = 0;
    public String url = "";
    /**
     * discount alone among the strings has no default and starts null.
     */
    public String discount;

    public String story = "";

    public String friend_Id = "";
    public String friend_nickname = "";
    public String friend_acatar = "";
    public Integer friend_gender = 0;

    /**
     * tags starts as an empty list of data.Tag.
     */
    public ArrayList<Tag> tags = new ArrayList<Tag>();
}
