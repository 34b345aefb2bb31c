package com.nearme.game.sdk.common.model;

import java.io.Serializable;

/**
 * An answer of the plugin, delivered to the callback of its seq.
 */
public class ApiResult implements Serializable {
    public long seq;
    public int requestCode;
    /**
     * 1001 means success.
     */
    public int resultCode;
    public String resultMsg;
}
