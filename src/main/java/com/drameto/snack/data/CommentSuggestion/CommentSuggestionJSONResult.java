/*
 * Holds one page of comment suggestions: a result code, page number, page size and a list that
 * starts empty.
 */
package com.drameto.snack.data.CommentSuggestion;

import java.util.ArrayList;
import java.util.List;

public class CommentSuggestionJSONResult {
    public int result_code;
    public int page;
    public int page_size;
    public List<SuggestionItem> suggestions = new ArrayList<SuggestionItem>();
}
