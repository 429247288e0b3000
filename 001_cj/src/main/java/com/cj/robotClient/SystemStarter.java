/*
 * Runs once after the application context starts, ordered first among runners. It opens the MQTT
 * connection on its own thread so that startup does not block on the broker. A connect failure is
 * only logged and not retried here. The second step runs right after the thread starts, without
 * waiting for the connection.
 */
package com.cj.robotClient;

import com.cj.mqtt.client.hw.MqttConnector;
import com.cj.robotClient.service.impl.Mp3Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(value = 1)
public class SystemStarter implements ApplicationRunner {

    private static final Logger log = LogManager.getLogger("SystemStarter");

    @Autowired
    MqttConnector mqttConnector;

    @Autowired
    Mp3Player mp3Player;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        mqttInit();
        test();
    }

    private void mqttInit() {
        // A slow or failing connect only holds up this thread; any exception is logged and the
        // thread then ends.
        new Thread(() -> {
            log.info("mqtt connect...");
            try {
                mqttConnector.connect();
                log.info("mqtt connect success");
            } catch (Exception e) {
                log.error("mqtt connect failed", e);
            }
        }).start();
    }

    private void test() {

    }
}
