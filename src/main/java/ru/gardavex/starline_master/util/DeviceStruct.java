/*
 * Immutable holder for a device path together with its vid and pid. All three fields are final,
 * are set only by the constructor and are not validated.
 */
package ru.gardavex.starline_master.util;

public class DeviceStruct {
    private final String m_path;
    private final int m_vid;
    private final int m_pid;

    public DeviceStruct(String path, int vid, int pid) {
        this.m_path = path;
        this.m_vid = vid;
        this.m_pid = pid;
    }
    public String path(){
        return this.m_path;
    }
    public int vid(){
        return this.m_vid;
    }
    public int pid(){
        return this.m_pid;
    }
}
