/*
 * Lifecycle and publish operations of one MQTT device link, implemented by MqttOneWayTls.
 */
package com.cj.mqtt.client.hw;

public interface MqttConnector {
    //连接
    void connect() throws Exception;
    //关闭
    void close() throws Exception;
    //主动上报
    void report(Object data);
    //命令响应
    void cmdResponse(Object data,String requestId) throws Exception;
}
