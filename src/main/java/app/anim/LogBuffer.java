/*
 * Holds the most recent 100 log messages in a fixed ring array, overwriting the oldest once it
 * wraps.
 */
package app.anim;

public class LogBuffer {
    public String[] lines;
    public int nextIndex;

    public LogBuffer() {
        nextIndex = 0;
        lines = new String[100];
    }

    public void append(String msg) {
        lines[nextIndex] = msg;
        nextIndex++;
        if (nextIndex >= 100) {
            nextIndex = 0;
        }
    }
}
