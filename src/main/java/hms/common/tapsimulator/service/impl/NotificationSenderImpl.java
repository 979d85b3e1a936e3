/*
 * Delivers JSON notifications by HTTP POST through an injected RestTemplate, either on the
 * caller's thread or on a fixed thread pool owned by this bean. Synchronous sends return the reply
 * body and skip the configured delay. Asynchronous sends sleep for notificationDelay on a pool
 * thread before posting and discard the result. The pool lives as long as the bean and is shut
 * down when Spring destroys it.
 */
package hms.common.tapsimulator.service.impl;

import hms.common.tapsimulator.service.NotificationSender;
import hms.common.tapsimulator.util.SimulatorUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Implementation class responsible for sending notification information to consumers.
 */
@Service
public class NotificationSenderImpl implements NotificationSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationSenderImpl.class);

    private final RestTemplate requestSender;

    /**
     * Created in the constructor and shared by all async sends, so at most pool-size posts run at
     * once while further tasks queue.
     */
    private final ExecutorService asyncTaskExecutor;

    @Value("${config.simulator.notificationDelayInMillis}")
    private int notificationDelay;

    @Autowired
    public NotificationSenderImpl(RestTemplate requestSender) {
        this.requestSender = requestSender;
        // Half the available processors, never below one: 8 cores give 4 threads, while 1 core
        // gives 0, which is raised to 1.
        this.asyncTaskExecutor = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
    }

    @Override
    public Map<String, Object> sendNotification(String notificationEndpoint,
                                                Map<String, Object> notificationBody) {
        // No delay here, so the caller waits only for the HTTP round trip.
        return executeSingleTask(notificationEndpoint, notificationBody, false);
    }

    @Override
    public void sendAsyncNotification(String notificationEndpoint, Map<String, Object> notificationBody) {
        LOGGER.debug("Sending Notification[{}] to URL[{}]", notificationBody, notificationEndpoint);
        // The Future returned by submit is not kept, so any exception from the POST stays inside
        // it and never reaches the caller.
        asyncTaskExecutor.submit(() -> executeSingleTask(notificationEndpoint, notificationBody, true));

    }

    @Override
    public void sendAsyncMultipleNotifications(String notificationEndpoint, List<Map<String, Object>> notifications) {
        LOGGER.debug("Sending Multiple Notifications[{}] to URL[{}]", notifications, notificationEndpoint);
        // This delay runs once on the calling thread, and each task delays again on its pool
        // thread, so every notification waits at least two delays.
        SimulatorUtilities.performDelay(notificationDelay);
        notifications.forEach(notification ->
                asyncTaskExecutor.submit(() ->
                        executeSingleTask(notificationEndpoint, notification, true)
                )
        );
    }

    /**
     * Execute a single task to send the request.
     *
     * @param notificationEndpoint request endpoint.
     * @param notificationBody notification body.
     * @param performDelay performs a delay in notification sending process.
     * @return a map of response information.
     */
    private Map<String, Object> executeSingleTask(String notificationEndpoint,
                                                  Map<String, Object> notificationBody,
                                                  boolean performDelay) {
        if (performDelay) {
            SimulatorUtilities.performDelay(notificationDelay);
        }
        HttpHeaders headers = new HttpHeaders();
        // Only the Accept header is set; the body map is handed to RestTemplate to serialise.
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(notificationBody, headers);
        // Returns the reply body, which is null when the reply has none.
        return requestSender.exchange(notificationEndpoint, HttpMethod.POST,
                requestEntity, Map.class).getBody();
    }

    /**
     * On the application shutdown scenario we are shutting down the executors safely.
     */
    @PreDestroy
    public void shutdown() {
        LOGGER.info("**Shutting down the executors**");
        // shutdown stops new submissions but lets queued and running tasks finish.
        asyncTaskExecutor.shutdown();
        if (!asyncTaskExecutor.isShutdown()) {
            asyncTaskExecutor.shutdownNow();
        }
    }
}
