package com.solvilio.dataman.sdk.discovery;

/** Specifies possible USB Product Id values for DataMan-compatible devices. */
enum UsbProductId {
        /**
         * Each family uses low digits 0, 1 and 2 for COM, HID and COM_ESD. BASE uses 1, 3 and 4 in
         * a different order.
         */
        DM7500_COM(0x8000),
        DM7500_HID(0x8001),
        DM7500_COM_ESD(0x8002),

        DM7x0_COM(0x8010),
        DM7x0_HID(0x8011),
        DM7x0_COM_ESD(0x8012),

        DM100_COM(0x8020),
        DM100_HID(0x8021),
        DM100_COM_ESD(0x8022),

        DM60_COM(0x8030),
        DM60_HID(0x8031),
        DM60_COM_ESD(0x8032),

        DM8x00_COM(0x8060),
        DM8x00_HID(0x8061),
        DM8x00_COM_ESD(0x8062),

        /**
         * These share 0x8060 to 0x8062 with DM8x00_*. fromValue returns the earlier DM8x00_*
         * constant, so lookups never yield DM8050_*.
         */
        DM8050_COM(0x8060),
        DM8050_HID(0x8061),
        DM8050_COM_ESD(0x8062),

        BASE_HID(0x8071),
        BASE_COM(0x8073),
        BASE_COM_ESD(0x8074),

        DM300_COM(0x8080),
        DM300_HID(0x8081),
        DM300_COM_ESD(0x8082),

        DM50_COM(0x8090),
        DM50_HID(0x8091),
        DM50_COM_ESD(0x8092),

        DM9x00_COM(0x80A0),
        DM9x00_HID(0x80A1),
        DM9x00_COM_ESD(0x80A2),

        DMAE50_COM(0x80B0),
        DMAE50_HID(0x80B1),
        DMAE50_COM_ESD(0x80B2);

        private int value;

        UsbProductId(int value) { this.value = value; }

        int getValue() { return this.value; }

        /** Looks up an enumeration constant by its value.
         *
         * @param val The value of the product Id to search for.
         *
         * @return The {@link UsbProductId} object with the given value, or {@code null} if no
         * such value is defined in this enumeration.
         * */
        static UsbProductId fromValue(int val) {
                // Linear scan in declaration order; the first constant with the value wins.
                for (UsbProductId pId : UsbProductId.values()) {
                        if (pId.getValue() == val) return pId;
                }
                // Callers must accept null for product ids not listed here.
                return null;
        }
}
