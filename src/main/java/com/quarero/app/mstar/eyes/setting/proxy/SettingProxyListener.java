/*
 * Declares two no-argument hooks, preCallAPI and afterCallAPI, for implementers to fill in.
 */
package com.quarero.app.mstar.eyes.setting.proxy;

public interface SettingProxyListener {
    void preCallAPI();

    void afterCallAPI();
}
