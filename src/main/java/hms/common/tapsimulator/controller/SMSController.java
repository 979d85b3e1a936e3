/*
 * Exposes two POST endpoints under /sms: /send takes an MT request body, and /mo takes no body and
 * makes the simulator push an MO notification to the application. Both follow one pattern:
 * generate a correlation ID, put it in the MDC, delegate to SMSHandler with that ID, and clear the
 * MDC in finally whether the handler returns or throws.
 */
package hms.common.tapsimulator.controller;

import hms.common.tapsimulator.handler.SMSHandler;
import hms.common.tapsimulator.util.IdGenerator;

import java.util.Map;

import org.jboss.logging.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sms")
public class SMSController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SMSController.class);

    private final SMSHandler handler;

    @Autowired
    public SMSController(SMSHandler handler) {
        this.handler = handler;
    }

    // API Endpoint to send SMS MT
    @RequestMapping(value = "/send", method = RequestMethod.POST)
    public Map<String,Object> send(@RequestBody Map<String,Object> request) {
        // This ID becomes the messageId of every per-destination entry in the MT response built by
        // the handler.
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId", requestId);
        try {
            LOGGER.debug("Received a [SMS_MT] Request[{}]. Start Processing", request);
            return handler.sendSmsMt(requestId, request);
        }finally {
            MDC.clear();
        }
    }

    // API Endpoint to send SMS MO
    @RequestMapping(value = "/mo", method = RequestMethod.POST)
    public Map<String,Object> mo(){
        // No request body is read here; the handler builds the whole MO message from configuration
        // and this ID.
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId",requestId);
        try {
            LOGGER.debug("Received a [SMS_MO] Request. Start Processing");
            return handler.sendSmsMoToApplication(requestId);
        }finally {
            MDC.clear();
        }
    }
}
