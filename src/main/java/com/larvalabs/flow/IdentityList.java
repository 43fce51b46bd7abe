/*
 * An ordered collection of Identity entries with a parallel map by key, so entries can be read by
 * index or found by key. add updates both structures. A duplicate key appears twice in the list,
 * but the map keeps only the latest entry.
 */
package com.larvalabs.flow;

import java.util.ArrayList;
import java.util.HashMap;

public class IdentityList {
    private ArrayList<Identity> list = new ArrayList<Identity>();
    private HashMap<String, Identity> map = new HashMap<String, Identity>();

    public void add(Identity identity) {
        list.add(identity);
        map.put(identity.key, identity);

    }

    public int size() {
        return list.size();
    }

    public Identity get(int i) {
        return list.get(i);
    }

    public Identity find(String key) {
        return map.get(key);
    }

    /**
     * Copies entries one at a time through add, so the key map is updated as well as the list.
     */
    public void addAll(IdentityList cachedIdentityList) {
        for (int ii=0; ii<cachedIdentityList.size(); ii++) {
            Identity identity = cachedIdentityList.get(ii);
            add(identity);
        }
    }

    public void clear() {
        list.clear();
        map.clear();
    }
}
