package com.solvilio.mobile.barcode.sdk.resultcollector;

import java.util.ArrayList;
import java.util.List;

/* The simple results (XML, read string, images, graphics, ...) that belong to one read. */
public class ComplexResult {
    private List<SimpleResult> simpleResults = new ArrayList<SimpleResult>();

    public List<SimpleResult> getSimpleResults() {
        return simpleResults;
    }
}
