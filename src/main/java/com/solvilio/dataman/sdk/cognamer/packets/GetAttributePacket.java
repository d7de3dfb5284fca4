/*
 * CogNamer packet whose command is set to GET_ATTRIBUTE when constructed.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

public class GetAttributePacket extends CogNamerPacket {
    GetAttributePacket() {
        mCommand = CommandType.GET_ATTRIBUTE;
    }
}
