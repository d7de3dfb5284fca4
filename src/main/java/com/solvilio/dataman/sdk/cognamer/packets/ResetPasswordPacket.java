/*
 * CogNamer packet whose command is set to RESET_PASSWORD when constructed.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

public class ResetPasswordPacket extends CogNamerPacket {
    ResetPasswordPacket() {
        mCommand = CommandType.RESET_PASSWORD;
    }
}
