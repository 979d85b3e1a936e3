/*
 * Simulates the two OTP subscription steps by checking each request only against its configured
 * required parameters and returning canned responses. requestOtp returns a success response built
 * from the request ID; verifyOtp returns a success response whose subscriber ID is "tel:" plus a
 * masked value derived from the generated request ID. Neither method keeps state, so any verify
 * with the required parameters succeeds whether or not an OTP was requested. Missing parameters
 * give E1300 from either method.
 */
package hms.common.tapsimulator.handler;

import hms.common.tapsimulator.util.ResponseGenerator;
import hms.common.tapsimulator.util.SimulatorUtilities;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OtpSubscriptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(OtpSubscriptionHandler.class);

    /**
     * Required-parameter lists come from configuration, one per step, so the two steps can demand
     * different fields.
     */
    @Value("${config.requiredParameters.subscription.otpRequest}")
    private List<String> otpRequestRequiredParameters;

    @Value("${config.requiredParameters.subscription.otpVerify}")
    private List<String> otpVerifyRequiredParameters;


    public Map<String,Object> requestOtp(String requestId,Map<String,Object> otpRequest) {
        if(SimulatorUtilities.validateRequestParameters(otpRequestRequiredParameters, otpRequest)) {
            LOGGER.debug("[OTP_SUB_REQUEST] Valid request received. Processing the request..");
            return ResponseGenerator.generateOtpRequestSuccessResponse(requestId);
        }else {
            LOGGER.error("[OTP_SUB_REQUEST] Invalid request received. Could not find the subscriberId");
            return ResponseGenerator.generateOtpErrorResponse("E1300", "Invalid Request Received");
        }
    }

    public Map<String,Object> verifyOtp(String requestId, Map<String,Object> otpVerificationRequest){
        try {
            // Apart from validateRequestParameters, no body field is read; the subscriber ID is
            // "tel:" followed by generateMaskedMsisdn applied to this call's request ID.
            if (SimulatorUtilities.validateRequestParameters(otpVerifyRequiredParameters, otpVerificationRequest)) {
                LOGGER.debug("[OTP_VERIFY] Valid request received. Processing the request..");
                return ResponseGenerator
                        .generateOtpVerifySuccessResponse("tel:" + SimulatorUtilities.generateMaskedMsisdn(requestId));
            } else {
                LOGGER.error("[OTP_VERIFY] Invalid request received. Could not find the subscriberId");
                return ResponseGenerator.generateOtpErrorResponse("E1300","Invalid Request Received");
            }
        }catch (NoSuchAlgorithmException e){
            LOGGER.error("[OTP_VERIFY] Error occurred while generating consent notification ", e);
            throw new RuntimeException(e);
        }
    }
}
