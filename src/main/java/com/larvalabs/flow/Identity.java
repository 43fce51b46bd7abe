package com.larvalabs.flow;

/**
 * Names one entry of a scrolling list. Two identities are equal when their keys are; a different
 * version of the same key marks an entry whose content changed.
 */
public class Identity {
    public final String key;
    public final int version;

    public Identity(String key, int version) {
        this.key = key;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Identity)) {
            return false;
        }
        return key.equals(((Identity) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key + " v" + version;
    }
}
