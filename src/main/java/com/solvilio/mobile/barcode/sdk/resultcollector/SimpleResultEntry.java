/*
 * Pairs a SimpleResult with the result numbers, image numbers and expected follow-up results that
 * ResultCollector fills while parsing a response. It also counts the completed events the result
 * took part in, which decides whether removal reports it as dropped. The sets are public HashSets,
 * so a repeated number is kept once.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Date;
import java.util.HashSet;

public class SimpleResultEntry {
    private SimpleResult result;

    /// <summary>
    /// Number of completed events raised for this result. A result that was never
    /// part of a completed event is reported as dropped when it is removed.
    /// </summary>
    private int numRaisedCompletedEvents=0;
    public int getNumRaisedCompletedEvents() {
        return numRaisedCompletedEvents;
    }
    public void setNumRaisedCompletedEvents(int value) {
        numRaisedCompletedEvents = value;
    }

    // IDs of the resource types used as references
    public HashSet<Integer> containedResultIds = new HashSet<Integer>();
    /**
     * Image numbers this entry holds, set for IMAGE responses.
     */
    public HashSet<Integer> containedImageIds = new HashSet<Integer>();
    /**
     * Result numbers this entry refers to but does not hold, filled from image graphics.
     */
    public HashSet<Integer> referredResultIds = new HashSet<Integer>();
    /**
     * Image numbers this entry refers to, filled from READ_XML and image graphics responses.
     */
    public HashSet<Integer> referredImageIds = new HashSet<Integer>();

    // Simple results expected to arrive for the images this entry refers to.
    public HashSet<SimpleResultId> expectedSimpleResults = new HashSet<SimpleResultId>();

    public SimpleResult getResult() {
        return result;
    }

    /**
     * Leaves result null, and there is no setter, so getResult stays null for such an entry.
     */
    public SimpleResultEntry() {
        super();
    }

    public SimpleResultEntry(SimpleResult result) {
        this();
        this.result = result;
    }

    public SimpleResultEntry(SimpleResultId id) {
        this(new SimpleResult(id));
    }

    public SimpleResultEntry(ResultType type, int id) {
        this(new SimpleResultId(type, id));
    }

    /**
     * Builds the id and result in one step; a null payload yields a result marked as not arrived.
     */
    public SimpleResultEntry(ResultType type, int id, Object result, Date arrivedAtUtc) {
        this(new SimpleResult(new SimpleResultId(type, id), result, arrivedAtUtc));
    }

    public SimpleResultEntry(SimpleResultId id, Object result, Date arrivedAtUtc) {
        this(new SimpleResult(id, result, arrivedAtUtc));
    }

    public void addReferredResultId(int id) {
        referredResultIds.add(id);
    }

    public void addReferredResultIds(Iterable<Integer> ids) {
        for (Integer i : ids) {
            referredResultIds.add(i);
        }
    }

    public void addContainedResultId(int id) {
        containedResultIds.add(id);
    }

    public void addContainedResultIds(Iterable<Integer> ids) {
        for (Integer i : ids) {
            containedResultIds.add(i);
        }
    }


    public void addReferredImageId(int id) {
        referredImageIds.add(id);
    }

    public void addReferredImageIds(Iterable<Integer> ids) {
        for (Integer i : ids) {
            referredImageIds.add(i);
        }
    }

    public void addContainedImageId(int id) {
        containedImageIds.add(id);
    }

    /**
     * Set semantics make a repeated expectation count once; SimpleResultId's equals and hashCode
     * decide which ids are duplicates.
     */
    public void addExpectedSimpleResult(SimpleResultId id) {
        expectedSimpleResults.add(id);
}
}
