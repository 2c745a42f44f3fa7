/*
 * Stand-in for AMap's search SDK (com.amap.api.services.poisearch.PoiItemDetail): the details of one place.
 * The app only names it in OnPoiSearchListener, and never asks for details, so it has no members.
 */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
