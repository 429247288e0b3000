/*
 * Registers a ServerEndpointExporter so that @ServerEndpoint classes such as WebSocketManager are
 * served by the embedded container's WebSocket support.
 */
package com.cj.robotClient.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * 开启websocket支持
 */
@Configuration
public class WebSocketConfig {

    /**
     * 扫描starter的ServerEndpointConfig
     */
    @Bean
    public ServerEndpointExporter
    serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
