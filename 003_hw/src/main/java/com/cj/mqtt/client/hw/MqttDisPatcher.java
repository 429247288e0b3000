/*
 * Called for each arriving message to fill the response that MqttOneWayTls then publishes.
 */
package com.cj.mqtt.client.hw;

import com.cj.mqtt.client.hw.entity.MqttRequest;
import com.cj.mqtt.client.hw.entity.MqttResponse;

public interface MqttDisPatcher {
    void dispatch(MqttRequest request, MqttResponse response);
}
