/*
 * Maps six POST endpoints under /subscription onto two handlers: registration, status query, base
 * query and direct activation go to SubscriptionHandler, while the OTP request and verify pair
 * goes to OtpSubscriptionHandler. Every endpoint generates a fresh correlation ID, stores it in
 * the MDC for the length of the call, passes it with the request map unchanged to the handler, and
 * clears the MDC in finally. The controller does no checks of its own, so whatever the handler
 * returns or throws is what the caller gets.
 */
package hms.common.tapsimulator.controller;

import hms.common.tapsimulator.handler.OtpSubscriptionHandler;
import hms.common.tapsimulator.handler.SubscriptionHandler;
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
@RequestMapping("/subscription")
public class SubscriptionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubscriptionController.class);

    /**
     * Serves the four operations that are not OTP-based; each of its methods receives the
     * generated request ID first and the body second.
     */
    private final SubscriptionHandler baseSubscriptionHandler;

    /**
     * Serves only the two OTP endpoints; it holds no state between them, so the order of calls is
     * not enforced.
     */
    private final OtpSubscriptionHandler otpSubscriptionHandler;

    @Autowired
    public SubscriptionController(SubscriptionHandler baseSubscriptionHandler,OtpSubscriptionHandler otpSubscriptionHandler) {
        this.baseSubscriptionHandler = baseSubscriptionHandler;
        this.otpSubscriptionHandler = otpSubscriptionHandler;
    }

    /**
     * /send maps to registration, while /activate below maps to directSubscription; both call the
     * same handler instance.
     */
    @RequestMapping(value = "/send", method = RequestMethod.POST)
    public Map<String,Object> send(@RequestBody Map<String,Object> request){
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId",requestId);
        try {
            LOGGER.debug("Received a [SUBSCRIPTION-REGISTRATION] Request[{}]. Start Processing", request);
            return baseSubscriptionHandler.registration(requestId,request);
        }finally {
            MDC.clear();
        }
    }

    @RequestMapping(value = "/getstatus", method = RequestMethod.POST)
    public Map<String,Object> getStatus(@RequestBody Map<String,Object> request){
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId",requestId);
        try {
            LOGGER.debug("Received a [SUBSCRIPTION-STATUS-QUERY] Request[{}]. Start Processing", request);
            return baseSubscriptionHandler.querySubscriptionStatus(requestId,request);
        }finally {
            MDC.clear();
        }
    }

    @RequestMapping(value = "/query-base", method = RequestMethod.POST)
    public Map<String,Object> queryBase(@RequestBody Map<String,Object> request){
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId",requestId);
        try {
            LOGGER.debug("Received a [SUBSCRIPTION-BASE-QUERY] Request[{}]. Start Processing", request);
            return baseSubscriptionHandler.querySubscriptionBase(requestId,request);
        }finally {
            MDC.clear();
        }
    }

    @RequestMapping(value = "/activate", method = RequestMethod.POST)
    public Map<String,Object> activate(@RequestBody Map<String,Object> request){
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId",requestId);
        try {
            LOGGER.debug("Received a [DIRECT_SUBSCRIPTION] Request[{}]. Start Processing", request);
            return baseSubscriptionHandler.directSubscription(requestId,request);
        }finally {
            MDC.clear();
        }
    }

    /**
     * The OTP flow is meant as /otp/request followed by /otp/verify, but verifyOtp checks nothing
     * recorded by requestOtp, so either can be called alone.
     */
    @RequestMapping(value = "/otp/request", method = RequestMethod.POST)
    public Map<String,Object> otpRequest(@RequestBody Map<String,Object> request){
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId",requestId);
        try {
            LOGGER.debug("Received a [OTP_SUB_REQUEST] Request[{}]. Start Processing", request);
            return otpSubscriptionHandler.requestOtp(requestId,request);
        }finally {
            MDC.clear();
        }
    }

    /**
     * The masked subscriber ID in the verify response is derived from the ID generated here for
     * this call, not from any field of the request body.
     */
    @RequestMapping(value = "/otp/verify", method = RequestMethod.POST)
    public Map<String,Object> otpVerify(@RequestBody Map<String,Object> request){
        String requestId = IdGenerator.generateId();
        MDC.put("correlationId",requestId);
        try {
            LOGGER.debug("Received a [OTP_VERIFY] Request[{}]. Start Processing", request);
            return otpSubscriptionHandler.verifyOtp(requestId,request);
        }finally {
            MDC.clear();
        }
    }
}
