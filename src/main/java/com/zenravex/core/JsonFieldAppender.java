/*
 * Appends one quoted string member through ServerApi.stringField to a caller's builder and returns
 * the whole text so far. ServerApi chains these calls to build each request body field by field.
 */
package com.zenravex.core;

/**
 * Helper for appending a JSON field and returning the accumulated string.
 */
public abstract class JsonFieldAppender {

    /**
     * Appends to sb in place and returns all of its text so far, which callers wrap in a new
     * builder.
     */
    public static String append(String fieldName,
                                     String fieldValue,
                                     boolean includeComma,
                                     StringBuilder sb) {
        sb.append(ServerApi.stringField(fieldName, fieldValue, includeComma));
        return sb.toString();
    }
}
