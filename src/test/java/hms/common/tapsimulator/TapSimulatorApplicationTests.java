/*
 * End-to-end tests that start the full Spring context and drive the simulator's HTTP endpoints
 * through MockMvc. A MockRestServiceServer is bound to the context's RestTemplate, so every
 * request the simulator sends to the application at localhost:7000 is caught and checked. Most
 * tests follow the same order: set the expected outbound calls, call the endpoint, then verify.
 * Tests that expect asynchronous notifications verify with a five-second wait. A nested class
 * reruns some scenarios with delivery reports and double confirmation switched off.
 */
package hms.common.tapsimulator;

import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.match.MockRestRequestMatchers;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.client.RestTemplate;

/**
 * A notification delay of 0 lets asynchronous notifications go out right away, so the timed verify
 * calls finish quickly.
 */
@SpringBootTest(properties = "config.simulator.notificationDelayInMillis=0")
@AutoConfigureMockMvc
class TapSimulatorApplicationTests {

    /**
     * This is a JSON fragment without braces. call() wraps the whole body in braces, so fragments
     * can be joined with commas.
     */
    private static final String APP = "\"applicationId\":\"APP_000001\",\"password\":\"pass\"";
    /**
     * Masked subscriber ids must match this pattern. OTP verify prefixes it with "tel:".
     */
    private static final String MASKED = "[0-9A-F]{32}";
    /**
     * This is the reply the mocked application sends for every expected call.
     */
    private static final String APPLICATION_OK = "{\"statusCode\":\"S1000\",\"statusDetail\":\"Success\"}";

    private MockMvc mockMvc;

    private MockRestServiceServer application;

    // Parameters come from the context of the running test, nested ones included.
    @BeforeEach
    void bindApplication(@Autowired MockMvc mockMvc, @Autowired RestTemplate restTemplate) {
        this.mockMvc = mockMvc;
        // Binding replaces the RestTemplate's request factory, so outbound calls reach the mock
        // instead of the network. The mock is rebuilt before each test so expectations never leak
        // between tests. ignoreExpectOrder lets asynchronous calls, such as the two delivery
        // reports, match in any order.
        application = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
    }

    /**
     * The body is wrapped in braces, so "" becomes "{}". Every response is also checked for a
     * statusCode.
     */
    private ResultActions call(String url, String body) throws Exception {
        return mockMvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content("{" + body + "}"))
                .andExpect(jsonPath("$.statusCode").exists());
    }

    @Test
    void smsMtSendsDeliveryReportPerDestination() throws Exception {
        // Each destination gets its own expected delivery report, and each report must carry that
        // destination's address.
        for (String address : new String[] {"tel:94770000001", "tel:94770000002"}) {
            application.expect(requestTo("http://localhost:7000/sms/report"))
                    .andExpect(MockRestRequestMatchers.jsonPath("$.address").value(address))
                    .andExpect(MockRestRequestMatchers.jsonPath("$.deliveryStatus").value("DELIVERED"))
                    .andRespond(withSuccess(APPLICATION_OK, MediaType.APPLICATION_JSON));
        }
        call("/sms/send", APP + ",\"message\":\"hi\",\"deliveryStatusRequest\":\"1\","
                + "\"destinationAddresses\":[\"tel:94770000001\",\"tel:94770000002\"]")
                .andExpect(jsonPath("$.statusCode").value("S1000"))
                .andExpect(jsonPath("$.destinationResponses", hasSize(2)))
                .andExpect(jsonPath("$.destinationResponses[1].address").value("tel:94770000002"));
        // Verifying with a duration waits up to five seconds for the asynchronous reports. A plain
        // verify() could run before they are sent.
        application.verify(Duration.ofSeconds(5));
    }

    @Test
    void smsMoReachesApplication() throws Exception {
        application.expect(requestTo("http://localhost:7000/sms/mo"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.sourceAddress").value("tel:94770000000"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.applicationId").value("APP_000001"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.message").value("Test Message"))
                .andRespond(withSuccess(APPLICATION_OK, MediaType.APPLICATION_JSON));
        // The request body is empty. The expected sourceAddress and message are values the
        // simulator supplies itself.
        call("/sms/mo", "").andExpect(jsonPath("$.statusCode").value("S1000"))
                .andExpect(jsonPath("$.statusDetail").value("Success"));
        // A plain verify() is enough because the MO is expected to be forwarded before the
        // response returns.
        application.verify();
    }

    @Test
    void ussdMtIsAcknowledged() throws Exception {
        // No expectation is set, so the test also requires that this MT causes no outbound request
        // the mock would reject.
        call("/ussd/send", APP + ",\"message\":\"hi\",\"destinationAddress\":\"tel:94770000001\"")
                .andExpect(jsonPath("$.statusCode").value("S1000"))
                .andExpect(jsonPath("$.requestId").exists());
    }

    @Test
    void ussdMoReachesApplication() throws Exception {
        application.expect(requestTo("http://localhost:7000/ussd/mo"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.sourceAddress").value("tel:94770000000"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.ussdOperation").value("mo-init"))
                .andRespond(withSuccess(APPLICATION_OK, MediaType.APPLICATION_JSON));
        call("/ussd/mo", "").andExpect(jsonPath("$.statusCode").value("S1000"));
        application.verify();
    }

    @Test
    void registrationSendsSubscriptionNotification() throws Exception {
        // With double confirmation on, which is the default context, the reply is PENDING.
        // REGISTERED arrives later in the notification, with a masked subscriberId.
        application.expect(requestTo("http://localhost:7000/subscription"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.status").value("REGISTERED"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.subscriberId").value(matchesPattern(MASKED)))
                .andExpect(MockRestRequestMatchers.jsonPath("$.applicationId").value("APP_000001"))
                .andRespond(withSuccess(APPLICATION_OK, MediaType.APPLICATION_JSON));
        call("/subscription/send", APP + ",\"subscriberId\":\"tel:94770000001\",\"action\":\"1\"")
                .andExpect(jsonPath("$.statusCode").value("S1000"))
                .andExpect(jsonPath("$.subscriptionStatus").value("PENDING"));
        application.verify(Duration.ofSeconds(5));
    }

    @Test
    void subscriptionStatusIsRegistered() throws Exception {
        // The status query always reports REGISTERED for this subscriber.
        call("/subscription/getstatus", APP + ",\"subscriberId\":\"tel:94770000001\"")
                .andExpect(jsonPath("$.subscriptionStatus").value("REGISTERED"));
    }

    @Test
    void subscriptionBaseIsQueried() throws Exception {
        call("/subscription/query-base", APP).andExpect(jsonPath("$.statusCode").value("S1000"));
    }

    @Test
    void directSubscriptionEchoesRequestId() throws Exception {
        // A requestId supplied by the caller must be echoed back unchanged instead of replaced
        // with a generated one.
        call("/subscription/activate", APP + ",\"subscriberId\":\"tel:94770000001\",\"requestId\":\"R-1\"")
                .andExpect(jsonPath("$.statusCode").value("S1000"))
                .andExpect(jsonPath("$.requestId").value("R-1"));
    }

    @Test
    void otpRequestGivesReference() throws Exception {
        call("/subscription/otp/request", APP + ",\"subscriberId\":\"tel:94770000001\"")
                .andExpect(jsonPath("$.statusCode").value("S1000"))
                .andExpect(jsonPath("$.referenceNo").exists());
    }

    @Test
    void otpVerifyGivesMaskedSubscriber() throws Exception {
        // The subscriber is returned as "tel:" plus the masked form, not the number itself.
        call("/subscription/otp/verify", APP + ",\"referenceNo\":\"R-1\",\"otp\":\"123456\"")
                .andExpect(jsonPath("$.statusCode").value("S1000"))
                .andExpect(jsonPath("$.subscriberId").value(matchesPattern("tel:" + MASKED)));
    }

    @Test
    void consentSendsMaskedNotification() throws Exception {
        application.expect(requestTo("http://localhost:7000/consent"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.consentStatus").value("ACCEPTED"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.subscriberId").value(matchesPattern(MASKED)))
                .andRespond(withSuccess(APPLICATION_OK, MediaType.APPLICATION_JSON));
        // Requesting consent triggers an asynchronous ACCEPTED notification carrying the masked
        // subscriber.
        call("/consent/getconsent", APP + ",\"subscriberId\":\"tel:94770000001\"")
                .andExpect(jsonPath("$.statusCode").value("S1000"));
        application.verify(Duration.ofSeconds(5));
    }

    @Test
    void missingRequiredParameterIsRejected() throws Exception {
        // Leaving out deliveryStatusRequest gives E1300 with a requestId. The OTP request below
        // leaves out subscriberId and also gets E1300, but without a requestId, because OTP errors
        // carry only status fields.
        call("/sms/send", APP + ",\"message\":\"hi\",\"destinationAddresses\":[\"tel:94770000001\"]")
                .andExpect(jsonPath("$.statusCode").value("E1300"))
                .andExpect(jsonPath("$.requestId").exists());
        call("/subscription/otp/request", APP)
                .andExpect(jsonPath("$.statusCode").value("E1300"))
                .andExpect(jsonPath("$.requestId").doesNotExist());
    }

    @Test
    void moRepliesMapApplicationErrors() throws Exception {
        // The application answers the SMS MO with E1301 and the USSD MO with an HTTP 500. The
        // simulator passes E1301 through with a generic detail and maps the server error to E1300.
        application.expect(requestTo("http://localhost:7000/sms/mo"))
                .andRespond(withSuccess("{\"statusCode\":\"E1301\"}", MediaType.APPLICATION_JSON));
        application.expect(requestTo("http://localhost:7000/ussd/mo")).andRespond(withServerError());
        call("/sms/mo", "").andExpect(jsonPath("$.statusCode").value("E1301"))
                .andExpect(jsonPath("$.statusDetail").value("Error occurred while processing request"));
        call("/ussd/mo", "").andExpect(jsonPath("$.statusCode").value("E1300"))
                .andExpect(jsonPath("$.statusDetail").value("Internal Server Error occurred"));
    }

    @Test
    void registrationWithOtherActionAnswersAtOnce() throws Exception {
        // Any action other than "1" is answered at once with UNREGISTERED. No notification is
        // expected.
        call("/subscription/send", APP + ",\"subscriberId\":\"tel:94770000001\",\"action\":\"0\"")
                .andExpect(jsonPath("$.subscriptionStatus").value("UNREGISTERED"));
    }

    @Nested
    @TestPropertySource(properties = {"config.deliveryReport.enabled=false", "config.doubleConfirmation.required=false"})
    class WithoutReportsAndDoubleConfirmation {

        @Test
        void requestedDeliveryReportIsRefused() throws Exception {
            // With delivery reports disabled, asking for one is refused with E1301 rather than
            // accepted.
            call("/sms/send", APP + ",\"message\":\"hi\",\"deliveryStatusRequest\":\"1\","
                    + "\"destinationAddresses\":[\"tel:94770000001\"]")
                    .andExpect(jsonPath("$.statusCode").value("E1301"));
        }

        @Test
        void registrationAnswersAtOnce() throws Exception {
            // Without double confirmation, the reply already holds REGISTERED and a requestId,
            // unlike the PENDING reply above.
            call("/subscription/send", APP + ",\"subscriberId\":\"tel:94770000001\",\"action\":\"1\"")
                    .andExpect(jsonPath("$.subscriptionStatus").value("REGISTERED"))
                    .andExpect(jsonPath("$.requestId").exists());
        }
    }
}
