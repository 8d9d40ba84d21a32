/*
 * Repairs a stored ECG archive transfer whose packets failed their checksum or never arrived.
 * calculateCorruptedPackets first rebuilds allPackets with one ordered slot per expected packet,
 * puts a short header placeholder wherever no valid packet exists, and lists those placeholders in
 * corruptedPackets. An instance then walks corruptedPackets one index at a time: next asks the
 * device to resend the packet, and progress takes each reply. progress replaces the placeholder on
 * success or re-requests up to MAX_ATTEMPTS times, and after the last entry the samples and log
 * are rebuilt before the completion block runs. start must be the first call, since next reads the
 * list that calculateCorruptedPackets produces.
 */
package com.zalsaren.spirobanksmartsdk;

import com.zalsaren.HexUtility;

import java.util.ArrayList;
import java.util.List;

class CardionicaPacketsRecovery {
    /**
     * Static switch shared by every instance; when false, canRecoverPackets refuses and
     * calculateCorruptedPackets leaves the result untouched.
     */
    public static boolean isEnabled = true;

    /**
     * Only SEND_LAST_TEST_RAW, SEND_LAST_TEST, SEND_N_TEST and SEND_NT_TEST packets can be
     * recovered. The type is byte 1 of the first stored packet. Returns false when disabled or
     * when no packet has been stored.
     */
    static boolean canRecoverPackets(ResultsEcg resultsEcg) {
        if (!isEnabled) {
            return false;
        }

        if (resultsEcg.allPackets.isEmpty()) {
            return false;
        } else {
            String packet = resultsEcg.allPackets.get(0);
            byte[] data = HexUtility.hexStringToByteArray(packet);
            byte packetType = data[1];

            switch (packetType)
            {
                case Parser.COD_SEND_LAST_TEST_RAW:
                case Parser.COD_SEND_LAST_TEST:
                case Parser.COD_SEND_N_TEST:
                case Parser.COD_SEND_NT_TEST:
                    return true;

                default:
                    return false;
            }
        }
    }

    static void calculateCorruptedPackets(ResultsEcg resultsEcg) {
        if (!canRecoverPackets(resultsEcg)) {
            return;
        }

        String packet = resultsEcg.allPackets.get(0);
        byte[] data = HexUtility.hexStringToByteArray(packet);
        byte packetType = data[1];
        final long totalNumberOfPackets = getTotalPacketsOf(resultsEcg);

        // Slot k of the rebuilt list holds packet k+1. searchingPackets is a working copy, so each
        // stored packet can fill at most one slot.
        ArrayList<String> allPackets = new ArrayList<>();
        ArrayList<String> corruptedPackets = new ArrayList<>();
        ArrayList<String> searchingPackets = new ArrayList<>(resultsEcg.allPackets);

        for (int i = 1; i <= totalNumberOfPackets; i++) {
            // Packets are matched on a four-byte prefix of 0, the type, and the number as high
            // then low byte; for packet 300 the number bytes are 0x01 and 0x2C.
            byte byte1 = (byte) ((i & 0xFF00) >> 8);
            byte byte2 = (byte)(i & 255);
            String search = HexUtility.bytesToHex(new byte[] {0, packetType, byte1, byte2});

            // The last expected packet is identified by two COD_READY bytes instead of its number.
            if (i == totalNumberOfPackets) {
                search = HexUtility.bytesToHex(new byte[] {0, packetType, Parser.COD_READY, Parser.COD_READY});

            }

            boolean found = false;

            for (String packetFromResults: searchingPackets) {
                // Only the first stored packet with the prefix is examined; if its checksum fails,
                // the loop still stops and the slot becomes a placeholder.
                if (packetFromResults.startsWith(search)) {

                    if (Parser.isChecksumValid(HexUtility.hexStringToByteArray(packetFromResults))) {
                        found = true;
                        searchingPackets.remove(packetFromResults);
                        allPackets.add(packetFromResults);
                    }

                    break;
                }
            }

            // A placeholder is just the four-byte prefix, so it carries no samples and later tells
            // next which packet to request.
            if (!found) {
                corruptedPackets.add(search);
                allPackets.add(search);
            }
        }

        resultsEcg.allPackets = allPackets;
        resultsEcg.corruptedPackets = corruptedPackets;
    }

    private final ResultsEcg mResult;
    private final AsyncUtil.Block mCompletionBlock;

    CardionicaPacketsRecovery(ResultsEcg resultsEcg, AsyncUtil.Block completionBlock) {
        mResult = resultsEcg;
        mCompletionBlock = completionBlock;
    }

    void start() {
        calculateCorruptedPackets(mResult);
        next();
    }

    /**
     * Index into corruptedPackets of the packet being recovered; it moves only when progress gets
     * a valid reply.
     */
    private int mCurrentIndex = 0;
    private void next() {
        // Once every entry has been handled, points are rebuilt and the completion runs on the
        // thread that called next.
        if (mCurrentIndex == mResult.corruptedPackets.size()) {
            recalculateAllPoints();
            finish();

        } else {

            AsyncUtil.doOnBackgroundThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    String packet = mResult.corruptedPackets.get(mCurrentIndex);
                    byte[] data = HexUtility.hexStringToByteArray(packet);
                    byte packetType = data[1];
                    // The wanted number comes from the placeholder's bytes 2 and 3, big-endian,
                    // and is clamped to the packet total.
                    int number = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
                    int numberOfAllPackets = getTotalPacketsOf(mResult);

                    if (packetType == Parser.COD_SEND_LAST_TEST_RAW) {//is raw test
                        number = Math.min(number, numberOfAllPackets);

                        Logger.logParserError("Recovering checksum of packet no " + number + ": " + packet);

                        DeviceManager.getInstance(null).sendCommandRecuperaRaw(number);
                    } else {
                        // Archive requests use the number plus one, so a placeholder for packet 5
                        // asks for 6; they also pass the record number.
                        number = Math.min(number, numberOfAllPackets);
                        number = number + 1;

                        Logger.logParserError("Recovering checksum of packet no " + number + ": " + packet);

                        DeviceManager.getInstance(null).sendCommandRecuperaArc(number, mResult.numberOfRecord);
                    }
                }
            });
        }
    }

    /**
     * Retries are counted per packet: with MAX_ATTEMPTS of 3, three invalid replies each trigger
     * another request. The fourth invalid reply gives up and calls finish without rebuilding
     * points, so the remaining placeholders stay in allPackets.
     */
    private int mCurrentAttempts = 0;
    final static int MAX_ATTEMPTS = 3;

    void progress(byte[] replacement) {
        if (Parser.isChecksumValid(replacement)) {
            String data = HexUtility.bytesToHex(replacement);
            Logger.logParserError("Attempt no " + (mCurrentAttempts + 1) + " successful: checksum recovered " + data);

            // The counter resets and the index advances before replacePacket and next run, so next
            // requests the following entry.
            mCurrentAttempts = 0;
            mCurrentIndex++;

            replacePacket(replacement);

            next();

        } else if (mCurrentAttempts < MAX_ATTEMPTS) {
            String data = HexUtility.bytesToHex(replacement);
            Logger.logParserError("Attempt no " + (mCurrentAttempts + 1) + ": checksum error in " + data);

            mCurrentAttempts++;

            next();
        } else {
            String data = HexUtility.bytesToHex(replacement);
            Logger.logParserError(MAX_ATTEMPTS + " attempts done, unrecoverable checksum error in " + data);

            finish();
        }
    }

    private void replacePacket(byte[] replacement) {
        String replacementString = HexUtility.bytesToHex(replacement);
        // The final packet's FFFF is clamped to the packet total on both sides, as in next.
        int total = getTotalPacketsOf(mResult);
        int number = Math.min((replacement[3] & 0xFF) | ((replacement[2] & 0xFF) << 8), total);
        // Packet n sits at slot n-1, so starting the scan at n-2 leaves one slot of slack; for
        // packet 10 the scan begins at slot 8 and matches at slot 9.
        int start = Math.max(0, number - 2);

        for (int i = start; i < mResult.allPackets.size(); i++) {
            String packet = mResult.allPackets.get(i);
            byte[] originalBytes = HexUtility.hexStringToByteArray(packet);
            int originalNumber = Math.min((originalBytes[3] & 0xFF) | ((originalBytes[2] & 0xFF) << 8), total);

            // Only the first slot with the same clamped number is replaced.
            if (number == originalNumber) {
                mResult.allPackets.set(i, replacementString);
                mResult.recoveredPackets.add(replacementString);
                break;
            }
        }
    }

    private void recalculateAllPoints() {
        // subList keeps the first total entries as a view of the previous list.
        mResult.allPackets = mResult.allPackets.subList(0, getTotalPacketsOf(mResult));
        mResult.log = "";
        mResult.points.clear();

        for (int i = 0; i < mResult.allPackets.size(); i++) {
            String packet = mResult.allPackets.get(i);
            mResult.log = mResult.log + packet + "\n\n";

            // For SEND_LAST_TEST, SEND_N_TEST and SEND_NT_TEST the first packet holds result
            // info, not samples.
            if (i < getIndexOfFirstPointsPacket(mResult))
                continue;

            byte[] data = HexUtility.hexStringToByteArray(packet);

            List<Integer> values = new ArrayList<>();

            // Samples are 16-bit little-endian two's-complement values from byte 5 up to the last
            // three bytes. For example, bytes 0x10 0xFF give 65296, minus 65536 is -240. A
            // four-byte placeholder yields none.
            for (int j = 5; j < data.length - 3; j += 2) {
                int pointNoSign = ((data[j] & 0xFF) + (data[j + 1] & 0xFF) * 256);

                int point = 0;

                if (pointNoSign >= 32768) {
                    point = pointNoSign - 65536;
                } else {
                    point = pointNoSign;
                }

                values.add(point);
            }

            mResult.points.addAll(values);
        }
    }

    /**
     * Returns the slot index where samples begin: 1 for the types whose first packet is the info
     * packet, 0 for the rest.
     */
    private static int getIndexOfFirstPointsPacket(ResultsEcg resultsEcg){
        String packet = resultsEcg.allPackets.get(0);
        byte[] data = HexUtility.hexStringToByteArray(packet);
        byte packetType = data[1];

        switch (packetType) {
            case Parser.COD_SEND_LAST_TEST:
            case Parser.COD_SEND_N_TEST:
            case Parser.COD_SEND_NT_TEST:
                return 1;

            default: return 0;
        }
    }

    /**
     * 236 packets for SEND_LAST_TEST, SEND_N_TEST and SEND_NT_TEST (info packet plus 235 sample
     * packets), 470 otherwise.
     */
    private static int getTotalPacketsOf(ResultsEcg resultsEcg) {
        String packet = resultsEcg.allPackets.get(0);
        byte[] data = HexUtility.hexStringToByteArray(packet);
        byte packetType = data[1];

        switch (packetType) {
            case Parser.COD_SEND_LAST_TEST:
            case Parser.COD_SEND_N_TEST:
            case Parser.COD_SEND_NT_TEST:
                return 236;

            default: return 470;
        }
    }

    /**
     * Runs the completion block directly on whichever thread called next or progress.
     */
    private void finish() {
        mCompletionBlock.execute();
    }
}
