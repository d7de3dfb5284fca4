/*
 * Pairs a result type with a number as an immutable key, used in HashMap lookups and equality
 * checks in ResultCollector's cache.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

public class SimpleResultId {
    private ResultType type;
    private int resultId;
    /**
     * Computed once in the constructor because neither field changes: the type's hash XOR the
     * number, since an Integer hashes to its own value.
     */
    private int hashCode;

    public SimpleResultId(ResultType type, Integer resultId) {
        super();
        this.type = type;
        this.resultId = resultId;
        hashCode = type.hashCode() ^ resultId.hashCode();
    }

    public ResultType getType() {
        return type;
    }

    public int getResultId() {
        return resultId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SimpleResultId)) {
            return false;
        }

        return equals(this, (SimpleResultId) other);
    }

    /**
     * Compares the types through getValue and the numbers directly; both arguments must be
     * non-null.
     */
    public static boolean equals(SimpleResultId a, SimpleResultId b) {
        return (a.resultId == b.resultId &&
                a.type.getValue() == b.type.getValue());
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
