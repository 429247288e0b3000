/*
 * Thrown by waitRes when no frame satisfies its Judge within the wait.
 */
package com.cj.serialCom.exception;

import java.util.concurrent.TimeoutException;

public class ComResponseTimeoutException extends TimeoutException {


    public ComResponseTimeoutException() {
        super("串口响应超时");
    }
}
