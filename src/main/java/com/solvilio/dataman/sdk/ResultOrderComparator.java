package com.solvilio.dataman.sdk;

import com.lormebex.BarcodeScanner;

import java.util.Comparator;

/* Order of the codes is found by checking one corner of every barcode.
   The corner and the axis are chosen according to the orientation of the last frame. */
class ResultOrderComparator implements Comparator<BarcodeScanner.MWResult> {

    @Override
    public int compare(BarcodeScanner.MWResult r1, BarcodeScanner.MWResult r2) {

        // Case 1 sorts ascending by p1.y and case 3 descending by p1.y. Case 2 sorts descending by
        // p4.x, and any other value ascending by p4.x. The static field is read on every
        // comparison, so changing it mid-sort mixes orderings.
        switch (PartialView.theLastFrameOrientation) {
            case 1:
                return Float.compare(r1.locationPoints.p1.y, r2.locationPoints.p1.y);
            case 2:
                return Float.compare(r2.locationPoints.p4.x, r1.locationPoints.p4.x);
            case 3:
                return Float.compare(r2.locationPoints.p1.y, r1.locationPoints.p1.y);
            default:
                return Float.compare(r1.locationPoints.p4.x, r2.locationPoints.p4.x);
        }

    }

}
