/*
 * CogNamer packet whose command is set to IDENTIFY, with a public constructor.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

public class IdentifyPacket extends CogNamerPacket {
    public IdentifyPacket() {
        mCommand = CommandType.IDENTIFY;
    }
}
