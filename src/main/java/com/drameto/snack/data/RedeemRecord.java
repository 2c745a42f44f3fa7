/*
 * Serializable redemption entry with item, time, status flag, shipping details and score.
 */
package com.drameto.snack.data;

import java.io.Serializable;

public class RedeemRecord implements Serializable {
	public int id;
	public String  name;
	public String  thumb;
	public long time;
	public boolean    status;
	public String  express;
	public String  expressNumber;
	public int    score;
}
