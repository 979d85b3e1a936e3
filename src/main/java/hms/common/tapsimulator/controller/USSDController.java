/*
 * Exposes two POST endpoints under /ussd: /send takes a USSD MT request body, and /mo takes no
 * body and has the simulator push a USSD MO message to the application. Each call gets a fresh
 * correlation ID in the MDC, is delegated to USSDHandler with that ID, and has the MDC cleared in
 * finally, so handler exceptions still leave the thread's logging context empty.
 */
package hms.common.tapsimulator.controller;

import hms.common.tapsimulator.handler.USSDHandler;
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
@RequestMapping("/ussd")
public class USSDController {

    private static final Logger LOGGER = LoggerFactory.getLogger(USSDController.class);

    private final USSDHandler handler;

    @Autowired
    public USSDController(USSDHandler handler) {
        this.handler = handler;
    }

    // Sending USSD MT
    @RequestMapping(value = "/send", method = RequestMethod.POST)
    public Map<String,Object> send(@RequestBody Map<String,Object> request) {
        // The generated ID is the only link between log lines and what the handler returns for
        // this call.
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId", requestId);
        try {
            LOGGER.debug("Received a [USSD_MT] Request[{}]. Start Processing", request);
            return handler.sendUssdMt(requestId, request);
        }finally {
            MDC.clear();
        }
    }

    // API Endpoint to send USSD MO
    @RequestMapping(value = "/mo", method = RequestMethod.POST)
    public Map<String,Object> mo(){
        // No request body is read; the handler gets only this ID to build and send the MO message.
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId",requestId);
        try {
            LOGGER.debug("Received a [USSD_MO] Request. Start Processing");
            return handler.sendUssdMoToApplication(requestId);
        }finally {
            MDC.clear();
        }
    }
}
