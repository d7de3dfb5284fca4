package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;

/* Simple results joined by their ids while they are collected, until they make up a complete result. */
public class ComplexResultEntry {

    // These arrive without an id of their own
    private static final EnumSet<ResultType> ID_LESS_TYPES = EnumSet.of(ResultType.XML_STATISTICS, ResultType.TRAINING_RESULTS, ResultType.CODE_QUALITY_DATA);

    private HashMap<SimpleResultId, SimpleResultEntry> simpleResults = new HashMap<SimpleResultId, SimpleResultEntry>();
    private HashSet<Integer> resultIds = new HashSet<Integer>();
    private HashSet<Integer> imageIds = new HashSet<Integer>();
    private HashSet<SimpleResultId> expectedSimpleResults = new HashSet<SimpleResultId>();
    private EnumSet<ResultType> types = EnumSet.noneOf(ResultType.class);

    public static boolean isImageCollected(EnumSet<ResultType> collectedResultTypes) {
        return collectedResultTypes.contains(ResultType.IMAGE);
    }

    public static boolean isImageGraphicsCollected(EnumSet<ResultType> collectedResultTypes) {
        return collectedResultTypes.contains(ResultType.IMAGE_GRAPHICS);
    }

    public static ComplexResult convertToComplexResult(ComplexResultEntry entry, boolean addMissingResults) {
        ComplexResult result = new ComplexResult();
        for (SimpleResultEntry o : entry.simpleResults.values()) {
            result.getSimpleResults().add(o.getResult());
        }
        if (addMissingResults) {
            // expected results that have not arrived are added without data
            for (SimpleResultId id : entry.expectedSimpleResults) {
                if (!entry.simpleResults.containsKey(id)) {
                    result.getSimpleResults().add(new SimpleResult(id));
                }
            }
        }
        return result;
    }

    public HashMap<SimpleResultId, SimpleResultEntry> getSimpleResults() {
        return simpleResults;
    }

    public void addSimpleResult(SimpleResultEntry entry) {
        simpleResults.put(entry.getResult().getResultId(), entry);
        types.add(entry.getResult().getResultId().getType());
        resultIds.addAll(entry.containedResultIds);
        resultIds.addAll(entry.referredResultIds);
        imageIds.addAll(entry.containedImageIds);
        imageIds.addAll(entry.referredImageIds);
        expectedSimpleResults.addAll(entry.expectedSimpleResults);
    }

    /*
     * Moves the simple results of this entry into the other one if they belong together:
     * they share a result id or an image id. Results without an id (statistics, ...) join
     * an entry that has no result of their type yet.
     */
    public boolean joinInto(ComplexResultEntry other) {
        boolean related;
        if (ID_LESS_TYPES.containsAll(types)) {
            related = Collections.disjoint(types, other.types);
        } else {
            related = !Collections.disjoint(resultIds, other.resultIds) || !Collections.disjoint(imageIds, other.imageIds);
        }
        if (!related) {
            return false;
        }
        for (SimpleResultEntry o : simpleResults.values()) {
            other.addSimpleResult(o);
        }
        return true;
    }

    public boolean isComplete(EnumSet<ResultType> collectedResultTypes) {
        return types.containsAll(collectedResultTypes) && simpleResults.keySet().containsAll(expectedSimpleResults);
    }

    public String getSimpleResultsAsString() {
        StringBuilder sb = new StringBuilder();
        for (SimpleResultId id : simpleResults.keySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(id.getType()).append('[').append(id.getResultId()).append(']');
        }
        return sb.toString();
    }
}
