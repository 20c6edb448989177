/*
 * Plain data holder for one news post, filled either field by field or through the long
 * constructor, which copies every column except the row number. All fields are public, mutable
 * strings, so readers and writers share instances directly, and nothing is checked or trimmed.
 */
package app.db;

/**
 * One news post, as the server sends it and as feedOffline and feedLocal store it. Every field
 * starts as "", so a blank item binds without a crash. id is the news id (the id_news column).
 */
public class NewsItem {

    public String id = "", title = "", text = "", tag = "", img = "", source = "", lng = "",
            views = "", saved = "", link = "", video = "", createdAt = "", likeStatus = "",
            likes = "", dislike = "";

    public NewsItem() {
    }

    /**
     * Takes the columns in the order of the feed tables. The row number is not kept: the news id
     * in id_news is what the screens open and delete by.
     */
    public NewsItem(int row, String id, String title, String text, String tag, String img,
                    String source, String lng, String views, String saved, String link,
                    String video, String createdAt, String likeStatus, String likes,
                    String dislike) {
        // Each argument is stored as given, so a null passed here replaces the "" default and any
        // reader must then cope with null.
        this.id = id;
        this.title = title;
        this.text = text;
        this.tag = tag;
        this.img = img;
        this.source = source;
        this.lng = lng;
        this.views = views;
        this.saved = saved;
        this.link = link;
        this.video = video;
        this.createdAt = createdAt;
        this.likeStatus = likeStatus;
        this.likes = likes;
        this.dislike = dislike;
    }
}
