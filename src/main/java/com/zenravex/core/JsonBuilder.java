package com.zenravex.core;

/**
 * Helper for building JSON field additions to a StringBuilder.
 * Returns a fresh builder seeded with the provided base string.
 */
public abstract class JsonBuilder {

    /**
     * Returns a new builder, so edits to it never touch the builder that base came from.
     */
    public static StringBuilder newBuilder(String base) {
        return new StringBuilder().append(base);
    }
}
