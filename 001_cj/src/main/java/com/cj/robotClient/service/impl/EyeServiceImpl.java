/*
 * Drives the robot's eye expressions by sending "eye" ModuleMsg commands over the WebSocket, and
 * blinks by itself when idle. Every action is refused with a warning while isLocked is set. star,
 * momomo and smile send their expression, hold the caller 2 seconds, then call normal to return
 * the face. Each accepted action stamps lastActionTime, and a daemon thread started after
 * injection blinks once 3 seconds pass without a stamp. The caller threads and that thread share
 * isLocked and lastActionTime, both volatile.
 */
package com.cj.robotClient.service.impl;

import com.cj.robotClient.component.WebSocketManager;
import com.cj.robotClient.entity.ModuleMsg;
import com.cj.robotClient.service.EyeService;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Service;

@Service
@Configuration
public class EyeServiceImpl implements EyeService {

    private static final Logger log = LogManager.getLogger(EyeServiceImpl.class);

    @Autowired
    WebSocketManager webSocketManager;

    /**
     * When true, every expression method only logs a warning; clearLock sets it back to false.
     */
    private volatile boolean isLocked = false;
    /**
     * Stamped when each accepted action starts and after it. The idle thread measures against it.
     */
    private volatile long lastActionTime = System.currentTimeMillis();
    /**
     * Serves both as the idle threshold and as the checker's sleep between checks.
     */
    private static final long BLINK_INTERVAL = 3000; // 3 seconds in milliseconds

    @Override
    public void normal() {
        if (!isLocked) {
            // Sends at once without sleeping, unlike the other expressions.
            webSocketManager.sendMessage(new ModuleMsg("eye", "normal"));
            updateLastActionTime();
        } else {
            log.warn("Eye action is locked, normal action rejected.");
        }
    }

    @Override
    public void blink() {
        if (!isLocked) {
            webSocketManager.sendMessage(new ModuleMsg("eye", "blink"));
            updateLastActionTime();
            try {
                // Holds the caller for 2 seconds while the animation plays, then stamps the time
                // again. An interrupt becomes a RuntimeException.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            updateLastActionTime();
        } else {
            log.warn("Eye action is locked, blink action rejected.");
        }
    }

    @Override
    public void star() {
        if (!isLocked) {
            webSocketManager.sendMessage(new ModuleMsg("eye", "star"));
            updateLastActionTime();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // normal stamps the time itself, but only if the lock is still clear; the stamp after
            // it runs either way.
            normal();

            updateLastActionTime();
        } else {
            log.warn("Eye action is locked, star action rejected.");
        }
    }

    @Override
    public void momomo() {
        if (!isLocked) {
            webSocketManager.sendMessage(new ModuleMsg("eye", "momomo"));
            updateLastActionTime();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            normal();

            updateLastActionTime();
        } else {
            log.warn("Eye action is locked, momomo action rejected.");
        }
    }

    @Override
    public void smile() {
        if (!isLocked) {
            webSocketManager.sendMessage(new ModuleMsg("eye", "smile"));
            updateLastActionTime();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            normal();

            updateLastActionTime();
        } else {
            log.warn("Eye action is locked, smile action rejected.");
        }
    }

    //设置锁
    private void setLock() {
        isLocked = true;
    }
    //清除锁
    @Override
    public void clearLock() {
        isLocked = false;
    }

    //更新上次表情动作的时间
    private void updateLastActionTime() {
        lastActionTime = System.currentTimeMillis();
    }
    //空闲时定期眨眼
    @PostConstruct
    public void startCheck() {
        Thread checkThread = new Thread(() -> {
            try {
                while (true) {
                    // A blink started at t=3000 restamps at 5000; the thread then sleeps until
                    // 8000, where 8000-5000=3000 passes again, so an idle eye blinks every 5
                    // seconds.
                    if (!isLocked && (System.currentTimeMillis() - lastActionTime) >= BLINK_INTERVAL) {
                        blink();
                    }
                    Thread.sleep(BLINK_INTERVAL);
                }
            } catch (InterruptedException e) {
                log.error("Check and blink thread interrupted.", e);
            }
        });
        // Daemon, so this endless loop does not keep the JVM alive at shutdown.
        checkThread.setDaemon(true);
        checkThread.start();
    }
}
