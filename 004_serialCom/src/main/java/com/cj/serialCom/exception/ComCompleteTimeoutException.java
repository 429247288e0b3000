/*
 * Thrown by waitComp when no frame accepted by its Judge arrives in time.
 */
package com.cj.serialCom.exception;

import java.util.concurrent.TimeoutException;

public class ComCompleteTimeoutException extends TimeoutException {

    public ComCompleteTimeoutException() {
        super("串口完成超时");
    }
}
