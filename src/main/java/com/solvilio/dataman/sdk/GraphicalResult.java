/*
 * Mutable holder that pairs a result id with raw image bytes and an image-graphics string. The
 * no-argument constructor gives id 0, a null image and empty graphics.
 */
package com.solvilio.dataman.sdk;

class GraphicalResult {
    private int id;
    private byte[] imageData;
    private String imageGraphicsData;

    GraphicalResult() {
        id = 0;
        imageData = null;
        imageGraphicsData = "";
    }

    GraphicalResult(int id, byte[] imageData, String imageGraphicsData) {
        this.id = id;
        this.imageData = imageData;
        this.imageGraphicsData = imageGraphicsData;
    }

    /**
     * Returns the id just stored, so the value can be used inline; for example, setID(7) evaluates
     * to 7.
     */
    public int setID(int id) {
        this.id = id;
        return this.id;
    }


    public int getID() {
        return this.id;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public byte[] getImageData() {
        return this.imageData;
    }

    public void setImageGraphicsData(String imageGraphicsData) {
        this.imageGraphicsData = imageGraphicsData;
    }

    public String getImageGraphicsData() {
        return this.imageGraphicsData;
    }
}
