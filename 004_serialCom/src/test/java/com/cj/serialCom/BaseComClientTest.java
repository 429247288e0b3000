/*
 * Tests the serial client's framing, filtering and request-reply waiting against a device played
 * through a real serial port. open() builds the port pair and sets the client's decorator, banner
 * and listener once for all tests. clear() empties both sides before each test. deviceSends writes
 * from a background thread after a delay, so the bytes arrive while the client is already waiting.
 */
package com.cj.serialCom;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cj.ByteNumUtil;
import com.cj.serialCom.exception.ComCompleteTimeoutException;
import com.cj.serialCom.exception.ComResponseTimeoutException;
import com.fazecast.jSerialComm.SerialPort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The serial device is a socat pty pair: the client opens one end, the test plays the device on the
 * other. A frame's first byte is its length; frames whose second byte is 0xEE are rejected.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BaseComClientTest {

    private Process socat;
    private SerialPort device;
    private BaseComClient client;
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

    @BeforeAll
    void open() throws Exception {
        Path dir = Files.createTempDirectory("pty");
        Path clientEnd = dir.resolve("client");
        Path deviceEnd = dir.resolve("device");
        // socat links two ptys and creates the symlinks named here; the loop waits until both
        // exist because they appear only after the process has started.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + clientEnd, "pty,raw,echo=0,link=" + deviceEnd)
                .inheritIO().start();
        while (!Files.exists(clientEnd) || !Files.exists(deviceEnd)) {
            Thread.sleep(50);
        }
        device = SerialPort.getCommPort(deviceEnd.toString());
        device.openPort();
        // Reads on the device end block for up to 2 seconds, which bounds
        // requestBytesReachTheDevice if fewer bytes arrive.
        device.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 2000, 0);

        client = new BaseComClient(clientEnd.toString(), 115200, 8, 1, 0);
        // The decorator returns true while the merged bytes are shorter than their first byte,
        // which the test expects to mean waiting for more. After 4, 0x10 there are 2 of 4 bytes,
        // so the client waits, and with 0x20, 0x30 the frame is complete.
        client.setSerialDataDecorator((buffers, inputData, total) -> total.length < total[0]);
        client.addSerialDataBanner(data -> data[1] == (byte) 0xEE);
        client.setComMessageListener(frames::add);
    }

    @AfterAll
    void close() {
        device.closePort();
        socat.destroy();
    }

    @BeforeEach
    void clear() {
        // Empties the received frames and the device's buffers so that nothing left over from a
        // previous test joins the next one.
        frames.clear();
        device.flushIOBuffers();
    }

    private void deviceSends(int delayMillis, int... bytes) {
        new Thread(() -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return;
            }
            device.writeBytes(ByteNumUtil.buildByteArray(bytes), bytes.length);
        }).start();
    }

    @Test
    void chunksAreMergedIntoOneFrameAndRejectedFramesAreDropped() throws Exception {
        // The second chunk comes 300 ms after the first and must still be merged into the same
        // four-byte frame.
        deviceSends(0, 4, 0x10);
        deviceSends(300, 0x20, 0x30);
        assertArrayEquals(new byte[]{4, 0x10, 0x20, 0x30}, frames.poll(2000, MILLISECONDS));
        deviceSends(0, 3, 0xEE, 0x01);
        assertNull(frames.poll(500, MILLISECONDS));
    }

    @Test
    void requestBytesReachTheDevice() {
        // Each argument goes out as one byte holding only its low 8 bits, so 0x1FF is sent as
        // 0xFF.
        client.buildRequest(0x01, 0x1FF, 0x03);
        byte[] received = new byte[3];
        assertEquals(3, device.readBytes(received, 3));
        assertArrayEquals(new byte[]{0x01, (byte) 0xFF, 0x03}, received);
    }

    /**
     * Accepts a frame whose second byte is 0x06, the acknowledgement that both wait tests send.
     */
    private final BaseComClient.RequestBuilder.Judge acknowledged = new BaseComClient.RequestBuilder.Judge() {
        @Override
        protected boolean judge(byte[] bytes) {
            return bytes[1] == 0x06;
        }
    };

    @Test
    void waitResReturnsOnAMatchingReplyAndTimesOutWithout() throws Exception {
        AtomicReference<byte[]> reply = new AtomicReference<>();
        deviceSends(200, 2, 0x06);
        // waitRes blocks until a frame passes the judge and hands it to the consumer. A second
        // waitRes on the same request throws, and a reply that doesn't match within the 500 ms
        // limit ends in ComResponseTimeoutException.
        BaseComClient.RequestBuilder request = client.buildRequest(0x01).waitRes(acknowledged.setConsumer(reply::set));
        assertArrayEquals(new byte[]{2, 0x06}, reply.get());
        assertThrows(RuntimeException.class, () -> request.waitRes(acknowledged));

        deviceSends(100, 2, 0x15);
        assertThrows(ComResponseTimeoutException.class, () -> client.buildRequest(0x01).waitRes(acknowledged, 500));
    }

    @Test
    void waitCompReturnsOnAMatchingFrameAndTimesOutWithout() throws Exception {
        deviceSends(200, 2, 0x06);
        // waitComp follows the same rules, ending in ComCompleteTimeoutException on time-out.
        BaseComClient.RequestBuilder request = client.buildRequest(0x02).waitComp(acknowledged);
        assertThrows(RuntimeException.class, () -> request.waitComp(acknowledged));

        deviceSends(100, 2, 0x15);
        assertThrows(ComCompleteTimeoutException.class, () -> client.buildRequest(0x02).waitComp(acknowledged, 500));
    }
}
