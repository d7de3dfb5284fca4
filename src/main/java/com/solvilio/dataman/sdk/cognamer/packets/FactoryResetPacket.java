/*
 * CogNamer packet whose command is set to FACTORY_RESET when constructed.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

public class FactoryResetPacket extends CogNamerPacket {
    FactoryResetPacket() {
        mCommand = CommandType.FACTORY_RESET;
    }
}
