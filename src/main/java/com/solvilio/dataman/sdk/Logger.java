/*
 * Pluggable sink for SDK diagnostics: an on/off switch, session ids, raw traffic dumps and tagged
 * messages.
 */
package com.solvilio.dataman.sdk;

public interface Logger {
    boolean isEnabled();
    void setEnabled(boolean enabled);
    int getNextUniqueSessionId();
    void logTraffic(int sessionId, boolean isRx, byte[] buf, int offset, int len);
    void log(String tag, String text);
    void log(String tag, String text, Exception e);
}
