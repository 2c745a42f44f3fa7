/*
 * Serializable record of a score with its time and reason.
 */
package com.drameto.snack.data;

import java.io.Serializable;

public class ExpRecord implements Serializable {
    public long time;
    public int score;
    public String reason;
}
