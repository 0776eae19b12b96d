package com.elnonex.monkey.androapp2020;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * equals that accepts nulls: two nulls are equal, a null and an object are not.
     */
    public static boolean equal(Object lhs, Object rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }
}
