package hms.common.tapsimulator.util;

import java.util.UUID;

public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * Generates a new unique id, used as request id, correlation id and delivery report id.
     *
     * @return a new unique id
     */
    public static String generateId() {
        // Random version-4 UUID, canonical 36-character form with hyphens.
        return UUID.randomUUID().toString();
    }
}
