/*
 * Maps a row of the history table, a single record type whose columns cover cards, events,
 * comments and posts, plus four read flags. Its natural ordering puts the newest time first.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="history")
public class History implements Serializable, Comparable<History>{
    /**
     * Generated primary key, assigned when the row is created.
     */
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public Long time;
    @DatabaseField
    public String image;
    @DatabaseField
    public Integer type;
    @DatabaseField
    public Integer uid;
    @DatabaseField
    public String nickname;
    @DatabaseField
    public String avatar;
    @DatabaseField
    public Integer cardId;
    @DatabaseField
    public Integer eventId;
    @DatabaseField
    public Integer eventCardsCount;
    @DatabaseField
    public Long eventStartTime;
    @DatabaseField
    public Long eventFinishTime;
    @DatabaseField
    public String description;
    @DatabaseField
    public String eventUrl;
    @DatabaseField
    public String comment;
    @DatabaseField
    public Integer parentId;
    @DatabaseField
    public String parentNickname;
    @DatabaseField
    public Long postTime;
    /**
     * postUserId, userexp and usergender start at 0, 1 and 0 for objects built in code.
     */
    @DatabaseField
    public Integer postUserId = 0;
    @DatabaseField
    public String poiId;
    @DatabaseField
    public Long sourcePostTime;
    @DatabaseField
    public Integer userexp = 1;
    @DatabaseField
    public Integer usergender = 0;
    @DatabaseField
    public Boolean isMessageInteractiveRead = false;    // 是否已阅读我的消息-互动
    @DatabaseField
    public Boolean isMessageBoxInfoRead = false;    // 是否已阅读我的消息-通知
    @DatabaseField
    public Boolean isChatInfoRead = false;    // 是否已阅读我的消息-聊天
    @DatabaseField
    public Boolean isCommentRead = false;    // 是否已阅读我的消息-评论

    @Override
    public int compareTo(History another) {
        // Sorts by descending time. With another.time 200 and this.time 100 it returns 1, which
        // places this after another. Both times must be non-null, because comparing Long values
        // unboxes them.
        return another.time > time ? 1 : (another.time < time ? -1 : 0);
    }
}
