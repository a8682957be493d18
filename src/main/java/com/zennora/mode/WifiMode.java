/*
 * Defines a fixed set of three constants naming Wi-Fi modes, including UNKNOWN.
 */
package com.zennora.mode;

public enum WifiMode {

    AP_SERVER,

    WIFI_CLIENT,


    UNKNOWN;


}
