/*
 * Sends arm gestures to the robot as "hand" ModuleMsg commands over the shared WebSocketManager,
 * one message per call. Unlike the eye service these methods neither sleep nor check a lock, so
 * each returns as soon as sendMessage returns.
 */
package com.cj.robotClient.service.impl;

import com.cj.robotClient.component.WebSocketManager;
import com.cj.robotClient.entity.ModuleMsg;
import com.cj.robotClient.service.HandService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HandServiceImpl implements HandService {

    private static final Logger log = LogManager.getLogger(HandServiceImpl.class);
    @Autowired
    private WebSocketManager webSocketManager;

    @Override
    public void raise() {
        webSocketManager.sendMessage(new ModuleMsg("hand","raise"));
    }
    //hand lower
    @Override
    public void lower() {
        webSocketManager.sendMessage(new ModuleMsg("hand","lower"));
    }

    @Override
    public void fast_wave() {
        webSocketManager.sendMessage(new ModuleMsg("hand","fast_wave"));
    }

    @Override
    public void slow_wave() {
        webSocketManager.sendMessage(new ModuleMsg("hand","slow_wave"));
    }
}
