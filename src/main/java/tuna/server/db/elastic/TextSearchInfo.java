/*
 * Collects category and hash pairs in insertion order, keeping duplicates, and getArgsList hands
 * out the live list rather than a copy.
 */
package tuna.server.db.elastic;

import java.util.ArrayList;
import java.util.List;

public class TextSearchInfo {
    private List<TextSearchArgs> argsList = null;

    public TextSearchInfo() {
        argsList = new ArrayList<>();
    }

    public void add(String div, long hash) {
        argsList.add(new TextSearchArgs(div, hash));
    }

    public int getSize() {
        return argsList.size();
    }

    public List<TextSearchArgs> getArgsList() {
        return argsList;
    }
}
