package com.solvilio.dataman.sdk;

import com.lormebex.BarcodeScanner;

/* Simple class to incorporate the id and corresponding MWResult which should stay in sync when their message queues are operated for further processing */
class ScanResult {

    private int id;

    private BarcodeScanner.MWResult result;

    private CommonData.SymbologyGroup symbologyGroup;

    /**
     * The default result is an empty object rather than null. The symbology group stays null.
     */
    ScanResult() {
        id = 0;
        result = new BarcodeScanner.MWResult();
    }

    /**
     * Leaves the symbology group null, so getSymbologyGroup() returns null for results built this
     * way.
     */
    ScanResult(int id_, BarcodeScanner.MWResult result_) {
        id = id_;
        result = result_;
    }

    ScanResult(int id_, BarcodeScanner.MWResult result_, CommonData.SymbologyGroup symbology_group_) {
        id = id_;
        result = result_;
        symbologyGroup = symbology_group_;
    }

    public void setID(int id_) { id = id_; }

    public int getID() { return id; }

    public void setResult(BarcodeScanner.MWResult result_) { result = result_; }

    public BarcodeScanner.MWResult getResult() { return result; }

    public void setSymbologyGroup(CommonData.SymbologyGroup symbologyGroup_) { symbologyGroup = symbologyGroup_; }

    public CommonData.SymbologyGroup getSymbologyGroup() { return symbologyGroup; }
}
