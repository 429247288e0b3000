/*
 * Drives the whole running program from outside, with the test playing two parts. As the cloud
 * platform it publishes commands over MQTT to the device topic and matches each reply by its
 * request id. As robot modules it connects WebSocket clients to /websocket/{id}, and each one
 * collects every text frame it receives. start() connects the eye module and the platform, then
 * blocks until the program answers a command, so every test can assume both links are up. Some
 * tests read Spring beans for module state, broadcasting and playback, and others build
 * SystemStarter or Mp3Player by hand.
 */
package com.cj.robotClient;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cj.mqtt.client.hw.MqttOneWayTls;
import com.cj.mqtt.client.hw.MqttProperty;
import com.cj.robotClient.component.ModuleStateManage;
import com.cj.robotClient.component.WebSocketManager;
import com.cj.robotClient.entity.ModuleMsg;
import com.cj.robotClient.enums.ModuleState;
import com.cj.robotClient.service.impl.CameraScanServiceImpl;
import com.cj.robotClient.service.impl.Mp3Player;

import java.io.File;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The program with its stand-ins: the broker from stubs/broker.sh (the test is the platform, user
 * "platform"), modules as WebSocket clients, and the speaker from stubs/asound.conf.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "mqtt.user-name=robot-test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RobotClientTest {

    /**
     * Commands go to this prefix plus request_id=N, and the program answers on the prefix plus
     * response/request_id=N; call() builds the first topic and matches the second.
     */
    private static final String DEVICE = "$oc/devices/robot-test/sys/commands/";
    /**
     * The speak tests delete this file and then require a non-zero length. File.length gives 0 for
     * a missing file, so a non-zero length shows that new audio was written after the delete.
     */
    private static final File SPEAKER = new File("/tmp/robot-speaker.raw");

    @LocalServerPort
    int port;

    @Autowired
    ModuleStateManage moduleStateManage;

    @Autowired
    CameraScanServiceImpl cameraScanService;

    @Autowired
    Mp3Player mp3Player;

    @Autowired
    WebSocketManager webSocketManager;

    private MqttClient platform;
    /**
     * Every reply the platform receives, as topic and payload, in arrival order; call() drains it
     * and drops replies meant for other request ids.
     */
    private final BlockingQueue<String[]> replies = new LinkedBlockingQueue<>();
    /**
     * Gives each call a fresh request id, so a late reply to an earlier timed-out try can never be
     * taken for the answer to a later one.
     */
    private final AtomicInteger requestIds = new AtomicInteger();
    /**
     * Module 100, connected once in start() and shared by all tests; broadcasts such as hand
     * frames reach it too, so tests either clear its queue or rely on await skipping older frames.
     */
    private Module eye;

    /**
     * A WebSocket client acting as one robot module: every text frame it receives is queued in
     * arrival order for await to inspect.
     */
    static class Module extends Endpoint {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session;

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            this.session = session;
            session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
        }

        /**
         * Waits up to millis for a frame equal to the JSON of topic and msg, with msg written
         * before topic as ModuleMsg.toString yields. Frames that don't match are taken off the
         * queue and dropped, so a later await sees only what arrived after the match. For example,
         * await("eye", "normal", …) discards a queued blink frame and returns true on the next
         * normal.
         */
        boolean await(String topic, String msg, long millis) throws InterruptedException {
            String expected = "{\"msg\":\"" + msg + "\",\"topic\":\"" + topic + "\"}";
            long deadline = System.currentTimeMillis() + millis;
            // Each poll waits only for the time left; once the deadline has passed the timeout is
            // negative, so poll returns at once, giving null and ending the loop if nothing is
            // queued.
            for (String m; (m = received.poll(deadline - System.currentTimeMillis(), MILLISECONDS)) != null; ) {
                if (m.equals(expected)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Opens a module's WebSocket with its id as the last path segment; the tests use 100 for the
     * eye, 200 for the arm and 300 for the camera.
     */
    private Module connectModule(int moduleId) throws Exception {
        Module module = new Module();
        ContainerProvider.getWebSocketContainer().connectToServer(module, ClientEndpointConfig.Builder.create().build(),
                URI.create("ws://127.0.0.1:" + port + "/websocket/" + moduleId));
        return module;
    }

    /**
     * The eye connects before the platform, so the program already knows it when any test runs,
     * and the response subscription is in place before the first command is published.
     */
    @BeforeAll
    void start() throws Exception {
        eye = connectModule(100);
        platform = new MqttClient("tcp://127.0.0.1:1883", "platform-robot-test", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("platform");
        platform.connect(options);
        platform.subscribe(DEVICE + "response/#", 1, (t, m) -> replies.add(new String[]{t, m.toString()}));
        // SystemStarter connects in the background: ask until the program answers.
        JSONObject reply;
        do {
            reply = call("NoService", "none", "{}", 300);
        } while (reply == null);
        // Any answer ends the loop; 5004, the code for an unknown service, confirms that the
        // answer came from the program's command dispatch.
        assertEquals(5004, reply.getIntValue("code"));
    }

    /**
     * Publishes one command and waits up to millis for its reply, parsed as JSON, or returns null
     * on time-out. paras is inserted unquoted, so it must already be JSON text such as {} or
     * {"type":2,"id":1}.
     */
    private JSONObject call(String service, String command, String paras, long millis) throws Exception {
        String id = String.valueOf(requestIds.incrementAndGet());
        String json = "{\"service_id\":\"" + service + "\",\"command_name\":\"" + command + "\",\"paras\":" + paras + "}";
        platform.publish(DEVICE + "request_id=" + id, new MqttMessage(json.getBytes()));
        long deadline = System.currentTimeMillis() + millis;
        for (String[] m; (m = replies.poll(deadline - System.currentTimeMillis(), MILLISECONDS)) != null; ) {
            if (m[0].equals(DEVICE + "response/request_id=" + id)) {
                return JSON.parseObject(m[1]);
            }
        }
        return null;
    }

    /**
     * Like call with a 10-second wait, except that a missing reply fails the test and names the
     * command.
     */
    private int code(String service, String command, String paras) throws Exception {
        JSONObject reply = call(service, command, paras, 10000);
        assertNotNull(reply, command + " got no reply");
        return reply.getIntValue("code");
    }

    /**
     * Re-checks condition every 20 ms and fails the test after 5 seconds, for state that the
     * program changes on its own threads.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    @Test
    void modulesComeOnlineAndGoOffline() throws Exception {
        // The eye has been connected since start(); the arm must show as ONLINE after connecting
        // and as OFFLINE once its own session is closed.
        until(() -> moduleStateManage.getEyeState() == ModuleState.ONLINE);
        Module arm = connectModule(200);
        until(() -> moduleStateManage.getArmState() == ModuleState.ONLINE);
        arm.session.close();
        until(() -> moduleStateManage.getArmState() == ModuleState.OFFLINE);
    }

    @Test
    void moduleStatesMoveBetweenOnlineAndRunning() {
        // A fresh ModuleStateManage, apart from the program's bean, traced step by step. Calling
        // use before register leaves the eye OFFLINE, while register then use makes it RUNNING and
        // the arm stays ONLINE. Registering a running module keeps it RUNNING, and release returns
        // it to ONLINE. Logout of a running arm drops it to OFFLINE without touching the eye.
        ModuleStateManage states = new ModuleStateManage();
        states.use(100);
        assertEquals(ModuleState.OFFLINE, states.getEyeState());
        states.register(100);
        states.register(200);
        states.use(100);
        assertEquals(ModuleState.RUNNING, states.getEyeState());
        assertEquals(ModuleState.ONLINE, states.getArmState());
        states.register(100);
        assertEquals(ModuleState.RUNNING, states.getEyeState());
        states.release(100);
        assertEquals(ModuleState.ONLINE, states.getEyeState());
        states.use(200);
        states.logout(200);
        assertEquals(ModuleState.OFFLINE, states.getArmState());
        assertEquals(ModuleState.ONLINE, states.getEyeState());
    }

    @Test
    void eyeActionsReachTheModules() throws Exception {
        // Each type, then the messages the modules receive in order.
        String[][] actions = {{"1", "normal"}, {"2", "blink"}, {"3", "star", "normal"}, {"4", "momomo", "normal"}};
        // The queue is cleared before each type so the awaits see only frames caused by that
        // command; types 3 and 4 must send normal after their first action, in that order.
        for (String[] action : actions) {
            eye.received.clear();
            assertEquals(200, code("ActionService", "eye_action_set", "{\"eyeActionType\":" + action[0] + "}"));
            for (int i = 1; i < action.length; i++) {
                assertTrue(eye.await("eye", action[i], 2000), action[i]);
            }
        }
        // Type 5 is refused with code 500 and the handler's own message text, while a non-numeric
        // type gets 5002 instead.
        JSONObject refused = call("ActionService", "eye_action_set", "{\"eyeActionType\":5}", 5000);
        assertEquals(500, refused.getIntValue("code"));
        assertEquals("错误，没有这个动作", refused.getString("msg"));
        assertEquals(5002, code("ActionService", "eye_action_set", "{\"eyeActionType\":\"x\"}"));
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void aFailedConnectIsNotReportedAsSuccess(CapturedOutput output) throws Exception {
        // A TLS connector is given a CA file that does not exist, and SystemStarter is built by
        // hand with it and run. The captured standard output must then log the failure and never
        // the success line.
        MqttProperty property = new MqttProperty();
        property.setSSL(true);
        property.setCaCertPath("no-such-ca.crt");
        SystemStarter starter = new SystemStarter();
        starter.mqttConnector = new MqttOneWayTls(property, null, null);
        starter.run(null);
        until(() -> output.getOut().contains("mqtt connect failed"));
        assertFalse(output.getOut().contains("mqtt connect success"));
    }

    @Test
    void handActionsReachTheModules() throws Exception {
        // handActionType N maps to actions[N-1], and the hand frames are broadcast, so the eye
        // module receives them too; 0 lies outside 1 to 4 and is refused with 500.
        String[] actions = {"raise", "lower", "fast_wave", "slow_wave"};
        for (int type = 1; type <= 4; type++) {
            assertEquals(200, code("ActionService", "hand_action_set", "{\"handActionType\":" + type + "}"));
            assertTrue(eye.await("hand", actions[type - 1], 2000), actions[type - 1]);
        }
        assertEquals(500, code("ActionService", "hand_action_set", "{\"handActionType\":0}"));
    }

    @Test
    void testActionReachesTheModules() throws Exception {
        // topic and action are passed through unchanged, so the module receives exactly eye and
        // smile.
        assertEquals(200, code("ActionService", "test_action_set", "{\"topic\":\"eye\",\"action\":\"smile\"}"));
        assertTrue(eye.await("eye", "smile", 2000));
    }

    @Test
    void speakCommandsPlayAClip() throws Exception {
        // Deleting first makes the length check prove that this command wrote audio; checking
        // straight after the reply expects the clip to be written before the command is answered.
        SPEAKER.delete();
        assertEquals(200, code("SpeakService", "say_hello", "{}"));
        assertTrue(SPEAKER.length() > 0);
        SPEAKER.delete();
        assertEquals(200, code("SpeakService", "say_type_id", "{\"type\":2,\"id\":1}"));
        assertTrue(SPEAKER.length() > 0);
    }

    @Test
    void cameraGreetsPeopleOnceIn15Seconds() throws Exception {
        Module camera = connectModule(300);
        // Each person is a JSON object inside a JSON string, so its quotes are escaped once for
        // that string and once more for Java; scan carries two people in the msg of one image
        // frame.
        String person = "{\\\"tag\\\":\\\"person\\\",\\\"lx\\\":1,\\\"ly\\\":2,\\\"rx\\\":3,\\\"ry\\\":4}";
        String scan = "{\"topic\":\"image\",\"msg\":\"[" + person + "," + person + "]\"}";
        // lastTime is reset so that no earlier greeting can fall inside the 15-second window and
        // suppress this one.
        ReflectionTestUtils.setField(cameraScanService, "lastTime", 0L);
        eye.received.clear();
        // An empty list and a frame that is not JSON must both pass without a greeting.
        camera.session.getBasicRemote().sendText("{\"topic\":\"image\",\"msg\":\"[]\"}");
        camera.session.getBasicRemote().sendText("not json");
        assertFalse(eye.await("eye", "star", 500));

        SPEAKER.delete();
        camera.session.getBasicRemote().sendText(scan);
        // await drops the frames it passes over, so these three checks also require star, then
        // normal, then the fast_wave hand frame, in that order.
        assertTrue(eye.await("eye", "star", 2000));
        assertTrue(eye.await("eye", "normal", 3000));
        assertTrue(eye.await("hand", "fast_wave", 3000));
        assertTrue(SPEAKER.length() > 0);

        // A second scan within 15 seconds of the greeting must not greet again.
        camera.session.getBasicRemote().sendText(scan);
        assertFalse(eye.await("eye", "star", 1000));
        camera.session.close();
    }

    @Test
    void modulesReceiveEveryMessageOfTwoBroadcastingThreads() throws Exception {
        Module arm = connectModule(200);
        // The server adds the session to the broadcast set in onOpen, before registering it.
        until(() -> moduleStateManage.getArmState() == ModuleState.ONLINE);
        // Two threads each broadcast 100 identical frames at once; the arm must receive all 200,
        // with each await consuming one.
        Runnable broadcast = () -> {
            for (int i = 0; i < 100; i++) {
                webSocketManager.sendMessage(new ModuleMsg("test", "m"));
            }
        };
        Thread other = new Thread(broadcast);
        other.start();
        broadcast.run();
        other.join();
        for (int i = 0; i < 200; i++) {
            assertTrue(arm.await("test", "m", 2000), "message " + i);
        }
        arm.session.close();
    }

    @Test
    void idleEyesBlink() throws Exception {
        // The queue is cleared first so that a blink sent by an earlier eye action can't count;
        // with no command sent, the eye must still get a blink within 8 seconds.
        eye.received.clear();
        assertTrue(eye.await("eye", "blink", 8000));
    }

    @Test
    void aClipThatFailsToDecodeMidwayEndsItsPlaying() throws Exception {
        byte[] clip = new ClassPathResource("voice/0_0.mp3").getInputStream().readAllBytes();
        // Breaks the side information of the ninth of the clip's 144-byte frames.
        clip[144 * 8 + 6] = (byte) 0xff;
        // This player resolves every location to the edited bytes, so mustSay(0, 0) decodes them.
        // The ninth frame starts at 144 × 8 = 1152, so byte 1158 lies inside it, and after mustSay
        // returns the player must no longer count as playing.
        Mp3Player player = new Mp3Player(new DefaultResourceLoader() {
            @Override
            public Resource getResource(String location) {
                return new ByteArrayResource(clip);
            }
        });
        player.mustSay(0, 0);
        assertFalse(player.isPlaying());
    }

    @Test
    void waitAndSayPlaysAfterTheCurrentClip() throws Exception {
        // The first clip plays on its own thread, and firstEnded is taken when mustSay returns.
        // waitAndSay is called from this thread while that clip plays. Its clip must end more than
        // 300 ms (300,000,000 ns) after the first one, so it waited for the first clip rather than
        // cutting in.
        long[] firstEnded = new long[1];
        Thread first = new Thread(() -> {
            mp3Player.mustSay(0, 0);
            firstEnded[0] = System.nanoTime();
        });
        first.start();
        until(mp3Player::isPlaying);
        mp3Player.waitAndSay(1, 0);
        long secondEnded = System.nanoTime();
        first.join();
        assertTrue(secondEnded - firstEnded[0] > 300_000_000L);
    }
}
