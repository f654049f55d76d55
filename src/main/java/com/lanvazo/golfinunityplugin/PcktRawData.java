/*
 * Mutable holder for one raw packet; both indexes start at -1, and accl and gyro hold three floats
 * each.
 */
package com.lanvazo.golfinunityplugin;

class PcktRawData {

    public int pcktIndx = -1, pcktLInd = -1;
    public byte pcktType = 0;
    public int pcktLent = 0;
    public long pcktTime;
    public byte[] pcktData;
    public float[] accl = new float[3];
    public float[] gyro = new float[3];
}
