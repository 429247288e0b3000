/*
 * Test on a request and its response that yields a boolean verdict.
 */
package com.cj.mqtt.client.hw;

import com.cj.mqtt.client.hw.entity.MqttRequest;
import com.cj.mqtt.client.hw.entity.MqttResponse;

public interface MqttMessageFilter {
    boolean filter(MqttRequest request,MqttResponse response);
}
