/*
 * Holds a reply's code, message and payload; ok() gives code 200 with no message, and error()
 * gives code 500 with the given text.
 */
package com.cj.mqtt.client.hw.entity;

import lombok.Data;

/**
 * The command reply, sent as JSON on the response topic.
 */
@Data
public class MqttResponse {
    private int code;
    private String msg;
    private Object data;

    public static MqttResponse ok() {
        MqttResponse response = new MqttResponse();
        response.setCode(200);
        return response;
    }

    public static MqttResponse error(String msg) {
        MqttResponse response = new MqttResponse();
        response.setCode(500);
        response.setMsg(msg);
        return response;
    }
}
