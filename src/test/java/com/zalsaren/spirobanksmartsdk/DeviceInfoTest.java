/*
 * Checks how DeviceInfo derives its fields from an advertised name such as "SM-009 A12345". The
 * family comes from the prefix, the protocol from the number, and the serial from the text after
 * the space. The ATS standard comes from family and number together.
 */
package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DeviceInfoTest {

    @Test
    public void describesTheDeviceFromItsAdvertisedName() {
        DeviceInfo info = new DeviceInfo("00:11:22:33:44:55", "SM-009 A12345");
        assertEquals("SPIROBANK SMART", info.getName());
        assertEquals("9", info.getProtocol());
        assertEquals("A12345", info.getSerialNumber());
        assertEquals("SM", info.getBootId());
        // The advertisement name is the advertised one without its space.
        assertEquals("SM-009A12345", info.getAdvertisementDataName());
        assertEquals(DeviceType.SPIROBANK_SMART, info.getDeviceType());
        assertEquals(AtsStandard.ATS_2019, info.getAtsStandard());
    }

    @Test
    public void eachFamilyHasItsOwnAtsThreshold() {
        // With the same SX prefix, "*" before the number gives SMART_ONE_OXI. Protocol 006 gives
        // ATS 2015, where 010 gives ATS 2019.
        assertEquals(AtsStandard.ATS_2015, new DeviceInfo("a", "SX*006 B1").getAtsStandard());
        assertEquals(DeviceType.SMART_ONE_OXI, new DeviceInfo("a", "SX*006 B1").getDeviceType());
        assertEquals(AtsStandard.ATS_2019, new DeviceInfo("a", "SX-010 B1").getAtsStandard());
        assertEquals(AtsStandard.ATS_2015, new DeviceInfo("a", "SE-007 B1").getAtsStandard());
        assertEquals(AtsStandard.ATS_2019, new DeviceInfo("a", "SO-008 B1").getAtsStandard());
        assertEquals(AtsStandard.ATS_2015, new DeviceInfo("a", "SC-004 B1").getAtsStandard());
        DeviceInfo recorder = new DeviceInfo("a", "MC-100 C7");
        assertEquals(DeviceType.CARDIONICA, recorder.getDeviceType());
        assertEquals(AtsStandard.UNKNOWN, recorder.getAtsStandard());
    }

    @Test
    public void anUnknownNameLeavesTheFieldsEmpty() {
        DeviceInfo info = new DeviceInfo("a", "XY-001 1");
        assertEquals(DeviceType.UNKNOWN, info.getDeviceType());
        assertEquals("", info.getProtocol());
        // An unrecognised family still gets ATS 2015 rather than UNKNOWN, while the MC family
        // above gets UNKNOWN.
        assertEquals(AtsStandard.ATS_2015, info.getAtsStandard());
    }

    @Test
    public void explicitValuesWinAndEqualityFollowsTheAddress() {
        DeviceInfo info = new DeviceInfo("a", "Mine", "", "", "SO-004 Z9");
        assertEquals("Mine", info.getName());
        assertEquals("4", info.getProtocol());
        assertEquals("Z9", info.getSerialNumber());
        // Equality follows the address alone: these two objects share only "a".
        assertEquals(info, new DeviceInfo("a", "SM-001 1"));
        assertNotEquals(info, new DeviceInfo("b", "SO-004 Z9"));
    }
}
