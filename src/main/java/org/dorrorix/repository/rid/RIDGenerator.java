/*
 * A single shared generator hands out random version-4 UUIDs, whose string forms serve as local
 * names of new URIs.
 */
package org.dorrorix.repository.rid;

import java.util.UUID;

/**
 * Mints the local names of new resource URIs.
 */
public class RIDGenerator {

    private static final RIDGenerator instance = new RIDGenerator();

    public static RIDGenerator getInstance() {
        return instance;
    }

    /**
     * A fresh unique id; its toString() is the local name.
     */
    public UUID newID() {
        return UUID.randomUUID();
    }
}
