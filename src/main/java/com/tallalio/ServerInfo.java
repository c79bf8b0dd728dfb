/*
 * Plain holder of a label, value, extra text and timestamp, which start out empty and zero.
 */
package com.tallalio;

public final class ServerInfo {

    String label;
    String value;
    String extra;
    long timestamp;


    public ServerInfo() {
        label = "";
        value = "";
        extra = "";
        timestamp = 0;
    }
}
