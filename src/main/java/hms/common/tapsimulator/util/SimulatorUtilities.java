package hms.common.tapsimulator.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SimulatorUtilities {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimulatorUtilities.class);

    private static final Object WAIT_LOCK = new Object();

    /**
     * This method causes the calling thread to wait for the time passed in.
     *
     * @param delayInMillis tells how long the thread should wait
     */
    public static void performDelay(final long delayInMillis) {

        if (delayInMillis > 0) {
            //Let's provide some information when debugging
            String waitingThread = Thread.currentThread().getName();
            LOGGER.debug("Thread[{}] Waiting [{}]ms.", waitingThread, delayInMillis);
            synchronized (WAIT_LOCK) {
                try {
                    // The wait uses a shared private lock that no code here notifies, so it
                    // normally returns after the timeout; a spurious wakeup can end it early, and
                    // a wait of 0 would block forever, which the check above prevents.
                    WAIT_LOCK.wait(delayInMillis);
                } catch (InterruptedException ie) {
                    //Restore the interrupted status
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            LOGGER.debug("No need to wait.");
        }
    }

    /**
     * Removes the tel part from the msisdn
     *
     * @param subscriberId the subscriber id
     * @return the subscriber id without the tel part, or an empty string if it is null or blank
     */
    public static String removeTel(final String subscriberId) {
        // All occurrences of "tel:" are removed, not just a leading one; a whitespace-only id
        // returns "", but otherwise the original spacing is kept.
        return (Objects.nonNull(subscriberId) && !subscriberId.trim().isEmpty()) ? subscriberId.replace("tel:", "") : "";
    }

    /**
     * Generates a hashed value of the MSISDN
     *
     * @param msisdn the MSISDN
     * @return a hashed MSISDN
     */
    public static String generateMaskedMsisdn(final String msisdn) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("MD5");
        // The default platform charset is used, so non-ASCII input can hash differently across
        // JVMs; a null msisdn throws NullPointerException.
        md.update(msisdn.getBytes());

        // MD5 gives 16 bytes, so the result is always 32 hex characters.
        byte[] digest = md.digest();
        return DatatypeConverter
                .printHexBinary(digest).toUpperCase();

    }

    /**
     * Checks whether the required parameters are all part of the request parameters.
     *
     * @param requiredParameters a list of parameters that must be part of the request
     * @param request            request parameters
     * @return true if passed in parameters all exist and false otherwise
     */
    public static boolean validateRequestParameters(final List<String> requiredParameters, final Map<String, Object> request) {
        // A key present with a null value counts as missing; an empty required list yields true.
        return requiredParameters.stream().map(request::get).noneMatch(Objects::isNull);
    }

    /**
     * Retrieves the registration status based on the registration event
     *
     * @param registrationEvent the value that determines the registration status
     * @return the registration status
     */
    public static String retrieveRegistrationStatus(String registrationEvent) {
        // Only "1", ignoring surrounding whitespace, means registered; null, blank or anything
        // else gives "UNREGISTERED".
        return (Objects.nonNull(registrationEvent) && !registrationEvent.trim().isEmpty() && registrationEvent.trim().equalsIgnoreCase("1")) ? "REGISTERED" : "UNREGISTERED";
    }
}
