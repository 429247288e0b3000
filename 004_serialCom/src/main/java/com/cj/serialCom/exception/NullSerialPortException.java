/*
 * Checked exception reporting an absent SerialPort, with the message optionally prefixed by a
 * module name.
 */
package com.cj.serialCom.exception;

public class NullSerialPortException extends Exception{

    public NullSerialPortException(){
        super("SerialPort为空");
    }

    public NullSerialPortException(String module){
        super(module + "的SerialPort为空");
    }
}
