/*
 * Serializable plain record of a user id, nickname and avatar, with no table mapping.
 */
package com.drameto.snack.db;

import java.io.Serializable;

public class Ate implements Serializable {
    public Integer id;
    public String nickname;
    public String avatar;
}
