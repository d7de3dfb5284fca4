/*
 * CogNamer packet whose command is set to SET_ATTRIBUTE when constructed.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

public class SetAttributePacket extends CogNamerPacket {
    SetAttributePacket() {
        mCommand = CommandType.SET_ATTRIBUTE;
    }
}
