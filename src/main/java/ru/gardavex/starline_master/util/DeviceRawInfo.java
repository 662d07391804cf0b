/*
 * Holds one device's address, raw byte data, living time, bonded flag and RSSI, all set once by
 * the constructor and only read afterwards through the getters. The byte array is stored and
 * returned as the same reference, so a caller who changes it changes what every later getRawData
 * call sees.
 */
package ru.gardavex.starline_master.util;

public class DeviceRawInfo {
    private String m_address;
    private byte[] m_rawData;
    private int m_livingTime;
    private boolean m_bonded;
    private int m_rssi;

    public DeviceRawInfo(String address, byte[] rawData, int livingTime, boolean bonded, int rssi){
        this.m_address = address;
        this.m_rawData = rawData;
        this.m_livingTime = livingTime;
        this.m_bonded = bonded;
        this.m_rssi = rssi;
    }

    public String getAddress(){
        return this.m_address;
    }

    public byte[] getRawData() {
        return  this.m_rawData;
    }

    public int getLivingTime(){
        return this.m_livingTime;
    }

    public boolean getBonded() {
        return this.m_bonded;
    }

    public int getRssi() {
        return this.m_rssi;
    }
}
