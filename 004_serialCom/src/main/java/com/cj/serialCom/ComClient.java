/*
 * Contract for a serial client that registers reject filters and a framing decorator, builds
 * requests and subscribes to the frames it publishes.
 */
package com.cj.serialCom;

public interface ComClient {
    /**
     * 加入过滤器
     * @param banner
     */
    void addSerialDataBanner(SerialDataBanner banner);

    /**
     * 设置解码器
     */
    void setSerialDataDecorator(SerialDataDecorator decorator);

    BaseComClient.RequestBuilder buildRequest(byte[] request);

    BaseComClient.RequestBuilder buildRequest(int... request);
    /**
     * 设置接收事件的监听器
     * @param comListener
     */
    void setComMessageListener(ComListener comListener);
}
