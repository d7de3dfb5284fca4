/*
 * Gathers the separate responses a DataManSystem delivers (read strings, XML results, images,
 * graphics, statistics, training and code quality data) and reports them as grouped results
 * through a ResultCollectorListener. Each callback goes to responseArrived, which drops types that
 * are not collected, starts the purge timer and hands the data to the executor. On the executor,
 * parseAndStoreResponse parses the data into a SimpleResultEntry and caches it under results_lock.
 * It then regroups the whole cache into ComplexResultEntry objects and removes and reports the
 * complete groups. A timer task evicts entries that are too old or beyond the cache length, and
 * stops itself once the cache is empty.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import android.graphics.Bitmap;
import android.util.Log;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

public class ResultCollector implements
        DataManSystem.OnCodeQualityDataArrivedListener,
        DataManSystem.OnImageArrivedListener,
        DataManSystem.OnImageGraphicsArrivedListener,
        DataManSystem.OnXmlResultArrivedListener,
        DataManSystem.OnReadStringArrivedListener,
        DataManSystem.OnXmlStatisticsArrivedListener,
        DataManSystem.OnTrainingResultArrivedListener
{

    /**
     * Age in milliseconds after which a cached entry is evicted; also the delay before the first
     * purge run after the task is scheduled.
     */
    private long resultTimeOut = 10000;  // milliseconds
    /**
     * Maximum number of cached simple results; the purge evicts from the oldest end until the
     * count fits.
     */
    private int resultCacheLength = 1024;
    /**
     * Period in milliseconds between purge runs once the first run has fired.
     */
    private long purgeOldResultsFrequency = 1000; //milliseconds

    /**
     * Guards collectedSimpleResults and collectedSimpleResultIds, which are always changed
     * together under this lock.
     */
    private Object results_lock = new Object();
    /**
     * Cached entries in the order they were stored, oldest first, so eviction by count removes
     * from the front.
     */
    private LinkedList<SimpleResultEntry> collectedSimpleResults = new LinkedList<>();
    /**
     * Index of the ids held in collectedSimpleResults, used to skip the linear search when an id
     * is not cached; only its keys matter.
     */
    private HashMap<SimpleResultId, Boolean> collectedSimpleResultIds = new HashMap<>();
    /**
     * Types this instance accepts, after XML_CONTENT has been folded into READ_STRING.
     */
    private EnumSet<ResultType> collectedResultTypes;

    /**
     * Runs parseAndStoreResponse away from the thread that delivered the callback.
     */
    private Executor executor;
    private Timer timer;
    /**
     * The active purge task, or null when no purge is scheduled; responseArrived starts a new one
     * when this is null.
     */
    private ResultTimeOutTimerTask resultTimeOutTask;
    private ResultCollectorListener listener;

    public ResultCollector(DataManSystem dataManSystem,
                           EnumSet<ResultType> resultTypesToCollect,
                           Executor executor) {

        // Only the presence of NONE is rejected; any other set is accepted, including one that
        // folds down to a single type.
        if (resultTypesToCollect.contains(ResultType.NONE)) {
            throw new IllegalArgumentException("No result type was set for the ResultCollector.");
        }

        // our collected result list will not have XML_CONTENT in it.
        this.collectedResultTypes = EnumSet.noneOf(ResultType.class);
        // Folding turns {XML_CONTENT, READ_STRING} into the single type READ_STRING, which sends
        // every response down the single-type path in parseAndStoreResponse.
        for(ResultType type : resultTypesToCollect){
            // convert XML_CONTENT into a READ_STRING element.
            if(type == ResultType.XML_CONTENT){
                this.collectedResultTypes.add(ResultType.READ_STRING);
            }else {
                this.collectedResultTypes.add(type);
            }
        }

        this.executor = executor;

        // No task is scheduled yet; the first accepted response schedules one.
        timer = new Timer();

        // All seven callbacks are registered whatever types are collected, so uncollected
        // responses still reach responseArrived and are reported as dropped.
        dataManSystem.setOnCodeQualityDataArrivedListener(this);
        dataManSystem.setOnReadStringArrivedListener(this);
        dataManSystem.setOnImageArrivedListener(this);
        dataManSystem.setOnImageGraphicsArrivedListener(this);
        dataManSystem.setOnXmlResultArrivedListener(this);
        dataManSystem.setOnXmlStatisticsArrivedListener(this);
        dataManSystem.setOnTrainingResultArrivedListener(this);
    }

    public void setResultCollectorListener(ResultCollectorListener listener) {
        this.listener = listener;
    }

    /*
     * Please call this function if you are finished with this ResultCollector instance.
     * It releases the listener instance, stops the timeout timer and drops all cached results.
     * No complex results are reported after release has been called.
     */
    public void release() {
        // The listener is cleared first, so entries dropped by removeAllCacheItems below are not
        // reported; only the task is cancelled, the Timer object stays.
        this.listener = null;
        cancelTimeOutTimer();
        removeAllCacheItems();
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each restart creates a new task; with
     * the defaults the first purge runs after 10000 ms and then every 1000 ms.
     */
    private void updateResultTimeOutTimer() {
        ResultTimeOutTimerTask task = resultTimeOutTask;
        if (task != null)
            task.cancel();
        resultTimeOutTask = new ResultTimeOutTimerTask();
        timer.scheduleAtFixedRate(resultTimeOutTask , resultTimeOut, purgeOldResultsFrequency);
        Log.d(this.getClass().getSimpleName(), "Result timeout timer started");
    }

    /**
     * Runs on the Timer thread, at the same time as the executor and the DataManSystem callbacks.
     */
    private class ResultTimeOutTimerTask extends TimerTask{
        @Override
        public void run() {
            Log.d(this.getClass().getSimpleName(), "Periodic cleanup started");
            removeAllExpiredCacheItems();

            // Once nothing is cached the task cancels itself; the next accepted response restarts
            // it through responseArrived.
            if (collectedSimpleResults.isEmpty()) {
                cancelTimeOutTimer();
            }
        }
    }

    private void cancelTimeOutTimer() {
        // Works on a local copy of the field, which both the timer thread and the callback threads
        // change.
        ResultTimeOutTimerTask task = resultTimeOutTask;
        if (task != null) {
            task.cancel();
            resultTimeOutTask = null;
            Log.d(this.getClass().getSimpleName(), "Result timeout timer cancelled");
        }
    }

    /**
     * Restarts the purge task even when the cache is empty; the new age limit also applies at
     * once, because every purge reads this field.
     */
    public void setResultTimeOut(long resultTimeOut) {
        this.resultTimeOut = resultTimeOut;
        updateResultTimeOutTimer();
    }

    public long getResultTimeOut() {
        return resultTimeOut;
    }

    public int getResultCacheLength() {
        return resultCacheLength;
    }

    /**
     * Evicts at once with the new limit, by age as well as by count: lowering it from 1024 to 10
     * with 15 fresh entries drops the five oldest.
     */
    public void setResultCacheLength(int value) {
        resultCacheLength = value;
        // Removing items does not wait for the timeout timer task to do it.
        removeAllExpiredCacheItems();
    }

    /**
     * Entries not yet part of a completed result are reported as dropped while a listener is set.
     */
    public void clearCachedResults() {
        removeAllCacheItems();
    }

    /**
     * Same effect as clearCachedResults.
     */
    public void emptyResultQueue() {
        removeAllCacheItems();
    }

    // Parses an incoming response and stores it until the complex result it belongs to is complete
    public void parseAndStoreResponse(ResultType type, int responseId, Object data) {
        Log.d(this.getClass().getSimpleName(), String.format("=====ParseAndStoreResponse: Type=%s, responseId=%d=====", type.toString(), responseId));
        // parseResponse returns null for types it has no case for, such as XML_CONTENT or NONE.
        SimpleResultEntry incomingResult = parseResponse(type, responseId, data);

        if (incomingResult == null) {
            Log.d(this.getClass().getSimpleName(), String.format("ParseAndStoreResponse: Incoming simple result skipped: invalid data (type=%s, responseId=%d)", type.toString(), responseId));
            return;
        }
        // With one collected type, every response is complete on its own, so it is reported at
        // once and never enters the cache.
        if (collectedResultTypes.size() == 1) // only one type of result is collected: no need to collect references from this result
        {
            Log.d(this.getClass().getSimpleName(), String.format("ParseAndStoreResponse: Incoming simple result complete: only one type of result is collected (type=%s, responseId=%d)", type.toString(), responseId));
            ComplexResult result = new ComplexResult();
            result.getSimpleResults().add(incomingResult.getResult());
            raiseCompleted(result);
            return;
        }
        // Events are gathered here and raised only after results_lock is released, so listener
        // code never runs while the lock is held.
        List<SimpleResult> raiseDroppedList = new ArrayList<SimpleResult>();
        List<ComplexResultEntry> raiseComplexList = new ArrayList<ComplexResultEntry>();
        synchronized (results_lock) {
            Log.d(this.getClass().getSimpleName(), String.format("ParseAndStoreResponse: Storing incoming simple result %s[%d], NoOfSimpleresults=%d", incomingResult.getResult().getResultId().getType().toString(), incomingResult.getResult().getResultId().getResultId(), collectedSimpleResults.size()));


            // Ids combine type and number, so two CODE_QUALITY_DATA responses, both stored with
            // number 0, share an id and the newer one replaces the older.
            SimpleResultEntry oldEntry = searchCollectedSimpleResult_NonLocked(incomingResult.getResult().getResultId());
            if (oldEntry != null) {
                // Same id was overwritten: we MUST drop the old one and remove it from the list.
                Log.d(this.getClass().getSimpleName(), String.format("ParseAndStoreResponse: *** Overwriting a previous simple result: %s[%d] ***", incomingResult.getResult().getResultId().getType().toString(), incomingResult.getResult().getResultId().getResultId()));
                // An old entry that was already part of a completed event is removed silently;
                // otherwise it is reported as dropped.
                if (oldEntry.getNumRaisedCompletedEvents() < 1) {
                    raiseDroppedList.add(oldEntry.getResult());
                }
                removeCollectedSimpleResult_NonLocked(oldEntry);
            }
            // Reset because a freshly stored entry has not yet been part of any completed event.
            incomingResult.setNumRaisedCompletedEvents(0);
            addCollectedSimpleResult_NonLocked(incomingResult);
            Log.d(this.getClass().getSimpleName(), String.format("ParseAndStoreResponse: Incoming simple result stored %s[%d]", incomingResult.getResult().getResultId().getType().toString(), incomingResult.getResult().getResultId().getResultId()));
            // Groups are rebuilt from the whole cache on every stored response; no grouping is
            // kept between calls.
            raiseComplexList = buildCompletedComplexResultsList();

            // Members of completed groups leave the cache here, under the lock, so a later call
            // cannot report them again or drop them.
            for (ComplexResultEntry o : raiseComplexList) {
                removeCollectedSimpleResults_NonLocked(o.getSimpleResults());
            }
        }
        // Dropped results are reported before completed ones.
        for (SimpleResult s : raiseDroppedList) {
            raiseDropped(s);
        }
        for (ComplexResultEntry c : raiseComplexList) {
            raiseCompleted(c);
        }
    }

    /**
     * Each case records which result and image numbers the entry holds and which it refers to;
     * buildCompletedComplexResultsList joins entries by these sets. Any other type leaves newEntry
     * null.
     */
    private SimpleResultEntry parseResponse(ResultType type, int responseId, Object data) {
        SimpleResultEntry newEntry = null;
        // One timestamp per parsed response; eviction by age compares it with now minus
        // resultTimeOut.
        Date arrivedAt = new Date();


        switch (type) {
            case READ_STRING:
                newEntry = new SimpleResultEntry(ResultType.READ_STRING, responseId, data, arrivedAt);
                newEntry.addContainedResultId(responseId);
                break;
            case READ_XML: {
                newEntry = new SimpleResultEntry(ResultType.READ_XML, responseId, data, arrivedAt);
                // The ids are read from the text form of the data, so the payload's toString must
                // give the XML document.
                DmccResponseParserUtils.XmlIds ids = DmccResponseParserUtils.extractIdsFromReadXml(newEntry.getResult().getDataAsString());
                newEntry.addContainedResultIds(ids.containedResultIds);
                newEntry.addReferredImageIds(ids.referredImageIds);
                // Registers the image results this XML refers to as expected, so its group can
                // wait for them.
                AddExpectedMultipleResults(newEntry, ids.referredImageIds);
                break;
            }
            case XML_STATISTICS:
                newEntry = new SimpleResultEntry(ResultType.XML_STATISTICS, responseId, data, arrivedAt);
                newEntry.addContainedResultId(responseId);
                break;
            case IMAGE:
                newEntry = new SimpleResultEntry(ResultType.IMAGE, responseId, data, arrivedAt);
                newEntry.addContainedImageId(responseId);
                break;
            case IMAGE_GRAPHICS: {
                newEntry = new SimpleResultEntry(ResultType.IMAGE_GRAPHICS, responseId, data, arrivedAt);
                DmccResponseParserUtils.SvgIds ids = DmccResponseParserUtils.extractIdsFromSvg(newEntry.getResult().getDataAsString());
                // Only an image number above zero is taken as a reference.
                if (ids.referredImageId > 0) {
                    newEntry.addReferredImageId(ids.referredImageId);
                }
                newEntry.addReferredResultIds(ids.referredResultIds);
                break;
            }
            case TRAINING_RESULTS:
                newEntry = new SimpleResultEntry(ResultType.TRAINING_RESULTS, responseId, data, arrivedAt);
                newEntry.addContainedResultId(responseId);
                break;
            case CODE_QUALITY_DATA:
                newEntry = new SimpleResultEntry(ResultType.CODE_QUALITY_DATA, responseId, data, arrivedAt);
                newEntry.addContainedResultId(responseId);
                break;
        }

        return newEntry;
    }

    /**
     * For each referred image number, expects an IMAGE and an IMAGE_GRAPHICS result with that
     * number, each only if its type is collected; XML referring to image 3 while only IMAGE is
     * collected adds just IMAGE[3].
     */
    private void AddExpectedMultipleResults(SimpleResultEntry newEntry, HashSet<Integer> referredImageIds) {
        for (int i : referredImageIds) {
            if (ComplexResultEntry.isImageCollected(collectedResultTypes)) {
                newEntry.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE, i));
            }
            if (ComplexResultEntry.isImageGraphicsCollected(collectedResultTypes)) {
                newEntry.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE_GRAPHICS, i));
            }
        }
    }

    /**
     * Groups every cached entry and returns the groups isComplete accepts; incomplete groups are
     * discarded and rebuilt on the next call.
     */
    private List<ComplexResultEntry> buildCompletedComplexResultsList() {
        LinkedList<ComplexResultEntry> complexEntries = new LinkedList<ComplexResultEntry>();

        // First pass, in cache order: each entry starts its own group and is merged into the
        // newest group when joinInto succeeds, so neighbouring related entries combine cheaply.
        for (SimpleResultEntry o : collectedSimpleResults) {
            Log.d(this.getClass().getSimpleName(), String.format("buildCompletedComplexResultsList: complex entry created: Type=%s, responseId=%d", o.getResult().getResultId().getType().toString(), o.getResult().getResultId().getResultId()));
            ComplexResultEntry e = new ComplexResultEntry();
            e.addSimpleResult(o);
            boolean joined = false;
            if (complexEntries.size() > 0) {
                // joinInto merges the receiver into its argument; on success the argument holds
                // both and the new group is not kept.
                joined = e.joinInto(complexEntries.getLast());
                if (joined) {
                    Log.d(this.getClass().getSimpleName(), String.format("Join succeeded, result: [%s]", complexEntries.getLast().getSimpleResultsAsString()));
                }
            }
            if (!joined)
            {
                complexEntries.addLast(e);
            }
        }

        // Second pass: tries every pair, joining the earlier group into the later one; after any
        // join the scan starts again from the first pair, and it stops when a full scan joins
        // nothing or fewer than two groups remain.
        boolean joined = true;
        while (complexEntries.size() >= 2 && joined){
            joined = false;
            int i =0;
            while (i < complexEntries.size() && !joined){
                ComplexResultEntry e1 = complexEntries.get(i);
                i++;
                int j = i;
                while(j < complexEntries.size() && !joined) {
                    ComplexResultEntry e2 = complexEntries.get(j);
                    Log.d(this.getClass().getSimpleName(), String.format("Join test for complex result [%s] into [%s]", e1.getSimpleResultsAsString(), e2.getSimpleResultsAsString()) );
                    joined = e1.joinInto(e2);
                    if (joined) {
                        Log.d(this.getClass().getSimpleName(), String.format("Join succeeded, result: [%s]", e2.getSimpleResultsAsString()));
                        // Removing e1 shifts the indexes, which is why the scan restarts rather
                        // than continuing.
                        complexEntries.remove(e1);
                    }
                    j++;
                }
            }
        }

        List<ComplexResultEntry> complexEntriesCompleted = new ArrayList<ComplexResultEntry>();
        for (ComplexResultEntry o : complexEntries) {
            if (o.isComplete(collectedResultTypes)) {
                Log.d(this.getClass().getSimpleName(), "buildCompletedComplexResultsList: *** complex entry ready ***: " + o.toString() );
                complexEntriesCompleted.add(o);
            }
            else {
                Log.d(this.getClass().getSimpleName(), "buildCompletedComplexResultsList: complex entry not ready, skipped: " + o.toString() );
            }
        }
        return complexEntriesCompleted;
    }


    /**
     * Called on whatever thread delivers the DataManSystem callbacks; parsing and storing are
     * deferred to the executor.
     */
    private void responseArrived(ResultType incomingDataType, int responseId, Object data) {
        // If collecting this type of data is not enabled, discard it immediately
        if (!collectedResultTypes.contains(incomingDataType)) {
            Log.d(this.getClass().getSimpleName(), String.format("OnAutomaticResponseArrived: Incoming automatic result skipped: this type of data is not collected now (type=%s, responseId=%d)", incomingDataType.toString(), responseId));
            // Return the discarded data in the dropped event.
            raiseDropped(new SimpleResult(new SimpleResultId(incomingDataType, responseId), data, new Date()));
            return;
        }

        // start the timeout timer if it is not running yet
        if(resultTimeOutTask == null) {
            updateResultTimeOutTimer();
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                parseAndStoreResponse(incomingDataType, responseId, data);
            }
        });
    }

    @Override
    public void onTrainingResultArrived(DataManSystem dataManSystem, String xmlTrainingResult) {
        // Training results carry no number, so each is stored as number 0 and a newer cached one
        // replaces an older one.
        responseArrived(ResultType.TRAINING_RESULTS, 0, xmlTrainingResult);
    }

    @Override
    public void onXmlStatisticsArrived(DataManSystem dataManSystem, String xmlStatistics) {
        // Statistics are numbered 0 in the same way.
        responseArrived(ResultType.XML_STATISTICS, 0, xmlStatistics);
    }

    @Override
    public void onXmlResultArrived(DataManSystem dataManSystem, int resultId, String xmlResult) {
        responseArrived(ResultType.READ_XML, resultId, xmlResult);
    }

    @Override
    public void onReadStringArrived(DataManSystem dataManSystem, int resultId, String readString) {
        responseArrived(ResultType.READ_STRING, resultId, readString);
    }

    @Override
    public void onImageGraphicsArrived(DataManSystem dataManSystem, int resultId, String imageGraphics) {
        responseArrived(ResultType.IMAGE_GRAPHICS, resultId, imageGraphics);
    }

    @Override
    public void onImageArrived(DataManSystem dataManSystem, int resultId, Bitmap bitmap) {
        responseArrived(ResultType.IMAGE, resultId, bitmap);
    }

    @Override
    public void onCodeQualityDataArrived(DataManSystem dataManSystem, String xmlCodeQualityData) {
        // Code quality data is numbered 0 as well.
        responseArrived(ResultType.CODE_QUALITY_DATA, 0, xmlCodeQualityData);
    }

    private void removeAllCacheItems() {
        // Long.MAX_VALUE makes every entry count as expired and a length of 0 makes every entry
        // surplus, on top of removeAll.
        removeAllExpiredCacheItems(true, Long.MAX_VALUE, 0);
    }

    private void removeAllExpiredCacheItems() {
        // Cutoff in epoch milliseconds: with now at 100000 and the default timeout, entries that
        // arrived before 90000 expire.
        removeAllExpiredCacheItems(false, new Date().getTime() - resultTimeOut, resultCacheLength);
    }

    private void removeAllExpiredCacheItems(boolean removeAll, long traverseStartedAt, int cacheLength) {
        List<SimpleResult> raiseDroppedList = new ArrayList<SimpleResult>();
        synchronized (results_lock) {
            // Iterates a snapshot because entries are removed from the list inside the loop.
            for (SimpleResultEntry entry : collectedSimpleResults.toArray(new SimpleResultEntry[collectedSimpleResults.size()])) {
                boolean timeoutExpired = entry.getResult().getArrivedAtUtc().getTime() < traverseStartedAt;
                // Size is read again on each step, so removal goes from the oldest entry until the
                // count fits: 1026 entries with a length of 1024 lose the first two.
                boolean tooManyItems = collectedSimpleResults.size() > cacheLength;
                if (removeAll || timeoutExpired || tooManyItems) {
                    Log.d(this.getClass().getSimpleName(), String.format("Remove simple result: %s[%d] {%s}", entry.getResult().getResultId().getType().toString(), entry.getResult().getResultId().getResultId(), removeAll ? "" : (timeoutExpired ? "expired" : "too many items")));
                    // Entries already part of a completed event are removed without a dropped
                    // event.
                    if (entry.getNumRaisedCompletedEvents() < 1) {
                        raiseDroppedList.add(entry.getResult());
                    }
                    removeCollectedSimpleResult_NonLocked(entry);
                }
            }
        }
        for (SimpleResult r : raiseDroppedList) {
            raiseDropped(r);
        }
    }

    // Events through the Listener
    private void raiseCompleted(ComplexResultEntry entry) {
        // The listener is read once into a local, so release clearing it between the check and the
        // call cannot cause a null dereference.
        ResultCollectorListener listener = this.listener;
        if (listener != null)
            listener.onComplexResultArrived(ComplexResultEntry.convertToComplexResult(entry, false));
    }

    private void raiseCompleted(ComplexResult result) {
        ResultCollectorListener listener = this.listener;
        if (listener != null)
            listener.onComplexResultArrived(result);
    }

    private void raiseDropped(SimpleResult result) {
        ResultCollectorListener listener = this.listener;
        if (listener != null)
            listener.onSimpleResultDropped(result);
    }


    /* This function does not protect the result objects or lists: lock it before using */
    private void addCollectedSimpleResult_NonLocked(SimpleResultEntry entry) {
        // Keeps the list and the id index in step; callers hold results_lock.
        collectedSimpleResults.addLast(entry);
        collectedSimpleResultIds.put(entry.getResult().getResultId(), true);
    }

    /**
     * Removes every cached entry whose id is a key in the given group map.
     */
    private void removeCollectedSimpleResults_NonLocked(HashMap<SimpleResultId, SimpleResultEntry> simpleResults) {
        // Iterate over an array snapshot, because entries are removed from the list inside the loop
        for (SimpleResultEntry o : collectedSimpleResults.toArray(new SimpleResultEntry[collectedSimpleResults.size()])) {
            if (simpleResults.containsKey(o.getResult().getResultId())) {
                removeCollectedSimpleResult_NonLocked(o);
            }
        }
    }

    private void removeCollectedSimpleResult_NonLocked(SimpleResultEntry entry) {
        if (entry == null)
            return;
        // Expects an entry that is cached: its id is taken out of the index before the entry
        // leaves the list.
        SimpleResultId id = entry.getResult().getResultId();
        collectedSimpleResultIds.remove(id).booleanValue();

        Log.d(this.getClass().getSimpleName(), String.format("Removing simple result: %s[%d] (num simple results=%d)", id.getType(), id.getResultId(), collectedSimpleResults.size()));
        // LinkedList.remove uses equals, which SimpleResultEntry does not override, so this
        // removes this exact instance.
        collectedSimpleResults.remove(entry);
    }

    private SimpleResultEntry searchCollectedSimpleResult_NonLocked(SimpleResultId id) {
        // The index check avoids scanning the list for ids that are not cached.
        if (!collectedSimpleResultIds.containsKey(id)) {
            return null;
        }

        for (SimpleResultEntry o : collectedSimpleResults) {
            if (o.getResult().getResultId().equals(id)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Callbacks can arrive on the DataManSystem callback thread, the executor or the Timer thread,
     * so implementations must accept calls from any of them.
     */
    public interface ResultCollectorListener {
        public void onComplexResultArrived(ComplexResult result);

        public void onSimpleResultDropped(SimpleResult result);
    }

}
