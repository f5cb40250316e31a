/*
 * Plain holder for device identification strings, each defaulting to empty.
 */
package com.dornemex.glwiz.com;

public class deviceProperties {
    public String serialNumber = "";

    public String deviceInfo="";
    public String deviceModel="";
    public String macAddress="";
    public String deviceFirmware="";
}
