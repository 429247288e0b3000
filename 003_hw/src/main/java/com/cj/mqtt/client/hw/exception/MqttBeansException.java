/*
 * BeansException thrown when two command methods share one name.
 */
package com.cj.mqtt.client.hw.exception;

import org.springframework.beans.BeansException;

public class MqttBeansException extends BeansException {
    public MqttBeansException(String msg) {
        super(msg);
    }
}
