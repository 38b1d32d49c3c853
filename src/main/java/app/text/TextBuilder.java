/*
 * Wraps the given text in a new mutable StringBuilder for appending.
 */
package app.text;

public class TextBuilder {
    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }
}
