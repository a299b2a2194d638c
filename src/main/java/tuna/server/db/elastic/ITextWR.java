package tuna.server.db.elastic;

import scouter.lang.pack.TextPack;

/**
 * Writer contract for text values keyed by date, division and hash.
 */
public interface ITextWR {
    void add(String date, String div, int hash, String text, TextPack pack);
}
