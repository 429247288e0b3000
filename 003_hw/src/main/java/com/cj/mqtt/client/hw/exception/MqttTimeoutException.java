/*
 * Subclass of the checked remote exception, so catching MqttRemoteException also catches timeouts.
 */
package com.cj.mqtt.client.hw.exception;

public class MqttTimeoutException extends MqttRemoteException {
    private static final long serialVersionUID = -4541083227944111553L;

    public MqttTimeoutException() {
        super();
    }

    public MqttTimeoutException(String message) {
        super(message);
    }
}
