package com.cj.mqtt.client.hw.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * One arrived command: the topic it came on and its message.
 */
@Data
@AllArgsConstructor
public class MqttRequest {
    private String topic;
    private MqttMessage message;
}
