/*
 * Pairs a quote's text with its author as plain strings. Post holds one of these as its quote
 * content.
 */
package ec.unomas.app.models;

public class Quote {
    private String text;
    private String author;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

}
