/*
 * Serializable tag text with the id of its card.
 */
package com.drameto.snack.data;

import java.io.Serializable;

public  class Tag implements Serializable{
	public String	desc;
	public int 		cardId;
}
