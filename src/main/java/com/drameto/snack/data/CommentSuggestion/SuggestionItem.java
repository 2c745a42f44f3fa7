/*
 * Plain record for one suggestion: an id, a nickname and the text content.
 */
package com.drameto.snack.data.CommentSuggestion;

public class SuggestionItem {
    public int id;
    public String nickname;
    public String content;
}
