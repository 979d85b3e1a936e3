/*
 * Simulates the SMS side of the platform in two directions. For MT, it checks the request against
 * configured required parameters, may send one DELIVERED report per destination to the
 * application's delivery-report URL, and returns a per-destination success list. For MO, it posts
 * a fixed test message to the application's MO URL, waits for the reply, and maps the
 * application's statusCode into a short response. Delivery reports depend on both the config flag
 * and the request's deliveryStatusRequest; asking for them while the flag is off yields E1301.
 */
package hms.common.tapsimulator.handler;

import hms.common.tapsimulator.service.NotificationSender;
import hms.common.tapsimulator.util.IdGenerator;
import hms.common.tapsimulator.util.ResponseGenerator;
import hms.common.tapsimulator.util.SimulatorUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SMSHandler {

    private static final Logger LOGGER  = LoggerFactory.getLogger(SMSHandler.class);

    private final NotificationSender notificationSender;

    /**
     * Global switch: when false, any request with deliveryStatusRequest "1" is rejected; when
     * true, reports go out only for requests that ask for them.
     */
    @Value("${config.deliveryReport.enabled}")
    private boolean smsDrEnabled;

    @Value("${config.requiredParameters.smsMT.send}")
    private List<String> smsMtRequiredParameters;

    @Value("${config.sms.deliveryReportUrl}")
    private String smsDrApplicationEndpoint;

    @Value("${config.sms.moNotificationUrl}")
    private String smsMoNotificationUrl;

    @Value("${config.sms.moSourceAddress}")
    private String smsMoSourceAddress;


    @Value("${config.simulator.applicationId}")
    private String applicationId;

    @Autowired
    public SMSHandler(NotificationSender notificationSender) {
        this.notificationSender = notificationSender;
    }

    public Map<String,Object> sendSmsMt(String requestId, Map<String,Object> smsMtRequest) {
        if(SimulatorUtilities.validateRequestParameters(smsMtRequiredParameters,smsMtRequest)) {
            LOGGER.debug("[SMS_MT] Valid request received. Processing the request..");
            // The cast does not check element types; each element is put as the address of one
            // response entry and, if requested, one delivery report.
            List<String> destinationAddresses = (List<String>) smsMtRequest.get("destinationAddresses");
            String deliveryStatusRequest = (String) smsMtRequest.get("deliveryStatusRequest");
            // Cases: flag on with "1" sends reports and then succeeds; flag off with "1" returns
            // E1301 and sends nothing; any other value, such as "0", succeeds with no reports
            // whatever the flag.
            if(smsDrEnabled && deliveryStatusRequest.equalsIgnoreCase("1")) {
                LOGGER.debug("[SMS_MT] Delivery Reports requested. Sending Delivery Reports.");
                notificationSender.sendAsyncMultipleNotifications(smsDrApplicationEndpoint,
                        generateDeliveryStatusNotifications(destinationAddresses));
            } else if (!smsDrEnabled && deliveryStatusRequest.equalsIgnoreCase("1")) {
                LOGGER.error("[SMS_MT] Delivery Reports not enabled for application");
                return ResponseGenerator.generateImmediateResponse(requestId,"E1301",
                        "Delivery report is not enabled for application");
            }
            // Every destination gets its own S1000 entry, and all entries share the same
            // messageId, this request's ID.
            return ResponseGenerator.generateSmsMtSuccessResponse(requestId,
                    generateDestinationResponses(requestId,destinationAddresses));
        }else {
            LOGGER.error("[SMS_MT] Invalid request received. Could not find required parameters");
            return ResponseGenerator.generateImmediateResponse(requestId,"E1300",
                    "Invalid Request Received");
        }
    }

    /**
     * Maps addresses in order to response entries, so an empty list yields an empty list; the
     * timestamp is a fixed literal, not the current time.
     */
    private List<Map<String,Object>> generateDestinationResponses(String requestId,
                                                                 List<String> destinationAddresses) {
        return destinationAddresses.stream().map(address -> {
            Map<String,Object> destinationResponse = new HashMap<>();
            destinationResponse.put("statusCode", "S1000");
            destinationResponse.put("timeStamp","20130731110954");
            destinationResponse.put("address", address);
            destinationResponse.put("statusDetail", "Request was successfully processed");
            destinationResponse.put("messageId", requestId);
            return destinationResponse;
        }).collect(Collectors.toList());
    }

    /**
     * Unlike the MT response entries, each report gets its own freshly generated requestId, so
     * three destinations give three distinct IDs, all passed as one list to
     * sendAsyncMultipleNotifications.
     */
    private List<Map<String,Object>> generateDeliveryStatusNotifications(List<String> destinationAddresses) {
        return destinationAddresses.stream().map(address -> {
            Map<String,Object> drNotification = new HashMap<>();
            drNotification.put("requestId", IdGenerator.generateId());
            drNotification.put("timeStamp", "20130731110954");
            drNotification.put("address", address);
            drNotification.put("deliveryStatus","DELIVERED");
            return drNotification;
        }).collect(Collectors.toList());
    }

    /**
     * Sends the MO notification and waits for the application's reply. The reply's statusCode is
     * copied through unchanged, and only S1000, matched case-insensitively, gets statusDetail
     * Success; for example, E1325 returns E1325 with the error detail. Any exception, including a
     * null reply, a missing statusCode or a non-string one, is caught and replaced by E1300.
     */
    public Map<String,Object> sendSmsMoToApplication(String requestId) {
        Map<String,Object> response = new HashMap<>();
        try {
            LOGGER.debug("[SMS_MO] request received. Processing the request..");
            Map<String,Object> applicationResponse = notificationSender.sendNotification(smsMoNotificationUrl,
                    generateSmsMoNotification(requestId));
            String statusCode = (String) applicationResponse.get("statusCode");
            response.put("statusCode", statusCode);
            if (statusCode.equalsIgnoreCase("S1000"))
                response.put("statusDetail", "Success");
            else
                response.put("statusDetail", "Error occurred while processing request");
        }catch(Exception e) {
            LOGGER.error("[SMS_MO] Error occurred while processing request ", e);
            response.put("statusCode", "E1300");
            response.put("statusDetail", "Internal Server Error occurred");
        }
        return response;
    }

    /**
     * The message is always "Test Message", the source address is the configured number with
     * "tel:" prepended, and requestId is the one generated by the controller, so simulator logs
     * and the application share that ID.
     */
    private Map<String,Object> generateSmsMoNotification(String requestId) {
        Map<String,Object> moNotification = new HashMap<>();
        moNotification.put("message", "Test Message");
        moNotification.put("requestId", requestId);
        moNotification.put("applicationId", applicationId);
        moNotification.put("sourceAddress", "tel:" + smsMoSourceAddress);
        moNotification.put("version", "1.0");
        moNotification.put("encoding", "16");
        return moNotification;
    }
}
