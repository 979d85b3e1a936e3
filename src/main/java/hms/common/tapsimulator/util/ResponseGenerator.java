/*
 * Builds the JSON-ready maps that the simulator's handlers return to the application. Every public
 * method starts from the private status builder, which sets version "1.0", statusCode and
 * statusDetail in a new HashMap. Each method then adds at most two keys on top: requestId,
 * destinationResponses, referenceNo, subscriberId or subscriptionStatus. Because each call returns
 * a fresh mutable map, a caller can add keys without affecting any other response.
 */
package hms.common.tapsimulator.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the responses that the handlers return to the application.
 */
public final class ResponseGenerator {

    private ResponseGenerator() {
    }

    /**
     * Immediate replies have the same shape as common ones: the status fields plus requestId.
     */
    public static Map<String, Object> generateImmediateResponse(String requestId, String statusCode, String statusDetail) {
        return generateCommonResponse(requestId, statusCode, statusDetail);
    }

    public static Map<String, Object> generateCommonResponse(String requestId, String statusCode, String statusDetail) {
        Map<String, Object> response = generateStatusResponse(statusCode, statusDetail);
        response.put("requestId", requestId);
        return response;
    }

    /**
     * The status is fixed to S1000 with detail "SUCCESS" in upper case, unlike the OTP replies,
     * which use "Success". The per-destination list is stored under destinationResponses as given.
     */
    public static Map<String, Object> generateSmsMtSuccessResponse(String requestId,
                                                                   List<Map<String, Object>> destinationResponses) {
        Map<String, Object> response = generateCommonResponse(requestId, "S1000", "SUCCESS");
        response.put("destinationResponses", destinationResponses);
        return response;
    }

    /**
     * The request id is returned under referenceNo. No requestId key is set, so an OTP request
     * reply never carries one.
     */
    public static Map<String, Object> generateOtpRequestSuccessResponse(String requestId) {
        Map<String, Object> response = generateStatusResponse("S1000", "Success");
        response.put("referenceNo", requestId);
        return response;
    }

    public static Map<String, Object> generateOtpVerifySuccessResponse(String subscriberId) {
        Map<String, Object> response = generateStatusResponse("S1000", "Success");
        response.put("subscriberId", subscriberId);
        return response;
    }

    /**
     * OTP errors carry only the three status fields. The test for a missing parameter relies on
     * this when it expects no requestId.
     */
    public static Map<String, Object> generateOtpErrorResponse(String statusCode, String statusDetail) {
        return generateStatusResponse(statusCode, statusDetail);
    }

    /**
     * The registrationStatus argument is stored under the key subscriptionStatus, the same key the
     * status query uses.
     */
    public static Map<String, Object> generateRegistrationResponseWithoutDoubleConfirmation(String requestId, String statusCode,
                                                                                            String statusDetail, String registrationStatus) {
        Map<String, Object> response = generateCommonResponse(requestId, statusCode, statusDetail);
        response.put("subscriptionStatus", registrationStatus);
        return response;
    }

    /**
     * There is no requestId here, and the status is always S1000/SUCCESS/PENDING.
     */
    public static Map<String, Object> generateRegistrationResponseWithDoubleConfirmation() {
        // The final status reaches the application later in the subscription notification.
        return generateQuerySubscriptionStatusResponse("S1000", "SUCCESS", "PENDING");
    }

    public static Map<String, Object> generateQuerySubscriptionStatusResponse(String statusCode, String statusDetail,
                                                                              String subscriptionStatus) {
        Map<String, Object> response = generateStatusResponse(statusCode, statusDetail);
        response.put("subscriptionStatus", subscriptionStatus);
        return response;
    }

    public static Map<String, Object> generateQuerySubscriptionBaseResponse(String statusCode, String statusDetail) {
        return generateStatusResponse(statusCode, statusDetail);
    }

    /**
     * A new HashMap is created on each call, so no two responses share state.
     */
    private static Map<String, Object> generateStatusResponse(String statusCode, String statusDetail) {
        Map<String, Object> response = new HashMap<>();
        response.put("version", "1.0");
        response.put("statusCode", statusCode);
        response.put("statusDetail", statusDetail);
        return response;
    }
}
