/*
 * Holds one text category and hash pair awaiting lookup.
 */
package tuna.server.db.elastic;

public class TextSearchArgs {
    public long hash;
    public String div;

    public TextSearchArgs(String div, long hash) {
        this.div = div;
        this.hash = hash;
    }
}
