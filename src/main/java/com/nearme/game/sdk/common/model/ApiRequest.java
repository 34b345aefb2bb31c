package com.nearme.game.sdk.common.model;

import java.io.Serializable;

/**
 * A request to the plugin service, sent in a Bundle under the key "requst".
 */
public class ApiRequest implements Serializable {
    public int requestCode;
    /**
     * the serialised params, or null.
     */
    public byte[] params;
    /**
     * the key of the request's callback, 0 when there is none.
     */
    public long seq;
}
