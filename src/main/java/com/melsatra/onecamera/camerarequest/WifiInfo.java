/*
 * Holds the access point details as immutable values. All six fields are final, set only by the
 * constructor and read only through getters, so a changed setting needs a new instance.
 */
package com.melsatra.onecamera.camerarequest;

/**
 * The camera's Wi-Fi access point: network name, password, channel, state, mode and password
 * version. Numbers are -1 when not reported.
 */
public class WifiInfo {

    private final String ssid;
    /**
     * The password is kept as a plain String field, and getPwd returns that same field.
     */
    private final String pwd;
    private final int channel;
    private final int state;
    private final int mode;
    private final int pwdVersion;

    public WifiInfo(String ssid, String pwd, int channel, int state, int mode, int pwdVersion) {
        this.ssid = ssid;
        this.pwd = pwd;
        this.channel = channel;
        this.state = state;
        this.mode = mode;
        this.pwdVersion = pwdVersion;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public int getChannel() {
        return channel;
    }

    public int getState() {
        return state;
    }

    public int getMode() {
        return mode;
    }

    public int getPwdVersion() {
        return pwdVersion;
    }
}
