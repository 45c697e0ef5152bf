package uk.co.cyvovel.auto.tube;

/** One top-level comment under a video. */
public final class Comment {
    public final String author;
    public final String text;
    public final int likes;
    public final boolean pinned;

    public Comment(String author, String text, int likes, boolean pinned) {
        this.author = author == null ? "" : author;
        this.text = text == null ? "" : text;
        this.likes = likes;
        this.pinned = pinned;
    }
}
