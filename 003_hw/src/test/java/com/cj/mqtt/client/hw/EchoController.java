/*
 * Test handler for the echo command of service TestService: it answers 200 with data made of the
 * request id, a colon and paras' text, such as 42:hi.
 */
package com.cj.mqtt.client.hw;

import com.cj.mqtt.client.hw.annotation.CommandMapping;
import com.cj.mqtt.client.hw.annotation.MqttBody;
import com.cj.mqtt.client.hw.annotation.MqttController;
import com.cj.mqtt.client.hw.annotation.MqttMsgId;
import com.cj.mqtt.client.hw.entity.MqttResponse;

import java.util.Map;

@MqttController("TestService")
public class EchoController {

    @CommandMapping("echo")
    public MqttResponse echo(@MqttBody Map<String, Object> paras, @MqttMsgId String requestId) {
        MqttResponse response = MqttResponse.ok();
        response.setData(requestId + ":" + paras.get("text"));
        return response;
    }
}
