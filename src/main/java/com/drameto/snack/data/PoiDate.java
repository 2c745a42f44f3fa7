/*
 * Plain holder for a place: ids, city, contacts, coordinates as strings, and pinyin forms of name
 * and address.
 */
package com.drameto.snack.data;

public class PoiDate {
    public String businessId;
    public String poi;
    public String city;
    public String city_code;
    public String name;
    public String phone;
    public String address;
    public String lat;
    public String lon;
    public String discount;

    public String name_pinyin;
    public String address_pinyin;

    public void PoiDate(){}
}
