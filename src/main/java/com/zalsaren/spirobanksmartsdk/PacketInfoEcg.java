/*
 * Plain holder for one ECG packet's status flags, its packet number and a BPM value, all public
 * and mutable with no checks.
 */
package com.zalsaren.spirobanksmartsdk;

public class PacketInfoEcg {
    public boolean isFifoOverflow;
    public boolean isAlreadyTransmitted;
    public boolean isHardwareFault;
    public boolean isEcgOutOfRange;
    public boolean isSupinePositionDetected;
    public boolean isMovementDetected;
    public boolean isLeadOffDetected;
    public boolean isLowQualitySignal;
    public int numberOfPacket;
    public int bpmValue;
}
