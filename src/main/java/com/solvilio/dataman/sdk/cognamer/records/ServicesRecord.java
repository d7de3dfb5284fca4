package com.solvilio.dataman.sdk.cognamer.records;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The services record stores the network services and their port numbers available on the device as a map.
 */
public class ServicesRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the ServicesRecord class.
     */
    public ServicesRecord() {
        mType = RecordType.SERVICES;
    }

    /**
     * Creates a new instance of the ServicesRecord class using a map holding the services and their port numbers.
     * @param services A map with the names of the services and the port numbers as value, in unsigned 16 bit format.
     */
    public ServicesRecord(Map<String, Long> services) {
        this();
        setServices(services);
    }

    /**
     * Extract the map of the supported services and their port numbers.
     * @return A map of network services, the keys being the service names, the values being the port numbers
     * providing the corresponding service. null is returned if the record data could not be parsed.
     */
    public Map<String, Long> getServices() {
        Map<String, Long> services = new HashMap<String, Long>();
        InputStream stream = new ByteArrayInputStream(mData);
        try {
            // Each entry is a varint name length, the name, then a 16 bit port. A zero name length
            // ends parsing early.
            while (stream.available() > 0) {
                int length = (int)readVarInt(stream);
                if (length == 0) {
                    break;
                }
                // A repeated name keeps the later port. Any parse error returns null and drops the
                // entries read so far.
                services.put(readString(stream, length), readU16(stream));
            }
        } catch (Exception e) {
            // Should not happen unless the buffer is garbled
            services = null;
        }
        return services;
    }

    /**
     * Sets the supported services and port numbers in a ServicesRecord instance.
     * @param services A map with the names of the services and the port numbers as value, in unsigned 16 bit format.
     */
    public void setServices(Map<String, Long> services) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Entries are written in the map's iteration order. An empty map gives an empty payload.
        for (Map.Entry<String, Long> entry : services.entrySet()) {
            byte[] service = makeString(entry.getKey());
            byte[] port = makeU16(entry.getValue());
            try {
                bos.write(service);
                bos.write(port);
            } catch (Exception e) {
            }
        }
        mData = bos.toByteArray();
    }
}
