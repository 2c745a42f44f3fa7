/*
 * Plain record for one praise entry: a user's profile fields and a creation time.
 */
package com.drameto.snack.data.CardPraise;

public class PraiseItem {
    public String friendship;
    public String avatar;
    public String nickname;
    public int gender;
    public long created_at;
    public int user_id;
    public int exp;
}
