/*
 * Serializable user summary: id, nickname, avatar, experience, gender, status and phone.
 */
package com.drameto.snack.data;

import java.io.Serializable;

public class User implements Serializable {
    public int id;
    public String nickname;
    public String avatar;
    public int userexp;
    public int gender;
    public int status;
    public String phone;
}
