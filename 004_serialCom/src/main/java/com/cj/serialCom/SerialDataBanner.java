package com.cj.serialCom;

/**
 * Returning true drops the frame before any listener sees it.
 */
@FunctionalInterface
public interface SerialDataBanner {
    /**
     * 是否需要过滤
     * @param data
     * @return
     */
    boolean reject(byte[] data);
}
