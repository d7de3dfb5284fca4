/*
 * CogNamer packet whose command is set to QUERY_CACHE when constructed.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

public class QueryCachePacket extends CogNamerPacket {
    QueryCachePacket() {
        mCommand = CommandType.QUERY_CACHE;
    }
}
