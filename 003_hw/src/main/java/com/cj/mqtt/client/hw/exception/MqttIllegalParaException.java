/*
 * Unchecked exception that always carries the same fixed message.
 */
package com.cj.mqtt.client.hw.exception;

public class MqttIllegalParaException extends RuntimeException {
    public MqttIllegalParaException() {
        super( "请求数据格式不符合约定");
    }
}
