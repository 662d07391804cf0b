package ru.gardavex.starline_master.util;

/**
 * All fields are final and set once in the constructor, so an instance never changes.
 */
public class DeviceStruct {
    private final String m_path;
    private final int m_vid;
    private final int m_pid;

    public DeviceStruct(String path, int locVid, int locPid) {
        this.m_path = path;
        this.m_vid = locVid;
        this.m_pid = locPid;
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
