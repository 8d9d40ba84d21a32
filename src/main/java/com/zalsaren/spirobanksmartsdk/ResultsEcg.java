/*
 * ECG result whose public fields are filled by package code after construction. The constructor
 * creates all four lists empty, so they are non-null from the start; log starts as an empty
 * string, and the numeric fields start at zero.
 */
package com.zalsaren.spirobanksmartsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the result of an ecg.
 * 
 */

public class ResultsEcg extends Results {

	public String log = "";
	public List<Integer> points ;
	List<String> allPackets;
	public List<String> corruptedPackets;
	public List<String> recoveredPackets;
	public int numberOfRecord;
	public int day;
	public int month;
	public int year;
	public int hour;
	public int minute;
	public float cv;
	public float pp;
	public float hr;
	public int xPosition;
	public int yPosition;
	public int zPosition;
	public int batteryLevel;

	public int infoRec;
	public int testResult;
	
	ResultsEcg(DeviceInfo deviceInfo) {
		super(deviceInfo);
		 points = new ArrayList<>();
		 allPackets = new ArrayList<String>();
		 corruptedPackets = new ArrayList<String>();
		 recoveredPackets = new ArrayList<String>();
	}


}
