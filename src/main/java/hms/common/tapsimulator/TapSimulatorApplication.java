/*
 * Starts the Spring Boot simulator and registers one plain RestTemplate bean so any component in
 * the context can have it injected for outgoing HTTP calls.
 */
package hms.common.tapsimulator;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
public class TapSimulatorApplication {
    public static void main(String[] args) {
        SpringApplication.run(TapSimulatorApplication.class, args);
    }

    @Bean
    public RestTemplate getRestTemplate() {
        return new RestTemplate();
    }
 }
