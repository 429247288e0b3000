package com.cj.serialCom;

/**
 * Returning true keeps the merged bytes buffered, false publishes them.
 */
@FunctionalInterface
public interface SerialDataDecorator {

    /**
     * 是否处理数据
     * @param buffers 缓冲区
     * @param inputData 传入数据
     * @param total 合并数据
     * @return true 表示存入缓冲区
     * false 表示合并数据直接进行下一步处理
     */
    boolean hasNext(byte[] buffers, byte[] inputData, byte[] total);
}
