/*
 * Holds a praise list response: a result code and a list of praise entries that starts empty.
 */
package com.drameto.snack.data.CardPraise;

import java.util.ArrayList;
import java.util.List;

public class CardPraiseJSONResult {
    public int result_code;
    public List<PraiseItem> praises = new ArrayList<PraiseItem>();
}
