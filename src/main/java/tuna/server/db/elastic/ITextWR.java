package tuna.server.db.elastic;

import scouter.lang.pack.TextPack;

/**
 * Writer contract for text values keyed by site, type and hash.
 */
public interface ITextWR {
    void add(String siteId, String type, int hash, String value, TextPack text);
}
