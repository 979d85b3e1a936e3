package hms.common.tapsimulator.service;

import java.util.List;
import java.util.Map;

/**
 * Interface for sending notifications to consumer applications.
 */
public interface NotificationSender {

    /**
     * Send a notification to a given URL.
     *
     * @param notificationEndpoint target URL.
     * @param notificationBody notification body.
     * @return notification request result.
     */
    Map<String, Object> sendNotification(String notificationEndpoint, Map<String, Object> notificationBody);

    /**
     * Send a notification asynchronously. This method does not care about the response.
     *
     * @param notificationEndpoint URL endpoint.
     * @param notificationBody notification body.
     */
    void sendAsyncNotification(String notificationEndpoint, Map<String, Object> notificationBody);

    /**
     * Send the multiple async notifications.
     *
     * @param notificationEndpoint consumer notification endpoint || WebHook URL.
     * @param notifications list of notifications to be sent.
     */
    void sendAsyncMultipleNotifications(String notificationEndpoint, List<Map<String, Object>> notifications);
}
