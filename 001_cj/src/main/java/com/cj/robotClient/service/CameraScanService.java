/*
 * Interface for the camera scan service; it declares no methods.
 */
package com.cj.robotClient.service;

public interface CameraScanService {
}
