/*
 * Serializable holder for a user's id, avatar and nickname.
 */
package com.drameto.snack.db;

import java.io.Serializable;

public class Want implements Serializable{
	
	public Integer id;
	public String avatar;
	public String nickname;
	public Want() {
		
	}

}
