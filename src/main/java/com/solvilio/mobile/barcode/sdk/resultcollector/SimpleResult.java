/*
 * Holds one response's id, payload and arrival time; the arrived flag and timestamp follow from
 * whether the payload is null, and the payload's string form is computed once and cached until the
 * payload changes.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Date;

public class SimpleResult {
        private SimpleResultId resultId;

        // These can be set later using the setter. (e.g. images)
        private boolean arrived;
        private Date arrivedAtUtc;
        private Object data;

        // Cached string form of the data
        private String dataString;

        /**
         * Leaves data null, arrived false and arrivedAtUtc null until setData is called.
         */
        public SimpleResult(SimpleResultId resultId) {
            super();
            this.resultId = resultId;
        }

        public SimpleResult(ResultType type, int resultId) {
            this(new SimpleResultId(type, resultId));
        }

        public SimpleResult(SimpleResultId resultId, Object data, Date arrivedAtUtc) {
            super();
            this.resultId = resultId;
            setData(data, arrivedAtUtc);
        }

        public SimpleResultId getResultId() {
            return resultId;
        }

        public boolean isArrived() {
            return arrived;
        }

        public Date getArrivedAtUtc() {
            return arrivedAtUtc;
        }

        public Object getData() {
            return data;
        }

        /**
         * Null data marks the result as not arrived and sets its time to the epoch, which
         * ResultCollector's age-based purge treats as expired.
         */
        public void setData(Object data, Date arrivedAtUtc) {
            this.data = data;
            // Clears the cached string so getDataAsString reflects the new payload.
            this.dataString = null;
            if (data != null) {
                arrived = true;
                this.arrivedAtUtc = arrivedAtUtc;
            } else {
                arrived = false;
                this.arrivedAtUtc = new Date(0);
            }
        }

        /**
         * Uses the payload's toString, the text itself for string payloads; a null payload yields
         * an empty string, which is then cached.
         */
        public String getDataAsString(){
            if( dataString != null )
                return dataString;

            if(data != null)
                dataString = data.toString();
            else
                dataString = "";

            return dataString;
        }

}
