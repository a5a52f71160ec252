package com.dordania.callbacks;

/**
 * UI 请求 Manager 接口时的回调接口
 */
public interface ActionCallback {
    
    /**
     * Interface constant, so every callback sees the same -1; it cannot differ per instance.
     */
    public static final int callbackId = -1;
    
}
