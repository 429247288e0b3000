/*
 * Interface for WebSocket sending; it declares no methods.
 */
package com.cj.robotClient.service;

public interface WebSocketSendService {


}
