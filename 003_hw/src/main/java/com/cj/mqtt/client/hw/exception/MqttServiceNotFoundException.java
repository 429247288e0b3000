/*
 * The one-argument form formats the name into a message, while the two-argument form uses the bare
 * name and keeps the cause.
 */
package com.cj.mqtt.client.hw.exception;

public class MqttServiceNotFoundException extends RuntimeException {
    public MqttServiceNotFoundException() {
    }

    public MqttServiceNotFoundException(String serviceName) {
        super(String.format("没有找到 %s 服务",serviceName));
    }

    public MqttServiceNotFoundException(String serviceName, Throwable cause) {
        super(serviceName, cause);
    }
}
