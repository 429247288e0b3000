/*
 * Tests the MQTT command library in two ways. End to end, the test acts as the platform over a
 * broker connection and sends commands through it. Directly, it calls the dispatcher with requests
 * it builds by hand. The Boot context's connector is connected once before the tests, and replies
 * and property reports are gathered into one queue that await filters by topic. Other tests build
 * their own dispatcher, Spring context or connector to check the registration rules and
 * reconnection.
 */
package com.cj.mqtt.client.hw;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cj.mqtt.client.hw.annotation.CommandMapping;
import com.cj.mqtt.client.hw.annotation.MqttController;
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
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs against the broker stand-in (stubs/broker.sh); the test is the platform, as user "platform".
 */
@SpringBootTest(properties = {"mqtt.server-ip=127.0.0.1", "mqtt.user-name=hw-test", "mqtt.secret=test"})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MqttClientTest {

    // Commands arrive under commands/request_id=ID, their replies go to
    // commands/response/request_id=ID, and reports go to properties/report.
    private static final String DEVICE = "$oc/devices/hw-test/sys/";
    // Routes to EchoController.echo with the text hi.
    private static final String ECHO = "{\"service_id\":\"TestService\",\"command_name\":\"echo\",\"paras\":{\"text\":\"hi\"}}";

    @Autowired
    MqttConnector connector;

    @Autowired
    TinyMqttDispatcherForHW dispatcher;

    // Two controllers with no service name, one of them with no commands; registering both in one
    // context checks that they can coexist under BasicService.
    @MqttController
    static class BasicA {
    }

    @MqttController
    static class BasicB {
        @CommandMapping("basic")
        public MqttResponse basic() {
            return MqttResponse.ok();
        }
    }

    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private MqttClient platform;

    // The platform subscribes before the device connects, so no reply or report sent by the device
    // is missed.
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

    // Returns the payload of the first message on topic within millis, or null; messages on other
    // topics are taken off the queue and lost.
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
        return dispatch(dispatcher, requestId, json);
    }

    // Calls the dispatcher directly, without the broker; it fills the given response in place, so
    // any field it does not set keeps its default.
    private static MqttResponse dispatch(TinyMqttDispatcherForHW dispatcher, String requestId, String json) {
        MqttResponse response = new MqttResponse();
        dispatcher.dispatch(new MqttRequest(DEVICE + "commands/request_id=" + requestId, new MqttMessage(json.getBytes())), response);
        return response;
    }

    @Test
    void commandReachesItsHandlerAndTheReplyGoesBack() throws Exception {
        // Full round trip: the reply data 42:hi carries the request id taken from the topic, and
        // msg shows that the decorator from HwTestApplication ran before the reply was sent.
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
        // Missing service_id and command_name give 5001, with the missing names listed in that
        // order as data; an unknown service gives 5004, and an unknown command on a known service
        // gives 5005.
        MqttResponse missing = dispatch("1", "{\"paras\":{}}");
        assertEquals(5001, missing.getCode());
        assertEquals(List.of("service_id", "command_name"), missing.getData());
        assertEquals(5004, dispatch("2", "{\"service_id\":\"NoService\",\"command_name\":\"echo\"}").getCode());
        assertEquals(5005, dispatch("3", "{\"service_id\":\"TestService\",\"command_name\":\"nothing\"}").getCode());
    }

    @Test
    void controllersWithoutAServiceNameShareBasicServiceAndAnswerOnlyTheirCommands() {
        // A context holding only these beans, so the nameless controllers are checked apart from
        // the test's Boot context.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // As in Spring Boot, a second bean of the same name is refused.
        context.setAllowBeanDefinitionOverriding(false);
        context.register(TinyMqttDispatcherForHW.class, EchoController.class, BasicA.class, BasicB.class);
        context.refresh();
        TinyMqttDispatcherForHW fresh = context.getBean(TinyMqttDispatcherForHW.class);
        assertEquals(200, dispatch(fresh, "1", "{\"service_id\":\"BasicService\",\"command_name\":\"basic\"}").getCode());
        // A command of another controller is not found on this service.
        assertEquals(5005, dispatch(fresh, "2", "{\"service_id\":\"TestService\",\"command_name\":\"basic\"}").getCode());
        context.close();
    }

    @Test
    void filterStopsARequest() {
        // The filter refuses topics ending in request_id=blocked, and the response stays
        // untouched, with code 0 and msg null, so the decorator did not run either.
        MqttResponse response = dispatch("blocked", ECHO);
        assertEquals(0, response.getCode());
        assertNull(response.getMsg());
    }

    @Test
    void duplicateCommandNameIsRefused() {
        // Registering EchoController again under another bean name would map TestService's echo a
        // second time, which postProcessAfterInitialization rejects with MqttBeansException.
        TinyMqttDispatcherForHW fresh = new TinyMqttDispatcherForHW();
        fresh.postProcessAfterInitialization(new EchoController(), "first");
        assertThrows(MqttBeansException.class, () -> fresh.postProcessAfterInitialization(new EchoController(), "second"));
    }

    @Test
    void retriesGoOnAtTheBackoffCapWithoutHoldingAThreadEach() throws Exception {
        // Every attempt fails, so connect() keeps retrying with backoff. The mocked binding counts
        // the failures, and the caller is a daemon thread so that a connect that never returns
        // can't keep the JVM alive.
        MqttProperty property = new MqttProperty();
        // Nothing listens on this loopback address.
        property.setServerIp("127.0.0.2");
        property.setUserName("hw-test-retry");
        property.setDefaultBackoff(10);
        property.setMinBackoff(1);
        property.setMaxBackoff(20);
        MqttCallbackBinding binding = mock(MqttCallbackBinding.class);
        MqttOneWayTls connector = new MqttOneWayTls(property, binding, dispatcher);
        Thread caller = new Thread(() -> {
            try {
                connector.connect();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        caller.setDaemon(true);
        caller.start();
        // From the 29th failure on, 2^28 times the backoff passes the int range.
        verify(binding, timeout(20000).atLeast(32)).connectFailure(any(), any());
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("MQTT Con: hw-test-retry")).count() < 3);
        property.setServerIp("127.0.0.1");
        caller.join(10000);
        assertFalse(caller.isAlive());
        connector.close();
    }

    @Test
    void reportArrivesOnThePropertiesTopic() throws Exception {
        // report sends the map as JSON on properties/report.
        connector.report(Map.of("temperature", 21));
        assertEquals("{\"temperature\":21}", await(DEVICE + "properties/report", 5000));
    }
}
