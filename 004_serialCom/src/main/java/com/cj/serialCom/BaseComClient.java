/*
 * Opens a named serial port through jSerialComm as soon as a client is constructed, and listens
 * for incoming data on it. Each received chunk is joined to a pending buffer. An optional
 * decorator decides whether to keep buffering; otherwise the frame passes through the reject
 * filters and is broadcast to every registered ComListener. RequestBuilder writes a request, then
 * waitRes or waitComp adds a temporary listener and blocks the caller until a Judge accepts a
 * frame or the time runs out. Because listening starts inside the constructor, frames can arrive
 * before filters or a decorator are set, and those frames go out unfiltered.
 */
package com.cj.serialCom;

import com.cj.ByteArrayUtil;
import com.cj.ByteStringUtil;
import com.cj.serialCom.exception.ComCompleteTimeoutException;
import com.cj.serialCom.exception.ComResponseTimeoutException;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseComClient implements ComClient{
    /**
     * 串口
     */
    private String comName;
    /**
     * 波特率
     */
    private int baudRate = 9600;

    /**
     * Frame defaults are 8 data bits, 1 stop bit and parity 0. They are passed unchanged to
     * setComPortParameters in connect.
     */
    private int dataBits = 8;

    private int stopBit = 1;

    private int parity = 0;

    /**
     * Assigned in connect during construction and never replaced afterwards.
     */
    private SerialPort port;

    /**
     * 串口数据分发器
     */
    private final Deque<ComListener> listeners = new ConcurrentLinkedDeque<>();

    /**
     * 串口数据过滤器
     */
    private final List<SerialDataBanner> banners = new ArrayList<>();

    /**
     * 串口数据解码器
     */
    private SerialDataDecorator decorator;

    /**
     * 串口缓冲池
     */
    private byte[] buffers;

    private static Logger logger = LoggerFactory.getLogger(BaseComClient.class);



    /**
     * Each constructor stores its settings and then calls init, so the port is opened here and a
     * failed open throws out of the constructor.
     */
    public BaseComClient(String comName){
        this.comName = comName;
        init();
    }
    public BaseComClient(String comName, int baudRate) {
        this.comName = comName;
        this.baudRate = baudRate;
        init();
    }

    public BaseComClient(String comName, int baudRate, int dataBits) {
        this.comName = comName;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        init();
    }

    public BaseComClient(String comName, int baudRate, int dataBits, int stopBit, int parity) {
        this.comName = comName;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBit = stopBit;
        this.parity = parity;
        init();
    }

    /**
     * connect must run before startListen, because the data listener is attached to the port
     * object that connect creates.
     */
    private void init(){
        connect();
        startListen();
    }

    /**
     * Parameters are applied before openPort. If the open fails, the client is not constructed and
     * no retry is made.
     */
    private void connect(){
        port = SerialPort.getCommPort(this.comName);
        port.setComPortParameters(baudRate, dataBits, stopBit, parity);
        logger.info("打开串口 {}, 波特率:{}", comName, baudRate);
        if (!port.openPort()) {
            throw new RuntimeException("打开串口" + comName + "失败");
        }
    }

    /**
     * Filters are checked in the order they were added. The first one that rejects a frame stops
     * its dispatch.
     */
    @Override
    public void addSerialDataBanner(SerialDataBanner banner) {
        banners.add(banner);
    }

    @Override
    public void setSerialDataDecorator(SerialDataDecorator decorator) {
        this.decorator = decorator;
    }

    /**
     * Only the data-received event is subscribed, so serialEvent runs once per chunk the library
     * delivers, on the library's event thread.
     */
    private void startListen() throws RuntimeException {
        port.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                byte[] data = event.getReceivedData();
                logger.debug("{}串口收到(过滤前):[ {}]", comName, ByteStringUtil.bytes2strWithInterval(data));
                // total is the pending buffer plus this chunk, the merged data that
                // SerialDataDecorator.hasNext receives as its third argument.
                byte[] total = ByteArrayUtil.byteArrayMerger(buffers, data);
                // With no decorator, every chunk is dispatched at once. When hasNext returns true,
                // total becomes the new buffer and nothing is published until a later chunk ends
                // the frame.
                if(decorator != null && decorator.hasNext(buffers, data, total)){
                    buffers = total;
                    return;
                }
                data = total.clone();
                // The buffer is cleared before filtering, so a rejected frame does not carry over
                // into the next one.
                buffers = null ;
                for (SerialDataBanner banner : banners) {
                    if(banner.reject(data)){
                        return;
                    }
                }
                logger.info("{}串口收到(过滤后):[ {}]", comName, ByteStringUtil.bytes2strWithInterval(data));
                comPublish(data);
            }
        });
    }
    /**
     * Listeners run one after another within serialEvent, so a slow listener delays the handling
     * of later chunks.
     */
    private void comPublish(byte[] data){
        logger.debug("{}串口广播:[ {}]", comName, data);
        listeners.forEach(comListener -> comListener.accept(data));
    }

    private volatile boolean isSending = false;
    private long lastSendTime = 0L;

    /**
     * Writes the whole array and returns without waiting for any reply.
     */
    public void send(byte[] data) {
        logger.info("{} 发送{}", comName, ByteStringUtil.bytes2strWithInterval(data));
        port.writeBytes(data, data.length);
    }

    /**
     * Each builder writes its request the moment it is created. Calls to waitRes and waitComp then
     * block on frames dispatched after their listener is added.
     */
    public static class RequestBuilder{

        BaseComClient baseCom;
        byte[] request;
        /**
         * Each flag is set on the first call of its method, so a builder allows one waitRes and
         * one waitComp. A second call throws.
         */
        boolean isWaitingForResponse = false;
        boolean isWaitingForComplete = false;
        /**
         * Default waits in milliseconds: 1 second for a response and 60 seconds for completion.
         */
        private static final int RECEIVE_TIME_OUT = 1000;
        private static final int COMPLETE_TIME_OUT = 60000;

        public RequestBuilder(BaseComClient baseCom, byte[] request) {
            this.baseCom = baseCom;
            this.request = request;
            baseCom.send(request);
        }

        /**
         * A frame shorter than minLen is skipped without calling judge. The consumer defaults to a
         * no-op, and setConsumer returns the Judge so it can be chained.
         */
        public static abstract class Judge{
            Consumer<byte[]> consumer = (bytes) -> {};
            protected int minLen(){
                return 0;
            };
            protected abstract boolean judge(byte[] bytes);

            public Judge setConsumer(Consumer<byte[]> consumer){
                this.consumer = consumer;
                return this;
            }
        }

        public RequestBuilder waitRes(Judge judge) throws ComResponseTimeoutException {
            return waitRes(judge, RECEIVE_TIME_OUT);
        }

        public RequestBuilder waitComp(Judge judge) throws ComCompleteTimeoutException {
            return waitComp(judge, COMPLETE_TIME_OUT);
        }
        /**
         * 等待响应
         * @param judge 判断期望响应
         * @param time 单位:毫秒
         */
        public RequestBuilder waitRes(Judge judge, int time) throws ComResponseTimeoutException {
            // The check runs before anything is registered, so a repeated call leaves the listener
            // deque unchanged.
            if(isWaitingForResponse){
                throw new RuntimeException("重复WaitForResponse");
            }
            isWaitingForResponse = true;
            CompletableFuture<Void> future = new CompletableFuture<>();
            // Runs on the port's event thread. After the first matching frame completes the
            // future, later matches call the consumer again, but completing the future has no
            // further effect.
            ComListener comListener = bytes -> {
                if(bytes.length >= judge.minLen()){
                    if(judge.judge(bytes)){
                        judge.consumer.accept(bytes);
                        future.complete(null);
                    }
                }
            };
            baseCom.listeners.add(comListener);
            try {
                // Blocks the calling thread for at most time milliseconds; for example,
                // waitRes(judge) waits up to 1000.
                future.get(time, TimeUnit.MILLISECONDS);
                return this;
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            } catch (TimeoutException e){
                throw new ComResponseTimeoutException();
            }finally {
                // The listener is removed on success, on timeout and on any other failure, so
                // waits that have ended never see later frames.
                baseCom.listeners.remove(comListener);
            }
        }

        /**
         * Works the same way as waitRes, but uses its own flag, a 60-second default and
         * ComCompleteTimeoutException.
         */
        public RequestBuilder waitComp(Judge judge, int time) throws ComCompleteTimeoutException {
            if(isWaitingForComplete){
                throw new RuntimeException("重复WaitingForComplete");
            }
            isWaitingForComplete = true;
            CompletableFuture<Void> future = new CompletableFuture<>();
            ComListener comListener = bytes -> {
                if(bytes.length >= judge.minLen()){
                    if(judge.judge(bytes)){
                        judge.consumer.accept(bytes);
                        future.complete(null);
                    }
                }
            };
            baseCom.listeners.add(comListener);
            try {
                future.get(time, TimeUnit.MILLISECONDS);
                return this;
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            } catch (TimeoutException e){
                throw new ComCompleteTimeoutException();
            }finally {
                baseCom.listeners.remove(comListener);
            }
        }

        public void send(){}
    }

    @Override
    public RequestBuilder buildRequest(byte[] request){
        return new RequestBuilder(this, request);
    }

    /**
     * Adds to the listeners rather than replacing one, so repeated calls all receive every
     * published frame.
     */
    @Override
    public void setComMessageListener(ComListener comListener) {
        listeners.add(comListener);
    }

    /**
     * Each int is narrowed to its low 8 bits; for example, 255 and 0x1FF both become the byte -1
     * (0xFF).
     */
    @Override
    public RequestBuilder buildRequest(int... request) {
        byte[] data = new byte[request.length];
        for (int i = 0; i < request.length; i++) {
            data[i] = (byte)request[i];
        }
        return buildRequest(data);
    }

}
