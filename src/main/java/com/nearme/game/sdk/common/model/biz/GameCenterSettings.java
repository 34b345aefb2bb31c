package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

/**
 * The SDK settings. The game sets isDebugModel and isSingleGame; the SDK fills the package info and
 * sends the whole in the init request.
 */
public class GameCenterSettings implements Serializable {
    public String pkgName;
    public int versionCode;
    public String versionName;
    public boolean isDebugModel;
    public boolean isSingleGame;
}
