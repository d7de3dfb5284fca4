package com.solvilio.dataman.sdk;

/// <summary>
/// Enumerates data types that can be returned by the system.
/// </summary>
/* When processing the results use a combination of these as flags to check the result type received. */
public enum ResultType {
    /**
     * Values are distinct powers of two, so they can be OR-ed into one mask and tested with AND,
     * e.g. READ_XML | IMAGE = 2 | 8 = 10. NONE is 0 and never shows as a set bit.
     */
    NONE(0),                                /// <summary>None</summary>
    READ_STRING(1),                         /// <summary>Read string, partial XML</summary>
    READ_XML(2),                            /// <summary>Full XML document</summary>
    XML_STATISTICS(4),                      /// <summary>XML statistics data</summary>
    IMAGE(8),                               /// <summary>Image data only</summary>
    IMAGE_GRAPHICS(16),                     /// <summary>Image and graphics data</summary>
    TRAINING_RESULTS(32),                   /// <summary>Training results</summary>
    CODE_QUALITY_DATA(64),                  /// <summary>Code quality data</summary>
    XML_CONTENT(128);                       /// <summary>XML content</summary>

    /**
     * Use getValue(), not ordinal(). The two diverge from XML_STATISTICS on (ordinal 3, value 4).
     */
    private int value; /// <summary>Value from DataMan</summary>

    private ResultType(int value) { this.value = value; }

    /// <summary>Get the value of this result type</summary>
    /// <returns>Value from DataMan</returns>
    public int getValue() { return value; }
}
