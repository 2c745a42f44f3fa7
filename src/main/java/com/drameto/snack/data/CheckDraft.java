/*
 * Serializable draft holding a shop's ids, name, contacts, city, coordinates, prices, time window,
 * titles and picture paths.
 */
package com.drameto.snack.data;

import java.io.Serializable;

public class CheckDraft implements Serializable {
    public String poiId;
    public String businessId;
    public String shopname;
    public String address;
    public String shoptel;
    public boolean isRestaurant;
    public String city = null;
    public String cityadcode = null;
    public String citycode = null;
    /**
     * price, staretime and endtime use -1 for unset; the city fields start null.
     */
    public double price = -1;
    public Integer avgprice = 0;
    public Double lat;
    public Double lng;
    public long staretime = -1;
    public long endtime = -1;
    public String dateTitle;
    public String eventTag;
    public Integer creadCardType;
    // draft pic
    public String originPicPath;
    public String uesrPicPath;
    public Integer dateId;

    /**
     * Repeats the field defaults, leaving isRestaurant false and avgprice 0.
     */
    public CheckDraft() {
        isRestaurant = false;
        avgprice = 0;
    }

}
