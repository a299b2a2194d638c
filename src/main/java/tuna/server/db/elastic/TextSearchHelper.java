/*
 * Looks up text by category and hash in the shared text cache, records pairs that miss into a
 * TextSearchInfo for later resolution, and exposes one lazily created shared instance.
 */
package tuna.server.db.elastic;

import scouter.server.core.cache.TextCache;

public class TextSearchHelper {
    private static TextSearchHelper inst = null;

    public synchronized static TextSearchHelper getInstance() {
        if (inst == null) {
            inst = new TextSearchHelper();
        }
        return inst;
    }


    public String searchText(TextSearchInfo info, String div, int hash) {
        if (TextCache.get(div, hash) != null) {
            return TextCache.get(div, hash);
        } else {
            if (info == null) {
                info = new TextSearchInfo();
            }

            // The int hash is widened to long for TextSearchArgs; returning null signals the text
            // is not yet known.
            info.add(div, hash);
            return null;
        }
    }
}
