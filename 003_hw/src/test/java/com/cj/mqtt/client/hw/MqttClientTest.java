package com.cj.mqtt.client.hw;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cj.mqtt.client.hw.entity.MqttRequest;
import com.cj.mqtt.client.hw.entity.MqttResponse;
import com.cj.mqtt.client.hw.exception.MqttBeansException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Runs against the broker stand-in (stubs/broker.sh); the test is the platform, as user "platform".
 */
@SpringBootTest(properties = {"mqtt.server-ip=127.0.0.1", "mqtt.user-name=hw-test", "mqtt.secret=test"})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MqttClientTest {

    private static final String DEVICE = "$oc/devices/hw-test/sys/";
    private static final String ECHO = "{\"service_id\":\"TestService\",\"command_name\":\"echo\",\"paras\":{\"text\":\"hi\"}}";

    @Autowired
    MqttConnector connector;

    @Autowired
    TinyMqttDispatcherForHW dispatcher;

    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private MqttClient platform;

    @BeforeAll
    void connect() throws Exception {
        platform = new MqttClient("tcp://127.0.0.1:1883", "platform-hw-test", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("platform");
        platform.connect(options);
        for (String topic : new String[]{DEVICE + "commands/response/#", DEVICE + "properties/report"}) {
            platform.subscribe(topic, 1, (t, message) -> received.add(new String[]{t, message.toString()}));
        }
        connector.connect();
        // The device subscribes after connect() returns: repeat a command until it answers.
        do {
            command("ready", "{}");
        } while (await(DEVICE + "commands/response/request_id=ready", 300) == null);
    }

    private void command(String requestId, String json) throws Exception {
        platform.publish(DEVICE + "commands/request_id=" + requestId, new MqttMessage(json.getBytes()));
    }

    private String await(String topic, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        for (String[] m; (m = received.poll(deadline - System.currentTimeMillis(), MILLISECONDS)) != null; ) {
            if (m[0].equals(topic)) {
                return m[1];
            }
        }
        return null;
    }

    private MqttResponse dispatch(String requestId, String json) {
        MqttResponse response = new MqttResponse();
        dispatcher.dispatch(new MqttRequest(DEVICE + "commands/request_id=" + requestId, new MqttMessage(json.getBytes())), response);
        return response;
    }

    @Test
    void commandReachesItsHandlerAndTheReplyGoesBack() throws Exception {
        command("42", ECHO);
        String reply = await(DEVICE + "commands/response/request_id=42", 5000);
        assertNotNull(reply);
        JSONObject json = JSON.parseObject(reply);
        assertEquals(200, json.getIntValue("code"));
        assertEquals("42:hi", json.getString("data"));
        assertEquals("decorated", json.getString("msg"));
    }

    @Test
    void dispatcherAnswersMissingArgumentsAndUnknownNames() {
        MqttResponse missing = dispatch("1", "{\"paras\":{}}");
        assertEquals(5001, missing.getCode());
        assertEquals(List.of("service_id", "command_name"), missing.getData());
        assertEquals(5004, dispatch("2", "{\"service_id\":\"NoService\",\"command_name\":\"echo\"}").getCode());
        assertEquals(5005, dispatch("3", "{\"service_id\":\"TestService\",\"command_name\":\"nothing\"}").getCode());
    }

    @Test
    void filterStopsARequest() {
        MqttResponse response = dispatch("blocked", ECHO);
        assertEquals(0, response.getCode());
        assertNull(response.getMsg());
    }

    @Test
    void duplicateCommandNameIsRefused() {
        TinyMqttDispatcherForHW fresh = new TinyMqttDispatcherForHW();
        fresh.postProcessAfterInitialization(new EchoController(), "first");
        assertThrows(MqttBeansException.class, () -> fresh.postProcessAfterInitialization(new EchoController(), "second"));
    }

    @Test
    void reportArrivesOnThePropertiesTopic() throws Exception {
        connector.report(Map.of("temperature", 21));
        assertEquals("{\"temperature\":21}", await(DEVICE + "properties/report", 5000));
    }
}
