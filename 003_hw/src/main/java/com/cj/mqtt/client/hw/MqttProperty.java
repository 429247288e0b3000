/*
 * Settings bound from configuration keys under the prefix mqtt, with Lombok generating accessors.
 * MqttOneWayTls reads the server, credentials, SSL switch, CA path and backoff values from it.
 */
package com.cj.mqtt.client.hw;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix ="mqtt")
@Data
public class MqttProperty {

    // 接入地址, 来自华为云平台接入信息，请替换为实际值
    private String serverIp = "serverIp";

    // 设备id, 来自华为云平台注册的设备
    private String userName = "userName";

    // 设备密钥,来自华为云平台注册的设备
    private String secret = "secret";

    private boolean isSSL = false;

    // 证书存放路径。本地运行时，请使用存放证书的绝对路径。
    // 若需要改存放路径，请保证应用有读权限。
    private String caCertPath = "";

    // qos级别
    private final int qosLevel = 2;

    // backoff算法
    private long minBackoff = 1000;
    private long maxBackoff = 30000;
    /**
     * Milliseconds. defaultBackoff is the jitter base, minBackoff is added to it and maxBackoff
     * caps the sum. The connect wait uses defaultBackoff * 1000 ms.
     */
    private long defaultBackoff = 1000;


    private int DEFAULT_CONNECT_TIMEOUT = 60;

    private boolean connectFinished = false;
}
