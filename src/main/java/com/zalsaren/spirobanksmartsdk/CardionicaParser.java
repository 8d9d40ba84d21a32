/*
 * Decodes every packet a Cardionica device sends and turns it into Device callbacks. parseData
 * records each packet's hex in the current ResultsEcg and routes resend replies straight to the
 * device. It checks the checksum of all other packets and dispatches on the command code in byte
 * 1. ECG sample packets build points, progress and live values in one shared ResultsEcg, while
 * archive-list packets add records to a list kept across packets. The parser also holds the
 * untransmitted-values mode and the arrival time of the last live packet, so one instance must see
 * a transfer's packets in order.
 */
package com.zalsaren.spirobanksmartsdk;

import com.zalsaren.HexUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Handles the incoming data stream from Cardionica devices.
class CardionicaParser {
    /**
     * Single result shared across all sample packets of a transfer; points, log and packet lists
     * accumulate in it.
     */
    private final ResultsEcg mCurrentResult;
    private final ArrayList<ResultsEcg> mResultsList;
    /**
     * Set once the untransmitted-values marker packet arrives; from then on samples are buffered
     * in mUntrasmittedValues until the final packet, which prepends them to points.
     */
    private boolean mIsSendingUntrasmittedValues = false;
    private final ArrayList<Integer> mUntrasmittedValues;

    CardionicaParser(Device device) {
        mCurrentResult = new ResultsEcg(device.getDeviceInfo());
        mResultsList = new ArrayList<>();
        mUntrasmittedValues = new ArrayList<>();
    }

    /**
     * Reads two status bytes. Byte 1 holds ready, last-command-valid and six error bits; byte 0
     * holds the other eight flags, including the orange LED error. Both raw bytes are also kept in
     * statusBuffer.
     */
    static DeviceStatus parseDeviceStatus(byte[] data) {
        CardionicaDeviceStatus status = new CardionicaDeviceStatus();

        status.isLastCommandValid = (data[1] & 0x40) != 0;
        status.isDeviceReady = (data[1] & 0x80) != 0;
        status.isAppMode = (data[0] & 0x80) != 0;
        status.isTestRunning = (data[0] & 0x04) != 0;
        status.isLisError = (data[1] & 0x01) != 0;
        status.isMemoryError = (data[1] & 0x02) != 0;
        status.isEcgError = (data[1] & 0x04) != 0;
        status.isArchiveError = (data[0] & 0x40) != 0;
        status.isGreenLedError = (data[1] & 0x08) != 0;
        status.isRedLedError = (data[1] & 0x10) != 0;
        status.isYellowLedError = (data[1] & 0x20) != 0;
        status.isOrangeLedError = (data[0] & 0x01) != 0;
        status.isInvalidData = (data[0] & 0x02) != 0;
        status.isBatteryLow = (data[0] & 0x20) != 0;
        status.isBatteryLowForArchive = (data[0] & 0x08) != 0;
        status.isArchiveEmpty = (data[0] & 0x10) != 0;

        status.statusBuffer = new byte[] { data[0], data[1] };

        return status;
    }

    // Handles incoming data packets from the device by parsing the packet header code
    //
    Parser.Code parseData(Device mirDevice, byte[] data) {
        // Every packet, including resend replies and ones with a bad checksum, is appended to
        // allPackets before any decoding.
        String dataHex = HexUtility.bytesToHex(data);
        mCurrentResult.allPackets.add(dataHex);

        switch (data[1]) {
            // Resend replies skip the checksum test here; the device handler receives the raw
            // bytes.
            case Parser.COD_RECUPERA_RAW:
            case Parser.COD_RECUPERA_ARC:
                mirDevice.ecgRecoverPacketReceived(data);
                break;

            default:
                // A bad checksum is logged and listed in corruptedPackets, but the packet is still
                // decoded below.
                if (!Parser.isChecksumValid(data)) {
                    mCurrentResult.corruptedPackets.add(dataHex);
                    Logger.logParserError("Checksum error in " + dataHex);
                }

                switch (data[1]) {
                    case Parser.COD_SEND_LAST_TEST_RAW:
                    case Parser.COD_SEND_LAST_TEST:
                    case Parser.COD_SEND_LAST_RESULT:
                    case Parser.COD_SEND_N_RESULT:
                    case Parser.COD_SEND_N_TEST:
                    case Parser.COD_SEND_NT_TEST:
                    case Parser.COD_TEST_ECG:
                        Logger.logParser("Received ECG packet");
                        parseEcgPacket(mirDevice, data);
                        break;

                    case Parser.COD_SEND_ALL_RESULT:
                        Logger.logParser("Received Cod_SEND_ALL_RESULT");
                        parseEcgResultsPacket(mirDevice, data);
                        break;

                    case Parser.COD_READY:
                        Logger.logParser("Received COD_READY");
                        mirDevice.ecgTestShouldBeStarted();
                        break;

                    case Parser.COD_ON_BLE:
                        Logger.logParser("Received COD_ON_BLE");

                        // The clock takes bytes 21 to 25; a shorter packet carries none.
                        if (data.length > 25) {
                            Locale loc = Locale.getDefault();
                            String day = String.format(loc, "%02d", data[21] & 0xFF);
                            String month = String.format(loc, "%02d", data[22] & 0xFF);
                            String year = String.format(loc, "%02d", data[23] & 0xFF);
                            String hour = String.format(loc, "%02d", data[24] & 0xFF);
                            String minute = String.format(loc, "%02d", data[25] & 0xFF);
                            // Each of the five bytes is formatted as two decimal digits to match
                            // the ddMMyyHHmm pattern; a parse failure is printed and the device
                            // date is not set.
                            String date = day + month + year + hour + minute;

                            try {
                                Date parsedDate = new SimpleDateFormat("ddMMyyHHmm", loc).parse(date);
                                mirDevice.setDeviceDate(parsedDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        break;

                    case Parser.COD_ESC:
                        Logger.logParser("Received COD_ESC");
                        mirDevice.testStopped();
                        break;
                }

                break;
        }

        // The returned code comes from byte 1 for every packet type, including ones no case
        // handles.
        return Parser.Code.fromValue(data[1]);
    }

    /**
     * Fills result fields from a block starting at dataOffset. It holds a big-endian record
     * number, five date and time bytes, and info and result bytes at +10 and +11. Three
     * little-endian 32-bit floats follow at +12, +16 and +20, then three signed position bytes and
     * an unsigned battery byte at +27.
     */
    private static void populateEcgResultInfo(ResultsEcg resultsEcg, byte[] data, int dataOffset) {
        resultsEcg.numberOfRecord = (data[dataOffset] & 0xFF) << 8 | (data[dataOffset + 1] & 0xFF);
        resultsEcg.day = data[dataOffset + 2] & 0xFF;
        resultsEcg.month = data[dataOffset + 3] & 0xFF;
        resultsEcg.year = data[dataOffset + 4] & 0xFF;
        resultsEcg.hour = data[dataOffset + 5] & 0xFF;
        resultsEcg.minute = data[dataOffset + 6] & 0xFF;
        resultsEcg.infoRec = data[dataOffset + 10] & 0xFF;
        resultsEcg.testResult = data[dataOffset + 11] & 0xFF;

        int cvBits = (data[dataOffset + 12] & 0xFF) | ((data[dataOffset + 13] & 0xFF) << 8) |
                ((data[dataOffset + 14] & 0xFF) << 16) | ((data[dataOffset + 15] & 0xFF) << 24);

        resultsEcg.cv = Float.intBitsToFloat(cvBits);

        int ppBits = (data[dataOffset + 16] & 0xFF) | ((data[dataOffset + 17] & 0xFF) << 8) |
                ((data[dataOffset + 18] & 0xFF) << 16) | ((data[dataOffset + 19] & 0xFF) << 24);

        resultsEcg.pp = Float.intBitsToFloat(ppBits);

        int hrBits = (data[dataOffset + 20] & 0XFF) | ((data[dataOffset + 21] & 0xFF) << 8) |
                ((data[dataOffset + 22] & 0xFF) << 16) | ((data[dataOffset + 23] & 0xFF) << 24);

        resultsEcg.hr = Float.intBitsToFloat(hrBits);

        // Position bytes are two's complement, so 0xFE becomes 254 - 256 = -2.
        int x = data[dataOffset + 24] & 0xFF;

        if (x >= 128) {
            x -= 256;
        }

        resultsEcg.xPosition = x;

        int y = data[dataOffset + 25] & 0xFF;

        if (y >= 128) {
            y -= 256;
        }

        resultsEcg.yPosition = y;

        int z = data[dataOffset + 26] & 0xFF;

        if (z >= 128) {
            z -= 256;
        }

        resultsEcg.zPosition = z;
        resultsEcg.batteryLevel = (data[dataOffset + 27] & 0xFF);
    }

    void parseEcgResultsPacket(Device mirDevice, byte[] data) {
        // The list is delivered only when bytes 2 and 3 are both COD_READY; earlier packets just
        // add to mResultsList, which keeps growing across packets.
        boolean hasFinished = data[2] == Parser.COD_READY && data[3] == Parser.COD_READY;
        int dataOffset = 5;
        boolean finish = data[dataOffset] == 0 && data[dataOffset + 1] == 0;

        // Records are 32-byte blocks from byte 5; the loop stops at a block whose first two bytes
        // are zero, or when fewer than 33 bytes remain from the block start.
        while (!finish && dataOffset + 32 < data.length) {
            // 0 00 00 14 04 10 05 08 03 00 00 00 00 00 00 42 65 00 00 A0 40 00 00 68 42 40 00 00 00 39 E5
            // C6 94 68 40 00 00 00 00 00 00 01 00 00 00 01 00 00 00 00 00 00 00 01 00 00 00 00 00 00 01
            // 00 00 00 00 00 00 01 00 00 00 01 00 00 00 01 00 00 00

            ResultsEcg resultsEcg = new ResultsEcg(mirDevice.getDeviceInfo());
            populateEcgResultInfo(resultsEcg, data, dataOffset);

            mResultsList.add(resultsEcg);

            dataOffset += 32;
            finish = data[dataOffset] == 0 && data[dataOffset + 1] == 0;
        }

        if( hasFinished ){
            mirDevice.ecgResultsListUpdated(mResultsList);
        }
    }

    void parseEcgPacket(Device mirDevice, byte[] data) {
        String rawData = HexUtility.bytesToHex(data);

        mCurrentResult.log = mCurrentResult.log + rawData + "\n\n";

        // SEND_N_RESULT and SEND_LAST_RESULT packets carry result info only, no samples.
        if (data[1] == Parser.COD_SEND_N_RESULT) {
            populateEcgResultInfo(mCurrentResult, data, 5);
            mirDevice.ecgResultsUpdated(mCurrentResult);
            return;
        }

        boolean isFirstPacket = data[2] == (byte)0 && data[3] == (byte)1;
        boolean isRealtimeTest = data[1] == Parser.COD_TEST_ECG;
        boolean isCodLast = data[1] == Parser.COD_SEND_LAST_TEST ||
                            data[1] == Parser.COD_SEND_LAST_TEST_RAW ||
                            data[1] == Parser.COD_SEND_N_TEST ||
                            data[1] == Parser.COD_SEND_NT_TEST;
        boolean isCodLastRaw = data[1] == Parser.COD_SEND_LAST_TEST_RAW;

        if (data[1] == Parser.COD_SEND_LAST_RESULT) {
            populateEcgResultInfo(mCurrentResult, data, 5);
            mirDevice.ecgResultsUpdated(mCurrentResult);
            return;
        }

        // For archive tests other than raw, packet 1 carries only result info, so it fills the
        // result, reports zero progress and adds no samples.
        if(isCodLast && !isCodLastRaw && isFirstPacket) {
            populateEcgResultInfo(mCurrentResult, data, 5);
            mirDevice.ecgResultsProgress(0);
            return;
        }

        if (isRealtimeTest) {
            PacketInfoEcg testInfo = new PacketInfoEcg();
            // The packet number is held in bytes 2 and 3
            String stringNumberOfPacket = rawData.substring(4, 8);
            int numberOfPacket = Integer.parseInt(stringNumberOfPacket, 16);
            testInfo.numberOfPacket = Math.min(numberOfPacket, 235);
            testInfo.bpmValue = (data[134] & 0xFF);

            boolean isFifoDelayPresent = false;

            long currentTime = System.currentTimeMillis();

            // A gap longer than MAX_MILLISECONDS_BETWEEN_ECG_PACKETS since the previous live
            // packet is reported as a FIFO overflow even when the device bit is clear.
            if (lastEcgPacketReceivedTimestamp > 0L) {
                long differenceInTime = currentTime - lastEcgPacketReceivedTimestamp;

                if (differenceInTime > SdkConstants.MAX_MILLISECONDS_BETWEEN_ECG_PACKETS) {
                    Logger.logParserError("isFifoDelayPresent = true");
                    isFifoDelayPresent = true;
                }
            }

            lastEcgPacketReceivedTimestamp = currentTime;

            // Byte 133 holds eight flag bits, lowest first: overflow, low quality, lead off,
            // movement, supine, out of range, hardware fault, already transmitted.
            testInfo.isFifoOverflow = (data[133] & 0x01) != 0 || isFifoDelayPresent;
            testInfo.isLowQualitySignal = (data[133] & 0x02) != 0;
            testInfo.isLeadOffDetected = (data[133] & 0x04) != 0;
            testInfo.isMovementDetected = (data[133] & 0x08) != 0;
            testInfo.isSupinePositionDetected = (data[133] & 0x10) != 0;
            testInfo.isEcgOutOfRange = (data[133] & 0x20) != 0;
            testInfo.isHardwareFault = (data[133] & 0x40) != 0;
            testInfo.isAlreadyTransmitted = (data[133] & 0x80) != 0;

            mirDevice.ecgInfoUpdated(testInfo);
        }

        if(isRealtimeTest || isCodLast) {
            List<Integer> values = new ArrayList<>();

            // Samples decode as in CardionicaPacketsRecovery.recalculateAllPoints: little-endian
            // 16-bit two's complement, from byte 5 up to the last three bytes.
            for (int j = 5; j < data.length - 3; j += 2) {
                int pointNoSign = ((data[j] & 0xFF) + (data[j + 1] & 0xFF) * 256);

                int point;

                if (pointNoSign >= 32768) {
                    point = pointNoSign - 65536;
                } else {
                    point = pointNoSign;
                }

                values.add(point);
            }

            // The mode flag is tested before this packet's number is checked, so the marker
            // packet's own samples still go to points and only later packets go to the
            // untransmitted buffer.
            if( mIsSendingUntrasmittedValues ){
                mUntrasmittedValues.addAll(values);
            } else {
                mCurrentResult.points.addAll(values);
            }

            boolean hasFinished = false;

            if (data[2] == Parser.COD_READY && data[3] == (byte)240) { //255 240
                mIsSendingUntrasmittedValues = true;
            } else if (data[2] == Parser.COD_READY && data[3] == Parser.COD_READY) { //255 255
                hasFinished = true;
            }

            if (isCodLast) {
                // Progress is the number of points collected over a fixed sample budget, doubled
                // for raw transfers; for example, 7520 points of a non-raw transfer give 0.5.
                float maximumNumberOfValues = 15040f;

                if (isCodLastRaw) {
                    maximumNumberOfValues = 30080f;
                }

                float progress = mCurrentResult.points.size() / maximumNumberOfValues;

                mirDevice.ecgResultsProgress(progress);
            }

            if (hasFinished) {
                // Untransmitted values are stitched onto the front of the collected points.
                if( mUntrasmittedValues.size() > 0 ) {
                    mCurrentResult.points.addAll(0, mUntrasmittedValues);
                }

                // Live tests end without a results callback; archive transfers report the
                // completed result.
                if (!isRealtimeTest) {
                    mirDevice.ecgResultsUpdated(mCurrentResult);
                }
            } else {
                // Live values are forwarded only for realtime packets outside untransmitted mode
                // and before the final packet.
                if( !mIsSendingUntrasmittedValues && !isCodLast ) {
                    mirDevice.ecgValuesUpdated(values);
                }
            }
        }
    }

    /**
     * Zero means no live packet has arrived yet, which disables the gap check for the first one.
     */
    private long lastEcgPacketReceivedTimestamp = 0L;
}
