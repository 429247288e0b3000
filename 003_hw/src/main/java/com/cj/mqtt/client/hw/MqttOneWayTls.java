/*
 * Keeps one device connection to an MQTT broker through Paho's async client. It authenticates with
 * the device id and an HMAC-SHA256 password keyed by the current UTC hour, and when SSL is on it
 * uses TLS with a CA-only trust store. The first connect() blocks until the broker accepts and
 * then subscribes to the device's command topics; failed attempts back off and reconnect from the
 * Paho callback thread. Each arriving command goes to the binding, then to the dispatcher, and the
 * filled response is published back under the request id parsed from the topic. report() publishes
 * property data, and outcomes are handed to the MqttCallbackBinding.
 */
package com.cj.mqtt.client.hw;

import com.alibaba.fastjson.JSON;
import com.cj.mqtt.client.hw.entity.MqttRequest;
import com.cj.mqtt.client.hw.entity.MqttResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Does not connect on its own: the program's start calls connect(), which blocks until the broker
 * accepts the connection.
 */
@Component
public class MqttOneWayTls implements MqttConnector {

    private static final Logger log = LoggerFactory.getLogger(MqttOneWayTls.class);
    /**
     * Source of the jitter added to each retry delay in onFailure.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Count of consecutive failed connects. It is the exponent that doubles the backoff, marks a
     * call to connect(boolean) as a retry when above zero, and returns to zero on success.
     */
    private int retryTimes = 0;
    /**
     * Set under this object's lock by a successful connect, and the first caller of
     * connect(boolean) waits on it. Nothing clears it once it is true.
     */
    private boolean connectFinished = false;

    /**
     * Replaced by a new instance on every attempt, retries included. Subscribe, publish and close
     * act on whichever is current, so they need connect() to have run first.
     */
    private MqttAsyncClient client = null;

    @Autowired
    private MqttProperty property;

    /**
     * Never null after construction, because the constructor substitutes a logging default.
     */
    private MqttCallbackBinding mcb;

    @Autowired
    private MqttDisPatcher dispatcher;

    /**
     * mqtt回调
     */
    private final MqttCallback callback = new MqttCallbackExtended() {

        // Paho calls this for the first connect and for every automatic reconnect; the reconnect
        // flag tells which.
        @Override
        public void connectComplete(boolean reconnect, String serviceURI) {
            mcb.connectComplete(reconnect, serviceURI);
        }

        @Override
        public void connectionLost(Throwable throwable) {
            mcb.connectionLost(throwable);
        }

        @Override
        public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
            //配合cmdResponse 获取responseRequestId
            String responseRequestId = null;
            // Captures everything after request_id= up to the next slash. For example, topic
            // $oc/devices/dev1/sys/commands/request_id=abc yields abc.
            Pattern pattern = Pattern.compile("request_id=([^/]+)");
            Matcher matcher = pattern.matcher(s);
            if (matcher.find()) {
                responseRequestId = matcher.group(1);
            } else {
                // Without a match the response is still published, under a topic ending in
                // request_id= with nothing after it.
                responseRequestId = "";
            }

            mcb.messageArrived(s, mqttMessage);
            //获取request
            MqttRequest mqttRequest = new MqttRequest(s, mqttMessage);
            //进行处理
            MqttResponse response = new MqttResponse();
            //调用分发器
            dispatcher.dispatch(mqttRequest, response);
            // Publishes whatever the dispatcher left in the response, even if it was left
            // untouched. A publish error propagates out of messageArrived to Paho.
            cmdResponse(response, responseRequestId);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
            mcb.deliveryComplete(iMqttDeliveryToken);
        }
    };


    /**
     * The binding is optional (required = false) and may arrive null. The property bean is
     * assigned here as well as being field-injected.
     */
    public MqttOneWayTls(MqttProperty property, @Autowired(required = false) MqttCallbackBinding callbackBinding,MqttDisPatcher dispatcher) throws Exception {
        this.property = property;
        this.mcb = callbackBinding;

        // A null binding is replaced by an anonymous default that logs most events, so every later
        // call through mcb needs no null check.
        if (mcb == null) {
            mcb = new MqttCallbackBinding() {
                @Override
                public void connectSuccess(IMqttToken iMqttToken) {
                    log.info("MQTT连接成功");
                }

                @Override
                public void connectFailure(IMqttToken iMqttToken, Throwable throwable) {
                    log.error("MQTT连接失败");
                }

                @Override
                public void subScribeSuccess(IMqttToken iMqttToken) {
                    log.debug("MQTT订阅成功");
                }

                @Override
                public void subScribeFailure(IMqttToken iMqttToken, Throwable throwable) {
                    log.error("MQTT订阅失败");
                }

                @Override
                public void connectComplete(boolean reconnect, String serviceURI) {
                }

                @Override
                public void connectionLost(Throwable throwable) {
                    log.debug("MQTT连接丢失");
                }

                @Override
                public void reportSuccess(IMqttToken iMqttToken) {
                    log.debug("MQTT上报成功");
                }

                @Override
                public void reportFailure(IMqttToken iMqttToken, Throwable throwable) {
                    log.error("MQTT上报失败");
                }

                @Override
                public void responseSuccess(IMqttToken iMqttToken, String requestId) {
                    log.debug("MQTT响应成功");
                }

                @Override
                public void responseFailure(IMqttToken iMqttToken, Throwable throwable) {
                    log.error("MQTT响应失败");
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

                }

                @Override
                public void messageArrived(String s, MqttMessage mqttMessage) {
                    log.debug("新消息抵达。topic:" + s);
                }
            };
        }

        // Must be set before connect(): once subscribed, messages can arrive and call the
        // dispatcher.
        this.dispatcher = dispatcher;
    }


    /**
     * Builds a fresh client and starts an asynchronous connect. The first call, with retryTimes 0,
     * waits until onSuccess sets connectFinished and then subscribes. Calls made from onFailure
     * return at once without subscribing. It throws if the CA file cannot be read or the client
     * cannot be created.
     */
    public void connect(boolean isSSL) throws Exception {
        // Retries come from onFailure, after retryTimes went up.
        boolean retry = retryTimes > 0;
        String url = null;
        if (isSSL) {
            url = "ssl://" + property.getServerIp() + ":" + 8883;
        } else {
            url = "tcp://" + property.getServerIp() + ":" + 1883;
        }
        MqttConnectOptions options = new MqttConnectOptions();
        // 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，客户端连接服务器时需要使用原来的clientId与cleanSession = false连接
        options.setCleanSession(false);
        options.setKeepAliveInterval(120);// 设置会话心跳时间
        options.setConnectionTimeout(5000);
        // Paho reconnects by itself after a lost connection and reports that through
        // connectComplete with reconnect true.
        options.setAutomaticReconnect(true);
        options.setUserName(property.getUserName());

        String timeStamp = getTimeStamp();
        // The key is the ten-digit yyyyMMddHH UTC stamp and the data is the device secret. The
        // password therefore changes every hour, and each retry recomputes it.
        String password = sha256_mac(property.getSecret(), timeStamp);

        options.setPassword(password.toCharArray());

        if (isSSL) {
            // 设置SSL证书
            SocketFactory socketFactory = getSocketFactory(property.getCaCertPath());
            options.setSocketFactory(socketFactory);
        }

        log.debug("尝试建立mqtt连接, url: {}, username: {}, password: {}",
                url, property.getUserName(), "******");
        // 创建MqttClient
        client = new MqttAsyncClient(url, property.getUserName() + "_0_0_" + getTimeStamp(),
                new MemoryPersistence());
        // The callback is set before connecting so that no arrival or connectComplete is missed.
        // The client id is the user name, then _0_0_, then the hour stamp.
        client.setCallback(callback);
        // 创建连接
        client.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                // Resets the exponent so that a later failure starts again from the base delay.
                retryTimes = 0;
                mcb.connectSuccess(iMqttToken);
                // notifyAll on the same monitor wakes the first caller waiting in
                // connect(boolean).
                synchronized (MqttOneWayTls.this) {
                    connectFinished = true;
                    MqttOneWayTls.this.notifyAll();
                }
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                mcb.connectFailure(iMqttToken, throwable);
                long defaultBackoff = property.getDefaultBackoff();
                long minBackoff = property.getMinBackoff();
                long maxBackoff = property.getMaxBackoff();

                // With defaults of 1000 ms, the jitter range is [800, 1200), because nextInt(400)
                // + 800 is drawn. defaultBackoff must keep that range positive, since nextInt
                // rejects a bound of zero or less.
                int minJitterBackOff = (int) (defaultBackoff * 0.8);
                int maxJitterBackOff = (int) (defaultBackoff * 1.2);
                long backOffWithJitter = random.nextInt(maxJitterBackOff - minJitterBackOff) + minJitterBackOff;

                long jitterBackOff = (int) Math.pow(2, retryTimes) * backOffWithJitter;
                // Wait = minBackoff + 2^retryTimes * jitter, capped at maxBackoff. With defaults,
                // retry 0 waits 1800–2199 ms and retry 3 waits 7400–10592 ms. From retry 6 on (64
                // * 800 + 1000 > 30000) it always waits 30000 ms.
                long waitTimeUntilNextRetry = (minBackoff + jitterBackOff) > maxBackoff ? maxBackoff : minBackoff + jitterBackOff;

                try {
                    // Sleeps on the Paho callback thread that reported the failure.
                    Thread.sleep(waitTimeUntilNextRetry);
                } catch (InterruptedException e) {
                    log.error("睡眠出错,原因是:" + e.getMessage());
                    // Restores the interrupt flag and gives up, so no further retry is started.
                    Thread.currentThread().interrupt();
                    return;
                }

                // Incremented before the retry, so the next connect(boolean) sees retryTimes > 0
                // and returns without waiting.
                retryTimes += 1;
                try {
                    // Closes the failed client, then retries through the public connect(), building
                    // a new client with a freshly computed password. The retry returns without
                    // waiting, so this thread ends; the first caller still waits.
                    iMqttToken.getClient().close();
                    connect();
                } catch (Exception e) {
                    // An exception from the retry, such as an unreadable CA file, is rethrown
                    // unchecked on the callback thread, and retrying stops.
                    throw new RuntimeException(e);
                }
            }
        });


        // Retries end here. The waiting first caller subscribes once any attempt succeeds, using
        // the newest client, which is the one that connected.
        if (retry) {
            return;
        }
        synchronized (this) {
            // The loop guards against spurious wakeups. The timeout, defaultBackoff * 1000 ms
            // (1000 s by default), only triggers a recheck, so without a success the caller keeps
            // waiting.
            while (!connectFinished) {
                this.wait(property.getDefaultBackoff() * 1000);
            }
        }

        subscribeTopic();
    }


    /**
     * Subscribes with QoS 1 to every command topic of this device. The # wildcard covers the
     * trailing request_id= level that messageArrived parses. The outcome only reaches the binding,
     * and a failed subscription is not retried.
     */
    private void subscribeTopic() throws Exception {
        // 设备侧指令下发Topic
        client.subscribe("$oc/devices/" + property.getUserName() + "/sys/commands/#", 1, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                mcb.subScribeSuccess(iMqttToken);
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                mcb.subScribeFailure(iMqttToken, throwable);
            }
        });
    }


    @Override
    public void connect() throws Exception {
        // Reads the SSL switch from configuration. Retries come through here too, so they use the
        // configured value rather than an argument passed to connect(boolean).
        connect(property.isSSL());
    }

    @Override
    public void close() throws Exception {
        client.disconnect();
        client.close();
    }

    @Override
    public void report(Object data) {
        // Serializes any object to JSON with fastjson. getBytes() uses the platform default
        // charset.
        MqttMessage message = new MqttMessage(JSON.toJSONString(data).getBytes());
        try {
            // Errors thrown while starting the publish are only logged. Asynchronous results go to
            // the binding.
            client.publish("$oc/devices/" + property.getUserName() + "/sys/properties/report", message, 1, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    mcb.reportSuccess(iMqttToken);
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    mcb.reportFailure(iMqttToken, throwable);
                }
            });
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    @Override
    public void cmdResponse(Object data, String requestId) throws Exception {
        MqttMessage message = new MqttMessage(JSON.toJSONString(data).getBytes());
        // Unlike report(), errors thrown here propagate to the caller, which for arriving commands
        // is messageArrived.
        client.publish("$oc/devices/" + property.getUserName() + "/sys/commands/response/request_id=" + requestId, message, 1, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                mcb.responseSuccess(iMqttToken, requestId);
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                mcb.responseFailure(iMqttToken, throwable);
            }
        });
    }

    /**
     * 获取单向认证的SSLSocketFactory。
     * CA证书用来认证Mqtts服务端。
     *
     * @param caCertPath CA证书的本地路径
     */
    public static SSLSocketFactory getSocketFactory(final String caCertPath) throws Exception {
        // The trust store holds only this CA, so a server is accepted only if its chain leads to
        // it. No client key is set, which makes the TLS one-way.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate caCert = (X509Certificate) cf.generateCertificate(Files.newInputStream(Paths.get(caCertPath)));

        // CA certificate is used to authenticate server
        KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty key store, which must happen before an entry can
        // be added.
        caKs.load(null, null);
        caKs.setCertificateEntry("cacert", caCert);

        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caKs);

        // The protocol is pinned to TLSv1.2.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, tmf.getTrustManagers(), null);

        return context.getSocketFactory();
    }

    /**
     * The argument roles are swapped relative to their names: timeStamp is the HMAC key and
     * message is the data. The result is 64 lowercase hex characters.
     */
    private String sha256_mac(String message, String timeStamp) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(timeStamp.getBytes(), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] bytes = sha256_HMAC.doFinal(message.getBytes());
        return byteArrayToHexString(bytes);
    }


    private String byteArrayToHexString(byte[] bytes) {
        StringBuilder hs = new StringBuilder();
        // A null array yields an empty string.
        for (int n = 0; bytes != null && n < bytes.length; n++) {
            // Masking with 0xFF maps negative bytes to 0–255, and single digits get a leading
            // zero. For example, byte -1 becomes ff and byte 10 becomes 0a.
            String stmp = Integer.toHexString(bytes[n] & 0XFF);
            if (stmp.length() == 1) {
                hs.append('0');
            }
            hs.append(stmp);
        }
        return hs.toString().toLowerCase();
    }



    /**
     * The UTC time truncated to the hour as ten digits. It is used both as the password key and as
     * the client-id suffix.
     */
    private String getTimeStamp() {
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("UTC"));
        return zonedDateTime.format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
    }
}
