/*
 * Connects the device over TLS, with SSL and the CA path set from properties, checks that connect
 * completes, and then closes the connection.
 */
package com.cj.mqtt.client.hw;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * TLS to the broker stand-in on 8883, trusting the CA that stubs/broker.sh made.
 */
@SpringBootTest(properties = {"mqtt.server-ip=127.0.0.1", "mqtt.user-name=hw-test-tls", "mqtt.secret=test",
        "mqtt.ssl=true", "mqtt.ca-cert-path=../stubs/tls/ca.crt"})
class MqttTlsTest {

    @Autowired
    MqttConnector connector;

    @Autowired
    MqttProperty property;

    @Test
    void connectsOverTlsAndCloses() throws Exception {
        assertTrue(property.isSSL());
        // assertTimeoutPreemptively runs connect on another thread and fails after 20 seconds, so
        // a connect that keeps retrying ends the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(20), connector::connect);
        connector.close();
    }
}
