/*
 * Mutable holder for two strings with plain getters and setters; both fields start as null.
 */
package unnamed;

public class TextPair {
    public String second;
    public String first;

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }

    public void setFirst(String str) {
        this.first = str;
    }

    public void setSecond(String str) {
        this.second = str;
    }
}
