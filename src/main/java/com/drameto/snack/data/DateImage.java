/*
 * Serializable record of one uploaded date image with the poster's profile, score and post time.
 */
package com.drameto.snack.data;

import java.io.Serializable;

public class DateImage implements Serializable {
    public int userId;
    public String userNickname;
    public String userAvatar;
    public int gender;
    public int score;
    public int cardId;
    public String imageUrl;
    public int exp;
    public Long postTime;
    public int userexp;
}
