/*
 * Checked exception, so callers must catch or declare it and its timeout subclass.
 */
package com.cj.mqtt.client.hw.exception;

/**
 * 服务调用的异常
 */
public class MqttRemoteException extends Exception {
    public MqttRemoteException() {
        super();
    }

    public MqttRemoteException(String message) {
        super(message);
    }
}
