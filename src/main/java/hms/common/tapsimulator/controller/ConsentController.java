/*
 * Exposes one POST endpoint, /consent/getconsent, that gives each call a fresh correlation ID in
 * the logging MDC, hands the raw JSON map and that ID to ConsentHandler, and returns the handler's
 * map as the response body. The MDC entry is cleared in finally, so the ID does not carry over to
 * the next request served on the same thread, even when the handler throws.
 */
package hms.common.tapsimulator.controller;

import hms.common.tapsimulator.handler.ConsentHandler;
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
@RequestMapping("/consent")
public class ConsentController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsentController.class);

    private final ConsentHandler handler;

    @Autowired
    public ConsentController(ConsentHandler handler) {
        this.handler = handler;
    }

    // API Endpoint to retrieve the Consent
    @RequestMapping(value = "/getconsent", method = RequestMethod.POST)
    public Map<String,Object> getConsent(@RequestBody Map<String,Object> request) {
        // The same generated ID serves as the log correlation value and as the requestId the
        // handler puts into its response and notification.
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId",requestId);
        try {
            LOGGER.debug("Received a [GET_CONSENT] Request[{}]. Start Processing", request);
            return handler.processConsentRequest(requestId,request);
        }finally {
            MDC.clear();
        }
    }
}
