/*
 * Hook that receives an incoming request together with its response object and returns nothing.
 */
package com.cj.mqtt.client.hw;

import com.cj.mqtt.client.hw.entity.MqttRequest;
import com.cj.mqtt.client.hw.entity.MqttResponse;

public interface MqttMessageDecorator {
    void decorator( MqttRequest request, MqttResponse response);
}
