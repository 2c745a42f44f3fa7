/*
 * Shape of a feed response: a list of posts with paging and result fields, where each post carries
 * place data, tags, dish image URLs and comments as nested inner classes.
 */
package com.drameto.snack.data;

import java.util.List;

public class PostJSON {
    public List<Post> cards;
    public int skip_item_count;
    public int result_code;
    public List<String> users;

    public class Post{
        public String price;

        public String rest_name;
        public String recommend_category;
        public String rest_phone;
        public String lon;

        public String kind;
        public String share_id;
        public String comment;
        public String address;
        /**
         * item_id starts at -1 when not set.
         */
        public int  item_id = -1;

        public int praised;
        public String lat;
        public String poi_id;
        public int  create_user_id;
        public int  desired;
        public int  circle_id;

        public long post_at;
        /**
         * city_code starts as "china" when not set.
         */
        public String city_code = "china";
        public int post_user_id;
        public int card_id;
        public int recommend_id;

        public List<Tag> tags;
        public List<Integer> all;
        public List<String> dish_urls;//菜图info
        public int praise_count;

        public List<Comment> comments;

        /**
         * Tag on a post with its card id, alignment, name, kind, and x/y percentages kept as
         * strings.
         */
        public class Tag{
            public int card_id;
            public String align;
            public String name;
            public String kind;
            public String y_percent;
            public String x_percent;
        }
        
        /**
         * One comment on a post with its id, creation time, author, parent author and text.
         */
        public class Comment {
        	public int id;
        	public long comment_created_at;
        	public int comment_user_id;
        	public int comment_parent_user_id;
        	public String content;
        }
    }



}
