/*
 * Serializable user summary kept inside Post's socials column; gender defaults to 0 and userexp to
 * 1.
 */
package com.drameto.snack.db;

import java.io.Serializable;

public class Social implements Serializable {
    public Integer id;
    public String avatar;
    public String nickname;

    public String remark;
    public Integer gender = 0;
    public Integer userexp = 1;
}
