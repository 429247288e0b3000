/*
 * WebSocket endpoint at /websocket/{moduleId} through which robot modules connect. The container
 * creates one instance per connection, and each instance keeps its own session and module id. The
 * set of open connections, the listener list and the state register are static and shared by all
 * instances. Opening or closing a connection registers or logs out the module. Incoming text is
 * parsed as a ModuleMsg and handed to every listener. The send methods either broadcast to all
 * connections or target the first connection whose module id matches.
 */
package com.cj.robotClient.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.cj.robotClient.ModuleMsgListener;
import com.cj.robotClient.entity.ModuleMsg;
import com.cj.robotClient.service.ModuleStateRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * websocket管理
 */
@ServerEndpoint(value = "/websocket/{moduleId}")
@Component
public class WebSocketManager {

    private static final Logger log = LogManager.getLogger(WebSocketManager.class);

    /**
     * Static because the per-connection instances are created by the WebSocket container rather
     * than by Spring injection; the setter below fills it from the Spring-managed bean, so it
     * stays null until that bean exists.
     */
    private static ModuleStateRegister moduleStateRegister;

    /**
     * Shared by every connection; listeners are notified in the order they were added.
     */
    private static List<ModuleMsgListener> moduleMsgListeners = new ArrayList<>();

    public synchronized void addListener(ModuleMsgListener moduleMsgListener) {
        moduleMsgListeners.add(moduleMsgListener);
    }

    @Autowired
    public void setModuleStateRegister(ModuleStateRegister moduleStateRegister) {
        WebSocketManager.moduleStateRegister = moduleStateRegister;
    }

    /**
     * 存放所有终端
     */
    private static CopyOnWriteArraySet<WebSocketManager> copyOnWriteArraySet = new CopyOnWriteArraySet<>();
    /**
     * 每个连接
     */
    private Session session;

    /**
     * Taken from the URL path when the connection opens; it is the key for targeted sends and for
     * the register and logout calls.
     */
    private Integer moduleId;

    public Integer getModuleId() {
        return moduleId;
    }

    /**
     * 终端建立连接
     *
     * @param session 每个终端有唯一个session
     */
    @OnOpen
    public void onOpen(Session session, @PathParam(value = "moduleId") Integer moduleId) {
        this.session = session;
        this.moduleId = moduleId;
        // Added before registering, so the module can already receive broadcasts. Each connection
        // is a distinct instance, so the set holds one entry per open session.
        copyOnWriteArraySet.add(this);
        log.info("New WebSocket connection, userId:{}, current connection count: {}", moduleId, copyOnWriteArraySet.size());
        moduleStateRegister.register(moduleId);
    }

    /**
     * 连接关闭
     */
    @OnClose
    public void onClose() {
        // Marks the module OFFLINE by id, regardless of other open connections that carry the same
        // id.
        moduleStateRegister.logout(moduleId);
        copyOnWriteArraySet.remove(this);
        log.info("WebSocket connection closed, current connection count: {}", copyOnWriteArraySet.size());
    }

    /**
     * server收到message
     *
     * @param message 收到的内容
     */
    @OnMessage
    public void onMessage(String message) {
        log.info("WebSocket received message from client: {}, message: {}", moduleId, message);
        ModuleMsg moduleMsg;
        try {
            // Malformed JSON is dropped through the JSONException catch. A null result, or a
            // message whose msg field is null or empty, is also ignored, so listeners only see
            // messages that carry text.
            moduleMsg = JSON.parseObject(message, ModuleMsg.class);
            if (moduleMsg == null) return;
            String msg = moduleMsg.getMsg();
            if (msg == null || msg.isEmpty()) return;
        } catch (JSONException e) {
            log.error("The message is not moduleMsg");
            return;
        }
        // Listeners run one after another on the receiving WebSocket thread; an exception thrown
        // by one skips the remaining listeners.
        moduleMsgListeners.forEach(moduleMsgListener -> {
            moduleMsgListener.solve(moduleMsg);
        });
    }

    /**
     * 出错
     */
    @OnError
    public void onError(Session session, Throwable error) {
        log.error("Error occurred: {}; sessionId: {}", error, session.getId());
    }

    /**
     * 服务器发送
     */
    public synchronized void sendMessage(Object object) {
        // Broadcasts object.toString() to every open connection; a failure on one session is
        // logged and the loop moves on. A ModuleMsg argument resolves to this overload, not to the
        // String one.
        log.info("WebSocket broadcasting message: {}", object.toString());
        //遍历在线用户
        for (WebSocketManager webSocket : copyOnWriteArraySet) {
            try {
                //发送给客户端
                webSocket.session.getBasicRemote().sendText(object.toString());
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * 服务器发送
     */
    public void sendMessage(String message) {
        // String broadcast, logged once per connection; a failed send is logged and skipped.
        for (WebSocketManager webSocket : copyOnWriteArraySet) {
            log.info("WebSocket broadcasting message: {}", message);
            try {
                //发送给客户端
                webSocket.session.getBasicRemote().sendText(message);
            } catch (Exception e) {
                log.error(e.getCause());
            }
        }
    }

    /**
     * 向指定终端发送消息
     *
     * @param moduleId 目标模块ID
     * @param message 消息
     * @throws Exception
     */
    public void sendMessage(Integer moduleId, String message) throws Exception {
        // Picks the first open connection whose module id equals the argument, and Objects.equals
        // also allows a null id. If none matches, the message is only logged; a send failure is
        // thrown to the caller.
        Session session = null;
        for (WebSocketManager webSocket : copyOnWriteArraySet) {
            if (Objects.equals(webSocket.getModuleId(), moduleId)) {
                session = webSocket.session;
                break;
            }
        }
        if (session != null) {
            session.getBasicRemote().sendText(message);
        } else {
            log.error("No session found for the specified user ID: {}", moduleId);
        }
    }
}
