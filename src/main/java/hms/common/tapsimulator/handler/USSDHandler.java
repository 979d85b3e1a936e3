/*
 * Simulates the USSD API in two directions. sendUssdMt checks an inbound MT request against a
 * configured parameter list and answers at once with S1000 or E1300, sending nothing onward.
 * sendUssdMoToApplication plays the network side. It builds a fixed mo-init message, posts it
 * synchronously to the configured application URL through NotificationSender, and condenses the
 * application's reply into a statusCode and statusDetail pair.
 */
package hms.common.tapsimulator.handler;

import hms.common.tapsimulator.service.NotificationSender;
import hms.common.tapsimulator.util.ResponseGenerator;
import hms.common.tapsimulator.util.SimulatorUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Responsible for handling events pertaining to the USSD API.
 */
@Component
public class USSDHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(USSDHandler.class);

    private final NotificationSender notificationSender;

    @Value("${config.requiredParameters.ussdMT.send}")
    private List<String> ussdMtRequiredParameters;

    /**
     * Application endpoint that sendUssdMoToApplication posts to and then waits on.
     */
    @Value("${config.ussd.moNotificationUrl}")
    private String ussdMoNotificationUrl;

    /**
     * Bare source address; the notification prefixes it with "tel:", so 12345 becomes tel:12345.
     */
    @Value("${config.ussd.moSourceAddress}")
    private String ussdMoSourceAddress;

    @Value("${config.simulator.applicationId}")
    private String applicationId;

    @Autowired
    public USSDHandler(NotificationSender notificationSender) {
        this.notificationSender = notificationSender;
    }

    /**
     * Perform the sending of USSD MT.
     *
     * @param requestId the request id.
     * @param ussdMtRequest USSD MT request information.
     * @return USSD MT response.
     */
    public Map<String, Object> sendUssdMt(String requestId,
                                         Map<String, Object> ussdMtRequest) {
        if (SimulatorUtilities.validateRequestParameters(ussdMtRequiredParameters, ussdMtRequest)) {
            LOGGER.debug("[USSD_MT] Valid request received. Processing the request..");
            // Accepted MT requests are only acknowledged; no MO or other notification follows from
            // them.
            return ResponseGenerator.generateImmediateResponse(requestId,"S1000", "Success");
        }
        LOGGER.error("[USSD_MT] Invalid request received. Could not find required parameters");
        return ResponseGenerator.generateImmediateResponse(requestId, "E1300", "Invalid Request Received");
    }

    /**
     * Send USSD to Application.
     *
     * @param requestId the request id.
     * @return USSD MO notification response.
     */
    public Map<String, Object> sendUssdMoToApplication(String requestId) {
        Map<String, Object> response=new HashMap<>();
        try {
            LOGGER.debug("[USSD_MO] request received. Processing the request..");
            // Blocking call: the method returns only after the application replies or the call
            // fails.
            Map<String, Object> applicationResponse = notificationSender.sendNotification(ussdMoNotificationUrl,
                    generateUssdMoNotification(requestId));
            // The application's statusCode is copied as it is; only the detail text is rewritten.
            String statusCode = (String) applicationResponse.get("statusCode");
            response.put("statusCode", statusCode);
            // S1000 is matched ignoring case, so s1000 also gives Success; a missing statusCode or
            // a null reply body throws here and ends in the E1300 branch.
            if (statusCode.equalsIgnoreCase("S1000")){
                response.put("statusDetail", "Success");
            } else {
                response.put("statusDetail", "Error occurred while processing request");
            }
        } catch (Exception e) {
            // Any failure, from the HTTP call or from reading the reply, overwrites whatever was
            // put above with E1300 and a fixed detail.
            LOGGER.error("[USSD_MO] Error occurred while processing request ",e);
            response.put("statusCode", "E1300");
            response.put("statusDetail", "Internal Server Error occurred");
        }
        return response;
    }

    /**
     * Generate USSD MO notification.
     *
     * @param requestId the request id.
     * @return the USSD MO notification request.
     */
    private Map<String, Object> generateUssdMoNotification(String requestId){
        Map<String, Object> moNotification=new HashMap<>();
        // Apart from requestId, applicationId and sourceAddress, every field is a fixed literal,
        // so each MO carries the same message and sessionId.
        moNotification.put("message", "*213#");
        moNotification.put("requestId", requestId);
        moNotification.put("ussdOperation", "mo-init");
        moNotification.put("sessionId", "1209992331266121");
        moNotification.put("applicationId", applicationId);
        moNotification.put("sourceAddress", "tel:"+ussdMoSourceAddress);
        moNotification.put("version", "1.0");
        moNotification.put("encoding", "16");
        return moNotification;
    }
}
