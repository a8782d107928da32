package com.selberio.engines;

import java.util.Iterator;
import java.util.Map;

/**
 * Word dictionary queried by condition and rebuilt or dumped as word-to-score maps.
 */
public interface IDictionary {
    /**
     * Query the dictionary according to the given QueryCondition.
     * @param qCond The query condition
     * @return Iterator of matched query results.
     */
    public Iterator<QueryResult> query(QueryCondition qCond);

    /**
     * Re-build the dictionary according to the given entries.
     * @param entries The new entries, its keys are word strings and values are the scores
     * @exception DictionaryException
     */
    public void build(Map<String, Long> entries) throws DictionaryException;

    /**
     * Dump the dictionary to a map, which stores word strings as keys and scores as values.
     * @return The dump result map data structure.
     */
    public Map<String, Long> dump();
}
