/*
 * Unchecked exception whose message names the missing command, with no message when made without
 * arguments.
 */
package com.cj.mqtt.client.hw.exception;

public class MqttCommandNotFoundException extends RuntimeException {
    public MqttCommandNotFoundException() {
    }

    public MqttCommandNotFoundException(String commandName) {
        super(String.format("没有找到 %s 指令",commandName));
    }
}
