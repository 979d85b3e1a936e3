/*
 * Simulates the subscription API: each public method checks its request map against its own
 * property-configured list through validateRequestParameters. When that check fails, the method
 * returns an E1300 response carrying the caller's requestId. Accepted requests get canned S1000
 * responses from ResponseGenerator. Registration is the only path with a side effect: when double
 * confirmation is configured and the action is "1", it builds a status notification and hands it
 * to NotificationSender for asynchronous delivery to the configured URL before returning. The
 * handler keeps no per-request state; its fields are set once by injection.
 */
package hms.common.tapsimulator.handler;

import hms.common.tapsimulator.service.NotificationSender;
import hms.common.tapsimulator.util.ResponseGenerator;
import hms.common.tapsimulator.util.SimulatorUtilities;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Responsible for handling events pertaining to the subscription API.
 */
@Component
public class SubscriptionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubscriptionHandler.class);

    /**
     * Only registration uses the sender, and only its sendAsyncNotification; the other endpoints
     * never notify.
     */
    private final NotificationSender notificationSender;

    /**
     * When true, the subscriberId in the registration notification is replaced by
     * generateMaskedMsisdn's output.
     */
    @Value("${config.numberMasking.enabled}")
    private boolean numberMaskingEnabled;

    /**
     * Selects between the two registration flows; when false, no action value triggers a
     * notification.
     */
    @Value("${config.doubleConfirmation.required}")
    private boolean doubleConfirmationRequired;

    /**
     * List handed to validateRequestParameters for registration; each endpoint below has its own
     * list, so their checks can differ by configuration.
     */
    @Value("${config.requiredParameters.subscription.registration}")
    private List<String> registrationRequiredParameters;

    @Value("${config.requiredParameters.subscription.querySubscriptionStatus}")
    private List<String> querySubscriptionStatusRequiredParameters;

    @Value("${config.requiredParameters.subscription.querySubscriptionBase}")
    private List<String> querySubscriptionBaseRequiredParameters;

    @Value("${config.requiredParameters.subscription.directSubscription}")
    private List<String> directSubscriptionRequiredParameters;

    /**
     * Target of the registration notification; read only when double confirmation is required and
     * the action is "1".
     */
    @Value("${config.subscription.notificationUrl}")
    private String subscriptionNotificationUrl;

    @Autowired
    public SubscriptionHandler(NotificationSender notificationSender) {
        this.notificationSender = notificationSender;
    }

    /**
     * Perform subscription registration.
     *
     * @param requestId the request id.
     * @param registrationRequest current subscription registration request information.
     * @return subscription registration response.
     */
    public Map<String, Object> registration(String requestId,
                                            Map<String, Object> registrationRequest) {
        // A rejected request skips every branch below and falls through to the E1300 response at
        // the end, so no notification is sent for it.
        if (SimulatorUtilities.validateRequestParameters(registrationRequiredParameters, registrationRequest)) {
            LOGGER.debug("[SUBSCRIPTION-REGISTRATION] Valid request received. Processing the request..");
            String requestedAction = (String) registrationRequest.get("action");
            // Status is derived from the raw action before the double-confirmation split, so both
            // response types and the notification carry the same value.
            String registrationStatus = SimulatorUtilities.retrieveRegistrationStatus(requestedAction);
            if (doubleConfirmationRequired) {
                LOGGER.debug("[SUBSCRIPTION-REGISTRATION] consumer double confirmation is required");
                String subscriberId = (String) registrationRequest.get("subscriberId");
                String applicationId = (String) registrationRequest.get("applicationId");
                // The notification uses the subscriberId after removeTel, not the raw request
                // value; masking, if enabled, is applied to this processed value.
                String cleanedSubscriberId=SimulatorUtilities.removeTel(subscriberId);
                // Only action "1" takes the confirmation path; a missing action, or any other
                // value such as "0", gets the immediate SUCCESS response without a notification.
                if (Objects.nonNull(requestedAction) && requestedAction.equalsIgnoreCase("1")) {
                    // The notification map is built on this thread before submission, so a masking
                    // failure throws out of registration itself and no response is returned.
                    notificationSender.sendAsyncNotification(subscriptionNotificationUrl,
                            generateRegistrationNotification(requestId, applicationId, cleanedSubscriberId, registrationStatus));
                    return ResponseGenerator.generateRegistrationResponseWithDoubleConfirmation();
                } else {
                    return ResponseGenerator.generateRegistrationResponseWithoutDoubleConfirmation(requestId, "S1000",
                            "SUCCESS", registrationStatus);
                }
            } else {
                LOGGER.debug("[SUBSCRIPTION-REGISTRATION] consumer double confirmation is not-required");
                return ResponseGenerator.generateRegistrationResponseWithoutDoubleConfirmation(requestId, "S1000",
                        "SUCCESS", registrationStatus);
            }
        }
        LOGGER.error("[SUBSCRIPTION-REGISTRATION] Invalid request received. Could not find the subscriberId");
        // The error echoes the requestId argument, while directSubscription's success path echoes
        // the id found in the body.
        return ResponseGenerator.generateCommonResponse(requestId, "E1300", "Invalid Request Received");
    }

    /**
     * Generate subscription registration notification.
     *
     * @param requestId the request id.
     * @param applicationId the application id.
     * @param subscriberId the subscriber id.
     * @param registrationStatus the registration status.
     * @return the generated subscription registration notification.
     */
    private Map<String, Object> generateRegistrationNotification(String requestId, String applicationId, String subscriberId,
                                                                String registrationStatus){
        // The try exists for the checked NoSuchAlgorithmException that generateMaskedMsisdn
        // declares; it is rethrown unchecked so callers need no throws clause.
        try {
            Map<String, Object> notification = new HashMap<>();
            notification.put("version", "1.0");
            notification.put("applicationId", applicationId);
            notification.put("frequency", "Monthly");
            notification.put("status", registrationStatus);
            // version, frequency and timeStamp are fixed literals; only applicationId, status and
            // subscriberId vary between notifications.
            notification.put("timeStamp", "20130402025896");
            // With masking enabled subscriberId is passed through generateMaskedMsisdn; otherwise
            // it is sent as received.
            if(numberMaskingEnabled) {
                notification.put("subscriberId", SimulatorUtilities.generateMaskedMsisdn(subscriberId));
            } else {
                notification.put("subscriberId", subscriberId);
            }
            return notification;
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("[SUBSCRIPTION-REGISTRATION] Error occurred while generating consent notification ",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Perform the subscription status query.
     *
     * @param requestId the request id.
     * @param querySubscriptionStatusRequest the query subscription status request.
     * @return the status of the subscription.
     */
    public Map<String, Object> querySubscriptionStatus(String requestId, Map<String, Object> querySubscriptionStatusRequest) {
        if (SimulatorUtilities.validateRequestParameters(querySubscriptionStatusRequiredParameters,
                querySubscriptionStatusRequest)) {
            LOGGER.debug("[SUBSCRIPTION-STATUS-QUERY] Valid request received. Processing the request..");
            // Every accepted request reports REGISTERED; nothing in the request beyond validation
            // affects the answer.
            return ResponseGenerator.generateQuerySubscriptionStatusResponse("S1000", "SUCCESS","REGISTERED");
        }
        LOGGER.error("[SUBSCRIPTION-STATUS-QUERY] Invalid request received. Could not find the subscriberId");
        return ResponseGenerator.generateCommonResponse(requestId, "E1300", "Invalid Request Received");
    }

    /**
     * Perform the query subscriptionbase request.
     *
     * @param requestId the request id.
     * @param querySubscriptionStatusRequest the query subscriptionbase request.
     * @return the query subscriptionbase response.
     */
    public Map<String, Object> querySubscriptionBase(String requestId, Map<String, Object> querySubscriptionStatusRequest) {
        if (SimulatorUtilities.validateRequestParameters(querySubscriptionBaseRequiredParameters,
                querySubscriptionStatusRequest)) {
            LOGGER.debug("[SUBSCRIPTION-BASE-QUERY] Valid request received. Processing the request..");
            // Accepted requests always get the same fixed response; no request field is read here.
            return ResponseGenerator.generateQuerySubscriptionBaseResponse("S1000", "SUCCESS");
        }
        LOGGER.error("[SUBSCRIPTION-BASE-QUERY] Invalid request received. Could not find the subscriberId");
        return ResponseGenerator.generateCommonResponse(requestId, "E1300", "Invalid Request Received");
    }

    /**
     * Perform the direct subscription.
     *
     * @param requestId the request id.
     * @param directSubscriptionRequest the direct subscription request.
     * @return the direct subscription response.
     */
    public Map<String, Object> directSubscription(String requestId, Map<String, Object> directSubscriptionRequest) {
        if (SimulatorUtilities.validateRequestParameters(directSubscriptionRequiredParameters,
                directSubscriptionRequest)) {
            LOGGER.debug("[DIRECT_SUBSCRIPTION] Valid request received. Processing the request..");
            // The success response echoes the requestId from the request body, not the requestId
            // argument; if the body has none, null is passed to generateCommonResponse.
            String originatedRequestId = (String) directSubscriptionRequest.get("requestId");
            return ResponseGenerator.generateCommonResponse(originatedRequestId, "S1000", "SUCCESS");
        }
        LOGGER.error("[DIRECT_SUBSCRIPTION] Invalid request received. Could not find the subscriberId");
        return ResponseGenerator.generateCommonResponse(requestId, "E1300", "Invalid Request Received");
    }
}
