package com.solvilio.dataman.sdk;

/* Status of a DMCC answer ([status] after the command id), or the type of a result frame sent by the camera */
enum DmccResponseStatusCode {
    NO_ERROR(0),
    READ_STRING(1),
    XML_RESULT(2),
    XML_STATISTICS(4),
    IMAGE(8),
    IMAGE_GRAPHICS(16),
    INVALID_COMMAND(101),
    INVALID_PARAM_OR_MISSING_FEATURE(102),
    PARAMETER_REJECTED(104);

    private final int value;

    DmccResponseStatusCode(int value) { this.value = value; }

    public int getValue() { return value; }
}
