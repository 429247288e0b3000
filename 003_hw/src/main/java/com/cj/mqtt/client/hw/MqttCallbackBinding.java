/*
 * Callbacks that MqttOneWayTls forwards connection, subscription, publish and message events to.
 * If the application supplies no implementation, a built-in one that mostly logs is used.
 */
package com.cj.mqtt.client.hw;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 让用户实现的功能类
 */
public interface MqttCallbackBinding {

    // region 连接提示

    void connectSuccess(IMqttToken iMqttToken);

    void connectFailure(IMqttToken iMqttToken, Throwable throwable);

    void subScribeSuccess(IMqttToken iMqttToken);

    void subScribeFailure(IMqttToken iMqttToken, Throwable throwable);

    void connectComplete(boolean reconnect, String serviceURI);

    void connectionLost(Throwable throwable);

    // endregion

    // region 消息事件提示

    void reportSuccess(IMqttToken iMqttToken);

    void reportFailure(IMqttToken iMqttToken, Throwable throwable);

    /**
     * requestId is the id parsed from the command topic that this response answered. It is empty
     * when that topic carried none.
     */
    void responseSuccess(IMqttToken iMqttToken,String requestId);

    void responseFailure(IMqttToken iMqttToken, Throwable throwable);

    // endregion

    // region MqttCallBack基础提示

    void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken);

    /**
     * Called with the raw topic and payload before the message is dispatched and answered. An
     * exception thrown here stops both.
     */
    void messageArrived(String s, MqttMessage mqttMessage);

    // endregion
}
