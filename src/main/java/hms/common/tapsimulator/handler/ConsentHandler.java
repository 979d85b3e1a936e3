/*
 * Checks a get-consent request against a configured list of required parameters and, when it
 * passes, sends an ACCEPTED consent notification to a configured URL before returning an immediate
 * S1000 response. The subscriber ID is passed through SimulatorUtilities.removeTel and then
 * generateMaskedMsisdn before it goes into the notification. A request that fails validation gets
 * E1300 and causes no notification.
 */
package hms.common.tapsimulator.handler;

import hms.common.tapsimulator.service.NotificationSender;
import hms.common.tapsimulator.util.ResponseGenerator;
import hms.common.tapsimulator.util.SimulatorUtilities;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConsentHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsentHandler.class);

    private final NotificationSender notificationSender;

    /**
     * Bound from configuration as a list; validateRequestParameters checks the request map against
     * it.
     */
    @Value("${config.requiredParameters.consent.getConsent}")
    private List<String> getConsentRequiredParameters;

    @Value("${config.consent.notificationUrl}")
    private String consentNotificationUrl;

    @Autowired
    public ConsentHandler(NotificationSender notificationSender) {
        this.notificationSender = notificationSender;
    }

    public Map<String,Object> processConsentRequest(String requestId, Map<String,Object> consentRequest) {
        if(SimulatorUtilities.validateRequestParameters(getConsentRequiredParameters,consentRequest)) {
            LOGGER.debug("[GET_CONSENT] Valid request received. Processing the request..");
            // The cast assumes subscriberId arrives as a JSON string; a number or object in the
            // body throws ClassCastException here.
            String subscriberId = (String) consentRequest.get("subscriberId");
            String cleanedSubscriberId = SimulatorUtilities.removeTel(subscriberId);
            // Generates a Consent Notification and sends it to the Application asynchronously
            notificationSender.sendAsyncNotification(consentNotificationUrl,
                    generateConsentNotification(requestId,cleanedSubscriberId));
            // The success response is built whatever happens to the notification, since the result
            // of sendAsyncNotification is not inspected.
            return ResponseGenerator
                    .generateImmediateResponse(requestId, "S1000", "SUCCESS");
        }else {
            LOGGER.error("[GET_CONSENT] Invalid request received. Could not find required parameters");
            return ResponseGenerator
                    .generateImmediateResponse(requestId,"E1300","Invalid Request Received");
        }
    }

    /**
     * The notification is built before sendAsyncNotification is called, so if masking throws,
     * nothing is sent. The checked NoSuchAlgorithmException is rethrown unchecked so
     * processConsentRequest need not declare it; it then propagates out through the controller.
     */
    private Map<String,Object> generateConsentNotification(String requestId,String subscriberId) {
        try {
            Map<String, Object> notification = new HashMap<>();
            notification.put("version","1.0");
            notification.put("requestId",requestId);
            notification.put("statusCode", "S1000");
            notification.put("statusDetail", "SUCCESS");
            notification.put("consentStatus","ACCEPTED");
            notification.put("subscriberId", SimulatorUtilities.generateMaskedMsisdn(subscriberId));
            return notification;
        }catch (NoSuchAlgorithmException e) {
            LOGGER.error("[GET_CONSENT] Error occurred while generating consent notification ", e);
            throw new RuntimeException(e);
        }
    }


}
