/*
 * Decodes packets received from a spirometry and oximetry device, checks their checksums and
 * pushes the decoded values into a Device through its update methods. In every packet byte 1 is
 * the command code, bytes 2 and 3 both equal to 0xFF mark a final packet, byte 4 holds a payload
 * byte count for streamed data, and values are big-endian 16-bit words from byte 5 on. parseData
 * dispatches on the code and returns the matching Code constant, or null when the checksum fails
 * or the code has no constant. Devices that report isCardionica are handed to CardionicaParser
 * instead, through a lazily created parser held in a static field. The remaining static helpers
 * build and read the codProt2 feature word and turn quality bit words into user-facing
 * QualityMessage values.
 */
package com.zalsaren.spirobanksmartsdk;

import android.annotation.SuppressLint;

import com.zalsaren.BitUtility;
import com.zalsaren.HexUtility;

/**
 * Parser based on received codes
 */
public class Parser {
    /**
     * Maneuver codes
     */
    enum Code {
        /**
         * Each constant carries the raw code byte that parseData compares against byte 1 of a
         * packet; bytes above 0x7F are cast, so they are stored as negative values.
         */
        FVC((byte) 0x09),
        PEF_FEV1((byte) 0x0B),
        TEST_FVC_PLUS((byte) 0x18),
        RESULT_FVC_OR_PEFFEV1((byte) 0xD1),
        RESULT_PEF_FEV1((byte) 0xD2),

        RESTART((byte) 0x1C),
        ESC((byte) 0x1B),
        TEST_STARTED((byte) 0x05),
        TEST_OXY((byte) 0x6D),
        OXY_CURVA((byte) 0x6E),
        TEST_FLOW_TIME((byte) 0x0C),

        INFO_FVC_LAST_RT_1_PLUS((byte) 0xD0),
        TEST_RESULTS_VC((byte) 0xE1),

        FVC_LAST_RT_2_P1((byte) 0x31),
        FVC_LAST_RT_2_P2((byte) 0x32),
        FVC_LAST_RT_2_P3((byte) 0x33),
        FVC_LAST_RT_2_P4((byte) 0x34),
        FVC_LAST_RT_2_P5((byte) 0x35),

        SPIRO_LAST_RT_VT((byte) 0xD3),


        ACK((byte) 0x06),
        NAK((byte) 0x15),

        ON_BLE((byte) 0xB6),

        PLATEAU((byte) 0x19),

        TEST_VC((byte) 0x02),
        PV((byte) 0x03),

        TEST_ECG((byte) 0x6F),

        /**
         * The COD_ fields used here are compile-time constants of the outer class, so the enum can
         * refer to them even though they are declared further down.
         */
        SEND_LAST_TEST_RAW(COD_SEND_LAST_TEST_RAW),
        SEND_LAST_TEST(COD_SEND_LAST_TEST),
        SEND_LAST_RESULT(COD_SEND_LAST_RESULT),
        SEND_N_RESULT(COD_SEND_N_RESULT),
        SEND_ALL_RESULT(COD_SEND_ALL_RESULT),
        SEND_N_TEST(COD_SEND_N_TEST),
        SEND_NT_TEST(COD_SEND_NT_TEST),
        RECUPERA_RAW(COD_RECUPERA_RAW),
        RECUPERA_ARC(COD_RECUPERA_ARC),
        FET_15(COD_FET_15),

        CURVE_10MS_VT(COD_CURVE_10MS_VT),
        CURVE_10MS_FT(COD_CURVE_10MS_FT),
        CURVE_10MS_VT_WITH_INSP(COD_CURVE_10MS_VT_WITH_INSP),
        CURVE_10MS_FT_WITH_INSP(COD_CURVE_10MS_FT_WITH_INSP);

        /**
         * Signed byte value of the code, matched against packet byte 1 by fromValue.
         */
        byte value;

        Code(byte value) {
            this.value = value;
        }

        /**
         * @param value
         * @return a parser code, or null if the value is unknown
         */
        static Code fromValue(int value) {
            // Linear search over all constants; the byte argument arrives sign-extended, so for
            // example packet byte 0xD1 becomes -47 and still equals the stored (byte) 0xD1.
            for (Code cod : Code.values()) {
                if (cod.value == value)
                    return cod;
            }

            // Reached for codes with no constant, which parseData passes on to its caller.
            return null;
        }
    }

    /**
     * @param data
     * @return current device status
     */
    public static DeviceStatus parseDeviceStatus(Device mirDevice, byte[] data) {

        // Cardionica devices use their own status layout, so none of the bit reading below applies
        // to them.
        if (mirDevice.isCardionica()) {
            return CardionicaParser.parseDeviceStatus(data);
        }

        DeviceStatus deviceStatus = new DeviceStatus();
        // Bit 6 of byte 1 flags the last command as valid and bit 7 flags the device as ready; for
        // example byte 1 = 0xC0 sets both to true and 0x40 sets only the first. Data must hold at
        // least two bytes.
        deviceStatus.isLastCommandValid = (data[1] & (1 << 6)) != 0;
        deviceStatus.isDeviceReady = (data[1] & (1 << 7)) != 0;
        // Keeps the two raw status bytes so callers can inspect bits that are not decoded here.
        deviceStatus.statusBuffer = new byte[]{data[0], data[1]};
        return deviceStatus;
    }

    /**
     * @param mirDevice
     * @param data
     * @return the parser code for the specified data
     */
    public static Code parseData(Device mirDevice, byte[] data) {

        if (mirDevice.isCardionica()) {
            // The Cardionica parser is created on first use and then shared by all later calls,
            // whichever Device is passed, until initEcg replaces it.
            if (mCardionicaParser == null)
                initEcg(mirDevice);// Not initialized yet
            return mCardionicaParser.parseData(mirDevice, data);
        }

        // Check checksum
        if (isChecksumValid(data) == false) {
            // A packet whose checksum fails is logged and dropped without touching the device, and
            // the caller receives null.
            String dataHex = HexUtility.bytesToHex(data);
            Logger.logParserError("Checksum error in " + dataHex);
            return null;
        }

        // Every case below reads fixed offsets from the packet, so each packet must be long enough
        // for the offsets of its code.
        switch (data[1])    // cod_num
        {
            case COD_ON_BLE: {
                Logger.logParser("Received COD_ON_BLE");

                // Big-endian unsigned word from bytes 7 and 8, for example 0x00 and 0x03 give 3;
                // this is the feature word later read by isFeatureEnabledFromCodProt2.
                int codProt2 = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
                Logger.logParser("codProt2: " + codProt2);
                mirDevice.codProt2 = codProt2;

                // Bytes 9 to 12 are copied as they are onto the device.
                mirDevice.matrix = new byte[]{data[9], data[10], data[11], data[12]};
                break;
            }

            case COD_FVC_LAST_RT_2_P1: {
                Logger.logParser("Received COD_FVC_LAST_RT_2_P1");

                // The six result packets 0x31 to 0x36 each carry up to six unsigned 16-bit values
                // at bytes 5 to 16, for example bytes 0x01 and 0x2C give 300, which are passed as
                // they stand to the matching setResultsFvc_ method.
                int fvc = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
                int fev1 = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
                int pef = ((data[9] & 0xFF) * 256) + ((data[10] & 0xFF));
                int fef75 = ((data[11] & 0xFF) * 256) + ((data[12] & 0xFF));
                int fef2575 = ((data[13] & 0xFF) * 256) + ((data[14] & 0xFF));
                int fet = ((data[15] & 0xFF) * 256) + ((data[16] & 0xFF));

                mirDevice.setResultsFvc_31(fvc, fev1, pef, fef75, fef2575, fet);
                break;
            }
            case COD_FVC_LAST_RT_2_P2: {
                Logger.logParser("Received COD_FVC_LAST_RT_2_P2");

                int fev1perc = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
                int fev6 = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
                int fev6perc = ((data[9] & 0xFF) * 256) + ((data[10] & 0xFF));
                int fev6_fvc = ((data[11] & 0xFF) * 256) + ((data[12] & 0xFF));
                int fef25 = ((data[13] & 0xFF) * 256) + ((data[14] & 0xFF));
                int fef50 = ((data[15] & 0xFF) * 256) + ((data[16] & 0xFF));

                mirDevice.setResultsFvc_32(fev1perc, fev6, fev6perc, fev6_fvc, fef25, fef50);
                break;
            }
            case COD_FVC_LAST_RT_2_P3: {
                Logger.logParser("Received COD_FVC_LAST_RT_2_P3");

                int vext = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
                int fivc = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
                int fiv1 = ((data[9] & 0xFF) * 256) + ((data[10] & 0xFF));
                int fiv1perc = ((data[11] & 0xFF) * 256) + ((data[12] & 0xFF));
                int pif = ((data[13] & 0xFF) * 256) + ((data[14] & 0xFF));
                int fev3 = ((data[15] & 0xFF) * 256) + ((data[16] & 0xFF));

                mirDevice.setResultsFvc_33(vext, fivc, fiv1, fiv1perc, pif, fev3);

                break;
            }
            case COD_FVC_LAST_RT_2_P4: {
                Logger.logParser("Received COD_FVC_LAST_RT_2_P4");

                int fev3perc = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
                int timeToPef = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
                int fev05 = ((data[9] & 0xFF) * 256) + ((data[10] & 0xFF));
                int fev05perc = ((data[11] & 0xFF) * 256) + ((data[12] & 0xFF));
                int fev075 = ((data[13] & 0xFF) * 256) + ((data[14] & 0xFF));
                int fev075perc = ((data[15] & 0xFF) * 256) + ((data[16] & 0xFF));

                mirDevice.setResultsFvc_34(fev3perc, timeToPef, fev05, fev05perc, fev075, fev075perc);

                break;
            }
            case COD_FVC_LAST_RT_2_P5: {
                Logger.logParser("Received COD_FVC_LAST_RT_2_P5");

                int fev2 = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
                int fev2perc = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
                int fef7585 = ((data[9] & 0xFF) * 256) + ((data[10] & 0xFF));
                int fif25 = ((data[11] & 0xFF) * 256) + ((data[12] & 0xFF));
                int fif50 = ((data[13] & 0xFF) * 256) + ((data[14] & 0xFF));
                int fif75 = ((data[15] & 0xFF) * 256) + ((data[16] & 0xFF));

                mirDevice.setResultsFvc_35(fev2, fev2perc, fef7585, fif25, fif50, fif75);

                break;
            }
            // The sixth result packet carries only one value, in bytes 5 and 6.
            case COD_FVC_LAST_RT_2_P6: {
                Logger.logParser("Received COD_FVC_LAST_RT_2_P6");

                int hesitationTime = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
                mirDevice.setResultsFvc_36(hesitationTime);
                break;
            }
            case COD_INFO_FVC_LAST_RT_1_PLUS: {
                Logger.logParser("Received COD_INFO_FVC_LAST_RT_1_PLUS");

                // flTest is decoded but not forwarded; the other five values go to
                // setResultsFvc_D0 in the order shown.
                int temp = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
                int stepVol = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
                int ampliFlow = ((data[9] & 0xFF) * 256) + ((data[10] & 0xFF));
                int flTest = ((data[11] & 0xFF) * 256) + ((data[12] & 0xFF));
                int quality = ((data[13] & 0xFF) * 256) + ((data[14] & 0xFF));
                int curveStartPoint = ((data[15] & 0xFF) * 256) + ((data[16] & 0xFF));

                mirDevice.setResultsFvc_D0(temp, stepVol, ampliFlow, quality, curveStartPoint);
                break;
            }
            case COD_TEST_RESULTS_VC: {
                Logger.logParser("Received COD_TEST_RESULTS_VC");

                // Five unsigned words from bytes 5 to 14 are forwarded unchanged to
                // vcResultsUpdated.
                int evc_cL = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
                int ivc_cL = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
                int ic_cL = ((data[9] & 0xFF) * 256) + ((data[10] & 0xFF));
                int setOrSit_ms = ((data[11] & 0xFF) * 256) + ((data[12] & 0xFF));
                int qualityCode = ((data[13] & 0xFF) * 256) + ((data[14] & 0xFF));

                mirDevice.vcResultsUpdated(evc_cL, ivc_cL, ic_cL, setOrSit_ms, qualityCode);
                break;
            }
            case COD_TEST_VC: {
                Logger.logParser("Received COD_TEST_VC");

                // Byte 4 counts payload bytes, so the array holds half that many volumes; an odd
                // count drops its last byte.
                int bytesCount = (data[4] & 0xFF);
                int[] volumes = new int[bytesCount / 2];

                // for i = 0 to numBytes step 2:
                for (int i = 5, k = 0; i < 5 + bytesCount && i + 1 < data.length && k < volumes.length; i += 2, k++) {
                    // The loop stops at the byte count, at the end of the packet or when the array
                    // is full, whichever comes first; slots not reached stay 0.
                    int volume = ((data[i] & 0xFF) * 256) + ((data[i + 1] & 0xFF));
                    Logger.logParser("VC: volume in cL = " + volume);

                    //handle pos and neg signed
                    if (volume >= 32768)
                        volume = volume - 65536;

                    // Subtract the 5000 offset
                    volume = volume - 5000;
                    // Raw words are read as signed 16-bit and then shifted by 5000; for example
                    // raw 5100 stores 100, and raw 0xFF00 becomes -256 and then -5256.
                    volumes[k] = volume;
                }

                mirDevice.vcVolumesUpdated(volumes);
                break;
            }
            case COD_PV: {
                Logger.logParser("Received COD_PV");

                // This packet carries no payload that is read; its arrival alone is reported to
                // the device.
                mirDevice.vcVentilatoryProfilePerformed();
                break;
            }
            case COD_RESULT_FVC_OR_PEFFEV1: {
                Logger.logParser("Received COD_RESULT_FVC_OR_PEFFEV1");

                // If device is on protocol 4 or 6 or 8 or 10 then this data is for a PEF FEV1 maneuver
                if (isSmartOneFromProtocol4(mirDevice)) {
                    Logger.logParser("Parsed into pefFev1 (protocol 4 or 6)");

                    parsePefFev1(mirDevice, data);
                } else {
                    // The same code means different things by protocol: on protocols 4, 6, 8 and
                    // 10 it is a PEF/FEV1 result, otherwise an FVC result split into a first
                    // packet and a final packet marked by 0xFF in bytes 2 and 3.
                    boolean isLastPacket = (data[2] == COD_READY) & (data[3] == COD_READY);
                    if (isLastPacket) {
                        Logger.logParser("Parsed into FVC last packet");

                        parseFvcLastPacket(mirDevice, data);
                    } else {
                        Logger.logParser("Parsed into FVC first packet");

                        parseFvcFirstPacket(mirDevice, data);
                    }
                }
                break;
            }
            case COD_RESULT_PEF_FEV1: {
                Logger.logParser("Received COD_RESULT_PEF_FEV1");

                parsePefFev1(mirDevice, data);

                break;
            }
            case COD_SPIRO_LAST_RT_VT: {
                Logger.logParser("Received COD_SPIRO_LAST_RT_VT");

                // Each pair of payload bytes is an unsigned volume point appended to the device's
                // FVC curve.
                int bytesNumber = (data[4] & 0xFF);

                // for i = 0 to numBytes step 2:
                for (int i = 5; i < 5 + bytesNumber && i + 1 < data.length; i += 2) {
                    int volume = ((data[i] & 0xFF) * 256) + ((data[i + 1] & 0xFF));

                    mirDevice.setResultsFvc_VtPoint(volume);
                }

                // if isLastPacketOfCurve:
                boolean isLastPacketOfCurve = (data[2] == COD_READY) & (data[3] == COD_READY);
                // The curve is only handed on once the final packet arrives, so the earlier
                // packets just accumulate points.
                if (isLastPacketOfCurve) {
                    mirDevice.sendResultsFvc();

                    // Returns early after sending results; the value is the same one the common
                    // return at the end would give.
                    return Parser.Code.fromValue(data[1]);
                }

                break;
            }

            case COD_CURVE_10MS_VT: {

                Logger.logParser("Received COD_CURVE_10MS_VT");

                // Unsigned volume points for the high-resolution curve; this case has no
                // final-packet check, and the flow packets below are the ones that mark the curve
                // as complete.
                int pointsNumVol = (data[4] & 0xFF);

                // for i = 0 to numBytes step 2:
                for (int i = 5; i < 5 + pointsNumVol && i + 1 < data.length; i += 2) {
                    int volume = ((data[i] & 0xFF) * 256) + ((data[i + 1] & 0xFF));

                    mirDevice.setResultsHr_VtPoint(volume);
                }

                break;
            }

            case COD_CURVE_10MS_FT: {
                Logger.logParser("Received COD_CURVE_10MS_FT");

                int pointsNumFlow = (data[4] & 0xFF);

                // for i = 0 to numBytes step 2:
                for (int i = 5; i < 5 + pointsNumFlow && i + 1 < data.length; i += 2) {
                    int flow = ((data[i] & 0xFF) * 256) + ((data[i + 1] & 0xFF));

                    mirDevice.setResultsHr_FtPoint(flow);
                }

                // A final flow packet, with 0xFF in bytes 2 and 3, tells the device the
                // high-resolution curve is complete.
                boolean isLastPacketOfCurve = (data[2] == COD_READY) & (data[3] == COD_READY);
                if (isLastPacketOfCurve) {
                    mirDevice.setHighResolutionFvcPlusCurvePointsUpdated();
                }

                break;
            }

            case COD_CURVE_10MS_VT_WITH_INSP: {

                Logger.logParser("Received COD_CURVE_10MS_VT_WITH_INSP");

                int pointsNumVolWithInsp = (data[4] & 0xFF);

                // for i = 0 to numBytes step 2:
                for (int i = 5; i < 5 + pointsNumVolWithInsp && i + 1 < data.length; i += 2) {
                    // Unlike the volume packets without inspiration, these points can be negative,
                    // so words of 32768 or more are read as signed: 0xFFFF becomes -1.
                    int volume = ((data[i] & 0xFF) * 256) + ((data[i + 1] & 0xFF));
                    //handle pos and neg signed
                    if (volume >= 32768) {
                        volume = volume - 65536;
                    }
                    mirDevice.setResultsHr_VtPoint(volume);
                }

                break;
            }

            case COD_CURVE_10MS_FT_WITH_INSP: {
                Logger.logParser("Received COD_CURVE_10MS_FT_WITH_INSP");

                int pointsNumFlowWithInsp = (data[4] & 0xFF);

                // for i = 0 to numBytes step 2:
                for (int i = 5; i < 5 + pointsNumFlowWithInsp && i + 1 < data.length; i += 2) {
                    // Flow points here are signed as well, for example 0x8000 becomes -32768.
                    int flow = ((data[i] & 0xFF) * 256) + ((data[i + 1] & 0xFF));
                    //handle pos and neg signed
                    if (flow >= 32768) {
                        flow = flow - 65536;
                    }
                    mirDevice.setResultsHr_FtPoint(flow);
                }

                boolean isLastPacketOfCurve = (data[2] == COD_READY) & (data[3] == COD_READY);
                if (isLastPacketOfCurve) {
                    mirDevice.setHighResolutionFvcPlusCurvePointsUpdated();
                }

                break;
            }

            // Reset
            case COD_ESC: {
                Logger.logParser("Received COD_ESC");

                // An escape code is reported to the device as a stopped test, the same call a stop
                // marker in a flow packet makes.
                mirDevice.testStopped();
                break;
            }

            case COD_ACK: {
                Logger.logParser("Received COD_ACK");

                // ACK and NAK only set this flag on the device; the two cases leave everything
                // else untouched.
                mirDevice.receivedAck = true;
                break;
            }
            case COD_NAK: {
                Logger.logParser("Received COD_NAK");

                mirDevice.receivedAck = false;
                break;
            }

            case COD_PLATEAU: {
                Logger.logParser("Received COD_PLATEAU");

                // Both plateau and the expiratory-time code end forced expiration, but with
                // different indicator values.
                mirDevice.sendEndOfForcedExpirationIndicator(Device.EndOfForcedExpirationIndicator.PLATEAU_REACHED);
                break;
            }

            case COD_FET_15: {
                Logger.logParser("Received COD_FET15");

                mirDevice.sendEndOfForcedExpirationIndicator(Device.EndOfForcedExpirationIndicator.EXPIRATORY_TIME_REACHED);
                break;
            }

            case COD_RESTART: {
                Logger.logParser("Received COD_RESTART");

                // A restart code is passed on as testRestarted, separately from the stopped-test
                // path.
                mirDevice.testRestarted();
                break;
            }

            case COD_TEST_FVC_PLUS:
            case COD_FVC:
            case COD_PEF_FEV1: {
                // A flow packet with 0xFF in bytes 2 and 3 is a stop marker rather than data, so
                // no flow points are read from it.
                boolean isTestStopped = (data[2] == COD_READY) & (data[3] == COD_READY);
                if (isTestStopped) {
                    Logger.logParser("Received test stopped");

                    mirDevice.testStopped();
                    return Parser.Code.fromValue(data[1]);
                }

                // Byte 4 counts payload bytes; each pair is a signed flow word, so 0xFFF6 becomes
                // -10.
                int numBytes = (data[4] & 0xFF);

                Logger.logParser("Received flow");

                // for i = 0 to numBytes step 2:
                for (int i = 5; i < 5 + numBytes && i + 1 < data.length; i += 2) {
                    int flow = ((data[i] & 0xFF) * 256) + ((data[i + 1] & 0xFF));

                    if (flow >= 32768)
                        flow = flow - 65536;

                    // The FVC Plus code sends its flow to a separate device callback; FVC and
                    // PEF/FEV1 share flowUpdated.
                    if (data[1] == Parser.Code.TEST_FVC_PLUS.value) {
                        mirDevice.flowFvcPlusUpdated(flow);
                    } else {
                        mirDevice.flowUpdated(flow);
                    }
                }
                break;
            }

            case COD_TEST_FLOW_TIME: {
                Logger.logParser("Received COD_TEST_FLOW_TIME");

                // At most six signed flows are taken from one packet; if the packet holds fewer,
                // the rest of the array stays 0 and is still sent.
                int[] flows = new int[6];
                int currFlow = 0;
                int numBytes = (data[4] & 0xFF);

                // for i = 0 to numBytes step 2:
                for (int i = 5; i < 5 + numBytes && i + 1 < data.length && currFlow < flows.length; i += 2) {
                    int flow = ((data[i] & 0xFF) * 256) + ((data[i + 1] & 0xFF));

                    if (flow >= 32768)
                        flow = flow - 65536;

                    flows[currFlow] = flow;
                    currFlow++;
                }

                mirDevice.flowFT_MonitorUpdated(flows);
                break;
            }

            case COD_TEST_STARTED: {
                Logger.logParser("Received COD_TEST_STARTED");

                mirDevice.testStarted();
                break;
            }

            case COD_TEST_OXY: {
                Logger.logParser("Received COD_TEST_OXY");

                int spO2 = data[5] & 0xFF;
                // SpO2 is the single byte 5, while heart rate is a big-endian word in bytes 6 and
                // 7, for example 0x00 and 0x48 give 72.
                int heartRate = (data[7] & 0xFF) + ((data[6] & 0xFF) * 256);
                int signal = (data[14] & 0xFF);

                // Pick the first warning flag that is set
                Device.OximetryWarnings warning = Device.OximetryWarnings.NoWarning;
                // The first matching bit in this chain sets the warning, so for example byte 8 =
                // 0x42 has bits 6 and 1 set and reports DefectiveSensor rather than NoFinger.
                if ((data[8] & (1 << 6)) == (1 << 6)) {
                    warning = Device.OximetryWarnings.DefectiveSensor;
                } else if ((data[8] & (1 << 5)) == (1 << 5)) {
                    warning = Device.OximetryWarnings.BatteryLow;
                } else if ((data[8] & (1 << 1)) == (1 << 1)) {
                    warning = Device.OximetryWarnings.NoFinger;
                } else if ((data[8] & (1 << 2)) == (1 << 2)) {
                    warning = Device.OximetryWarnings.PulseSearching;
                } else if ((data[8] & (1)) == 1) {
                    warning = Device.OximetryWarnings.PulseSearchingTooLong;
                } else if ((data[8] & (1 << 7)) == (1 << 7)) {
                    warning = Device.OximetryWarnings.LossOfPulse;
                } else if ((data[8] & (1 << 4)) == (1 << 4)) {
                    warning = Device.OximetryWarnings.LowSignalQuality;
                } else if ((data[9] & (1 << 1)) == (1 << 1)) {
                    warning = Device.OximetryWarnings.LowPerfusion;
                } else if ((data[9] & (1)) == 1) {
                    warning = Device.OximetryWarnings.ArtifactDetected;
                }

                // Validity comes from bit 3 of byte 8 independently of the warning chain; byte 8 =
                // 0x48 gives DefectiveSensor with validData true.
                boolean validData = (data[8] & (1 << 3)) == (1 << 3); // bit number 3
                mirDevice.oximetryValuesUpdated(signal, spO2, heartRate, warning, validData);
                break;
            }

            case COD_OXY_CURVA: {
                Logger.logParser("Received COD_OXY_CURVA");

                int[] ppmSignal = new int[5];
                // Five unsigned samples of the pulse curve, bytes 5 to 14, followed by an unsigned
                // timestamp word.
                ppmSignal[0] = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
                ppmSignal[1] = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
                ppmSignal[2] = ((data[9] & 0xFF) * 256) + ((data[10] & 0xFF));
                ppmSignal[3] = ((data[11] & 0xFF) * 256) + ((data[12] & 0xFF));
                ppmSignal[4] = ((data[13] & 0xFF) * 256) + ((data[14] & 0xFF));

                int timeStamp = ((data[15] & 0xFF) * 256) + ((data[16] & 0xFF));

                mirDevice.oximetryCurveUpdated(ppmSignal, timeStamp);
                break;
            }

            // Codes without a case are not decoded, but parseData still returns their Code
            // constant, or null if none exists.
            default:
                break; /* optional */
        }

        // The return value lets callers react to the packet type after the device has already been
        // updated.
        return Parser.Code.fromValue(data[1]);
    }

    // Private maneuver codes
    final static byte COD_FVC = 9;
    /**
     * Raw command codes matched against packet byte 1; the enum above reuses most of them.
     */
    final static byte COD_PEF_FEV1 = 11;
    final static byte COD_TEST_FVC_PLUS = 24;
    final static byte COD_RESULT_FVC_OR_PEFFEV1 = (byte) 0xD1;
    final static byte COD_RESULT_PEF_FEV1 = (byte) 0xD2;

    /**
     * These codes appear only in the enum; no parseData case handles them.
     */
    final static byte COD_SEND_LAST_TEST_RAW = (byte) 0xA1;
    final static byte COD_SEND_LAST_TEST = (byte) 0xA2;
    final static byte COD_SEND_LAST_RESULT = (byte) 0xA3;
    final static byte COD_SEND_N_RESULT = (byte) 0xA4;
    final static byte COD_SEND_ALL_RESULT = (byte) 0xA5;
    final static byte COD_SEND_N_TEST = (byte) 0xC1;
    final static byte COD_SEND_NT_TEST = (byte) 0xC2;
    final static byte COD_RECUPERA_RAW = (byte) 0xC7;
    final static byte COD_RECUPERA_ARC = (byte) 0xC8;

    final static byte COD_INFO_FVC_LAST_RT_1_PLUS = (byte) 0xD0;
    final static byte COD_TEST_RESULTS_VC = (byte) 0xE1;

    final static byte COD_FVC_LAST_RT_2_P1 = 0x31;
    final static byte COD_FVC_LAST_RT_2_P2 = 0x32;
    final static byte COD_FVC_LAST_RT_2_P3 = 0x33;
    final static byte COD_FVC_LAST_RT_2_P4 = 0x34;
    final static byte COD_FVC_LAST_RT_2_P5 = 0x35;
    /**
     * Only this code among the six result packets has no enum constant, so its packet is decoded
     * but fromValue returns null for it.
     */
    final static byte COD_FVC_LAST_RT_2_P6 = 0x36;

    final static byte COD_SPIRO_LAST_RT_VT = (byte) 0xD3;

    final static byte COD_ACK = 0x06;
    final static byte COD_NAK = 0x15;

    final static byte COD_ON_BLE = (byte) 0xB6;

    final static byte COD_PLATEAU = 25;
    final static byte COD_FET_15 = 26;

    final static byte COD_CURVE_10MS_VT = (byte) 0xD8;
    final static byte COD_CURVE_10MS_FT = (byte) 0xD9;
    final static byte COD_CURVE_10MS_VT_WITH_INSP = (byte) 0xDA;
    final static byte COD_CURVE_10MS_FT_WITH_INSP = (byte) 0xDB;

    // RESET Codes
    final static byte COD_RESTART = 28;
    final static byte COD_ESC = 27;

    // Codes
    final static byte COD_TEST_STARTED = 5;

    // Oximetry
    final static byte COD_TEST_OXY = 0x6D;
    final static byte COD_OXY_CURVA = 0x6E;

    final static byte COD_TEST_FLOW_TIME = 0x0C;

    // ADVANCED TEST INFO
    // Vital Capacity (VC) test
    final static byte COD_TEST_VC = 0x02;
    final static byte COD_PV = 3;

    // Electrocardiogram
    final static byte COD_TEST_ECG = 0x6F;

    /**
     * Both status bytes 2 and 3 equal to this value mark a final packet or a stopped test.
     */
    final static byte COD_READY = (byte) 0xFF;

    // Quality bit masks
    private final static int mm_PEFrip = 1;
    /**
     * Bit masks over the 16-bit quality word; the ATS 2015 parsers treat a set bit as a passed
     * check and a clear bit as a reason to return a message.
     */
    private final static int mm_FVCrip = 2;
    private final static int mm_FEV1rip = 4;
    private final static int mm_FLOW = 8;
    private final static int mm_FET6 = 16;
    private final static int mm_DROP50 = 32;
    private final static int mm_PEFT = 64;
    private final static int mm_VEXT = 128;
    private final static int mm_PEFT_EARLY = 256;
    private final static int mm_VEXT_BABY = 512;
    private final static int mm_PLATEAU40 = 1024;
    private final static int mm_PLATEAU100 = 2048;
    private final static int mm_FET1 = 8192;
    private final static int mm_FET2 = 16384;
    private final static int mm_FET3 = 32768;

    //ECG
    private static CardionicaParser mCardionicaParser;

    /**
     * The first FVC result packet carries only the extrapolated volume, in bytes 5 and 6.
     */
    private static void parseFvcFirstPacket(Device mirDevice, byte[] data) {
        int vext_cL = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
        mirDevice.onFvcResultsFirstPacketReceived(vext_cL);
    }

    /**
     * The final FVC packet holds six unsigned words in this order: quality, PEF, FEV1, FVC, FEV6
     * and FEF25-75, combined with the device info into one ResultsFvc.
     */
    private static void parseFvcLastPacket(Device mirDevice, byte[] data) {
        int quality = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
        int pef = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
        int fev1 = ((data[9] & 0xFF) * 256) + ((data[10] & 0xFF));
        int fvc = ((data[11] & 0xFF) * 256) + ((data[12] & 0xFF));
        int fev6 = ((data[13] & 0xFF) * 256) + ((data[14] & 0xFF));
        int fef2575 = ((data[15] & 0xFF) * 256) + ((data[16] & 0xFF));

        mirDevice.onFvcResultsFinalPacketReceived(new ResultsFvc(pef, fev1, fvc, quality, fev6, fef2575, mirDevice.getDeviceInfo()));
    }

    /**
     * Bytes 5 to 14 hold quality, PEF, FEV1, extrapolated volume and PEF time in that order; the
     * reads are listed out of order but the offsets match that layout.
     */
    private static void parsePefFev1(Device mirDevice, byte[] data) {
        int fev1 = ((data[9] & 0xFF) * 256) + ((data[10] & 0xFF));
        int pef = ((data[7] & 0xFF) * 256) + ((data[8] & 0xFF));
        int quality = ((data[5] & 0xFF) * 256) + ((data[6] & 0xFF));
        int eVol = ((data[11] & 0xFF) * 256) + ((data[12] & 0xFF));
        int pefTime = ((data[13] & 0xFF) * 256) + ((data[14] & 0xFF));

        mirDevice.resultsUpdated(new ResultsPefFev1(pef, fev1, quality, eVol, pefTime, mirDevice.getDeviceInfo()));
    }

    /**
     * Replaces any existing ECG parser, so state held by the previous one is dropped.
     */
    public static void initEcg(Device mirDevice) {
        mCardionicaParser = new CardionicaParser(mirDevice);
    }

    /**
     * @param data
     * @return true if checksum is valid
     */
    static boolean isChecksumValid(byte[] data) {
        // The last byte is the checksum, so the data must hold at least one byte.
        int checksumIndex = data.length - 1;

        // Compute checksum
        int checksum = 0;
        for (int i = 0; i < checksumIndex; i++) {
            checksum += data[i] & 0xFF;
        }

        // The sum of all other bytes, taken as unsigned, modulo 256; for example payload 0x64 and
        // 0x64 sum to 200, which casts to byte -56 and matches a checksum byte 0xC8.
        byte byteChecksum = (byte) (checksum % 256);

        return byteChecksum == data[checksumIndex];
    }

    /**
     * @param codProt2
     * @param feature
     * @return true if feature is enabled in the provided codProt2
     */
    static boolean isFeatureEnabledFromCodProt2(int codProt2, Device.Feature feature) {
        // Check if we can read this bit
        final int CODPROT2_CONTROL_BIT_POSITION = 15;
        // Bit 15 set marks a word whose feature bits cannot be read this way, so every feature is
        // then reported as disabled.
        boolean isCompatible = !BitUtility.isBitSet(codProt2, CODPROT2_CONTROL_BIT_POSITION);

        // Bit 0 marks FVC Plus and bit 1 marks VC; for example 0x0003 enables both, while 0x8003
        // enables neither because of bit 15.
        if (isCompatible) {
            switch (feature) {
                case FVC_PLUS: {
                    final int CODPROT2_FVC_PLUS_BIT_POSITION = 0;
                    return BitUtility.isBitSet(codProt2, CODPROT2_FVC_PLUS_BIT_POSITION);
                }

                case VC: {
                    final int CODPROT2_VC_BIT_POSITION = 1;
                    return BitUtility.isBitSet(codProt2, CODPROT2_VC_BIT_POSITION);
                }
            }
        }

        // Reached for an incompatible word or for any feature without a case above.
        return false;
    }

    // region codProt2 creation
    static int createCodProt2FromNewFeatures(boolean hasFvcPlus, boolean hasVcFeature, int currentCodProt2) {
        // Override any previous protocol feature by cleaning it
        final int CODPROT2_CONTROL_BIT_POSITION = 15;
        // When bit 15 is set, the word restarts from 0, so no earlier bit survives into the
        // result.
        if (BitUtility.isBitSet(currentCodProt2, CODPROT2_CONTROL_BIT_POSITION)) {
            currentCodProt2 = 0;
        }

        // Add fvc plus protocol feature
        final int CODPROT2_FVC_PLUS_BIT_POSITION = 0;
        // Bits 0 and 1 are then written from the two flags in that order; other bits of a
        // compatible current word are passed through setBit unchanged.
        currentCodProt2 = BitUtility.setBit(currentCodProt2, CODPROT2_FVC_PLUS_BIT_POSITION, hasFvcPlus);

        // Add vc protocol feature
        final int CODPROT2_VC_BIT_POSITION = 1;
        currentCodProt2 = BitUtility.setBit(currentCodProt2, CODPROT2_VC_BIT_POSITION, hasVcFeature);

        return currentCodProt2;
    }

    /**
     * Widths above four digits are not truncated, and a negative value prints its 32-bit two's
     * complement form, for example -1 gives FFFFFFFF.
     */
    @SuppressLint("DefaultLocale")
    static String convertCodProt2ToString(int codProt2) {
        // Four-digit uppercase hex, e.g. 76 gives 004C
        return String.format("%1$04X", codProt2);
    }
    // endregion

    static boolean isSmartOneFromProtocol4(Device mirDevice) {
        // The protocol string must be non-null, since equals is called on it directly.
        String protocol = mirDevice.getDeviceInfo().getProtocol();

        // Exact string match only, so for example "04" or "4.0" are not treated as one of these
        // protocols.
        return protocol.equals("4") || protocol.equals("6") || protocol.equals("8") || protocol.equals("10");
    }

    /**
     * Checks the FVC quality word in a fixed order and returns the message for the first failed
     * check, or GOOD_BLOW when all pass; quality 0 therefore always gives DONT_HESITATE.
     */
    static QualityMessage parseAts2015FvcQualityMessage(int quality, double age) {
        // Hesitation check: extrapolated volume flag depends on age group
        final boolean skipJustHesitation = age > 6.0 ? ((quality & mm_VEXT) != 0) : ((quality & mm_VEXT_BABY) != 0);
        // The hesitation flag used depends on age: above 6 the VEXT bit, at 6 or below the
        // VEXT_BABY bit.
        if (skipJustHesitation == false) {
            return (QualityMessage.DONT_HESITATE);
        }

        // Peak flow reached fast enough
        final boolean fastEnoughPeak = (quality & mm_PEFT) != 0;
        // A clear PEFT bit asks for a faster blow before any duration check runs.
        if (fastEnoughPeak == false) {
            return (QualityMessage.BLOW_OUT_FASTER);
        }

        // A clear FET2 bit gives BLOW_OUT_LONGER here, so the later check on the same bit cannot
        // be what returns ABRUPT_END.
        final boolean endFlowOk = ((quality & mm_FET2) != 0);

        if (endFlowOk == false) {
            return (QualityMessage.BLOW_OUT_LONGER);
        }

        // Expiration long enough for the age group, or plateau reached
        final boolean goodCurveOk = age < 10.0 ? (((quality & mm_FET3) != 0) || ((quality & mm_PLATEAU100) != 0)) : (((quality & mm_FET6) != 0) || ((quality & mm_PLATEAU100) != 0));

        // Under age 10 the FET3 bit or PLATEAU100 passes, from 10 up the FET6 bit or PLATEAU100;
        // for example age 8 with only VEXT, PEFT and FET2 set (16576) returns BLOW_OUT_LONGER
        // here.
        if (goodCurveOk == false) {
            return (QualityMessage.BLOW_OUT_LONGER);
        }

        // Avoid aborting expiration too soon
        final boolean brakeOk = (quality & mm_FET2) != 0;

        if (brakeOk == false) {
            return (QualityMessage.ABRUPT_END);
        }

        // The end-of-test check uses the same age split with the looser PLATEAU40 bit in place of
        // PLATEAU100.
        final boolean goodEndOfTestOk = age < 10.0 ? (((quality & mm_FET3) != 0) || ((quality & mm_PLATEAU40) != 0)) : (((quality & mm_FET6) != 0) || ((quality & mm_PLATEAU40) != 0));

        if (goodEndOfTestOk == false) {
            return (QualityMessage.ABRUPT_END);
        }

        // The PEFT_EARLY bit must be set for the start timing to count as accurate.
        final boolean zeroPrecisionOk = ((quality & mm_PEFT_EARLY) != 0);

        if (zeroPrecisionOk == false) {
            return (QualityMessage.DONT_START_TOO_EARLY);
        }

        // A clear DROP50 bit is reported as coughing; this is the last check before GOOD_BLOW.
        final boolean cndOk = (quality & mm_DROP50) != 0;

        if (cndOk == false) {
            return (QualityMessage.AVOID_COUGHING);
        }


        // Reached only when every required bit for the age group is set.
        return (QualityMessage.GOOD_BLOW);
    }

    /**
     * Unlike the FVC check, hesitation and timing here are computed from the measured values, and
     * only FET1 and DROP50 come from the quality word.
     */
    static QualityMessage parseAts2015PefFev1QualityMessage(int quality, int fev1_cL, int eVol_mL, int pefTime_msec, double age) {
        // Hesitation: the extrapolated volume is too large compared to the forced expired volume
        final boolean skipJustStartedBadly;

        // FEV1 arrives in centilitres and is multiplied by 10 to compare in millilitres; age 30
        // with FEV1 300 cL gives 3000 mL, so eVol 200 (at least 150 and 180) counts as hesitation,
        // while eVol 160 does not. Exactly age 6 uses the child rule of more than 80 mL and 15
        // percent.
        if (
                (age > 6.0) && (  // older than 6: at least 150mL and 6% of FEV1
                        (eVol_mL >= 150) &&
                                (eVol_mL >= (fev1_cL * 10) * 0.06)
                )
                        || // up to 6: more than 80mL and 15% of FEV1
                        ((age <= 6.0) && (eVol_mL > 80) && (eVol_mL > (fev1_cL * 10) * 0.15))
                )

        {
            skipJustStartedBadly = false;
        } else {
            skipJustStartedBadly = true;
        }

        // Hesitation is checked first, so a late peak is never reported for a blow that also
        // hesitated.
        if (skipJustStartedBadly == false) {
            return (QualityMessage.DONT_HESITATE);
        }

        // A peak later than 160 ms asks for a faster blow; exactly 160 ms passes.
        if (pefTime_msec > 160) {
            return (QualityMessage.BLOW_OUT_FASTER); // ask again to insist on fast peak flow

        }

        final boolean skipSlowHalfExhalation;
        // A clear FET1 bit means the exhalation ended too soon.
        if ((quality & mm_FET1) == 0) {
            skipSlowHalfExhalation = true;
        } else {
            skipSlowHalfExhalation = false;
        }

        if (skipSlowHalfExhalation) {
            return (QualityMessage.BLOW_OUT_LONGER); // ask again to insist on not ending fast
        }

        // test4computing
        final boolean zeroPrecisionOk;
        // A peak time under 10 ms is taken as a start before zeroing finished; 10 ms passes.
        zeroPrecisionOk = !(pefTime_msec < 10);

        if (zeroPrecisionOk == false) {
            return (QualityMessage.DONT_START_TOO_EARLY); // questionable
        }

        // A clear DROP50 bit is reported as coughing, the last check before GOOD_BLOW.
        final boolean cndOk;
        if ((quality & mm_DROP50) == 0)
            cndOk = false;
        else
            cndOk = true;

        if (cndOk == false) {
            return (QualityMessage.AVOID_COUGHING);
        }

        // Reached only when the hesitation, timing, FET1 and DROP50 checks all pass.
        return (QualityMessage.GOOD_BLOW);
    }
}
