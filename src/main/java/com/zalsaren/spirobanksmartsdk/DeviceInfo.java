/*
 * Derives a Bluetooth spirometer's model name, protocol, serial number, boot id, device type and
 * ATS standard from its advertised name. Every constructor passes through initializeFields. It
 * matches the name against fixed prefixes and fills any field still null or empty from that parse.
 * It then strips spaces and picks the ATS standard from the two-letter boot id and the numeric
 * protocol. Instances compare and hash by Bluetooth address alone, so two scans of the same device
 * are equal.
 */
package com.zalsaren.spirobanksmartsdk;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

public class DeviceInfo {
    private String _advertisementDataName;
    private String _address;
    private String _name;
    private String _protocol;
    private String _serialNumber;
    private String _bootId;

    /**
     * Both stay UNKNOWN when no prefix matches; _atsStandard is also left UNKNOWN for an empty
     * boot id and for the MC prefix.
     */
    private AtsStandard _atsStandard = AtsStandard.UNKNOWN;
    private DeviceType _deviceType = DeviceType.UNKNOWN;

    /**
     * Non-empty arguments take precedence over parsed values, because initializeFields only fills
     * blank fields, while device type and ATS standard are still derived from parsing; e.g.
     * protocol "5" with advertised name "SM-009 A1" keeps protocol 5 and so yields ATS_2015, with
     * device type SPIROBANK_SMART.
     */
    public DeviceInfo(String address, String name, String protocol, String serialNumber, String advertisementDataName) {
        _address = address;
        _name = name;
        _protocol = protocol;
        _serialNumber = serialNumber;
        _advertisementDataName = advertisementDataName;
        initializeFields(address, advertisementDataName);
    }

    /**
     * Uses the device's address, and its Bluetooth name as the advertised name to parse.
     */
    public DeviceInfo(BluetoothDevice btDevice) {
        this(btDevice.getAddress(), btDevice.getName());
    }

    /**
     * All fields start null, so every value comes from the parse of advertisementDataName.
     */
    DeviceInfo(String address, String advertisementDataName) {
        initializeFields(address, advertisementDataName);
    }

    private void initializeFields(String address, String advertisementDataName) {
        String name = "";
        String protocol = "";
        String serialNumber = "";

        // Each pattern must match the whole string from its start and the six-character prefixes
        // all differ, so at most one branch sets the values; [*] stands for a literal asterisk.
        // substring(7) drops the prefix and one separator, so "SM-009 A1B2" gives serial "A1B2".
        // With no match, name, protocol and serial stay empty.
        if (advertisementDataName.matches("SM-001.*")) {
            name = "SPIROBANK SMART";
            protocol = "1";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SPIROBANK_SMART;
        }
        if (advertisementDataName.matches("SM-002.*")) {
            name = "SPIROBANK SMART";
            protocol = "2";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SPIROBANK_SMART;

        }
        if (advertisementDataName.matches("SM-005.*")) {
            name = "SPIROBANK SMART";
            protocol = "5";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SPIROBANK_SMART;
        }
        if (advertisementDataName.matches("SM[*]005.*")) {
            name = "SPIROBANK*SMART";
            protocol = "5";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SPIROBANK_SMART;
        }
        if (advertisementDataName.matches("SO-004.*")) {
            name = "SMART ONE";
            protocol = "4";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SMART_ONE;

        }
        if (advertisementDataName.matches("SO[*]004.*")) {
            name = "SMART ONE*";
            protocol = "4";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SMART_ONE;
        }
        if (advertisementDataName.matches("SC-004.*")) {
            name = "cSpirometer";
            protocol = "4";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.C_SPIROMETER;
        }
        if (advertisementDataName.matches("SX-006.*")) {
            name = "SMART ONE OXI";
            protocol = "6";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SMART_ONE_OXI;

        }
        if (advertisementDataName.matches("SE-007.*")) {
            name = "SPIROBANK OXI";
            protocol = "7";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SPIROBANK_OXI;
        }
        if (advertisementDataName.matches("SX[*]006.*")) {
            name = "SMART*ONE OXI";
            protocol = "6";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SMART_ONE_OXI;
        }
        if (advertisementDataName.matches("SE[*]007.*")) {
            name = "SPIROBANK*OXI";
            protocol = "7";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SPIROBANK_OXI;
        }
        if (advertisementDataName.matches("SM-009.*")) {
            name = "SPIROBANK SMART";
            protocol = "9";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SPIROBANK_SMART;
        }

        if (advertisementDataName.matches("SE-011.*")) {
            name = "SPIROBANK OXI";
            protocol = "11";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SPIROBANK_OXI;
        }

        if (advertisementDataName.matches("SX-010.*")) {
            name = "SMART ONE OXI";
            protocol = "10";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SMART_ONE_OXI;

        }

        if (advertisementDataName.matches("SO-008.*")) {
            name = "SMART ONE";
            protocol = "8";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.SMART_ONE;
        }

        if (advertisementDataName.matches("MC-100.*")) {
            name = "Cardionica";
            protocol = "100";
            serialNumber = advertisementDataName.substring(7);
            _deviceType = DeviceType.CARDIONICA;
        }

        // Only null or empty fields are replaced, which keeps the values given to the
        // five-argument constructor.
        if(_address == null || _address.equals("")) {
            _address = address;
        }
        if(_name == null || _name.equals("")) {
            _name = name;
        }
        if(_protocol == null || _protocol.equals("")) {
            _protocol = protocol;
        }
        if(_serialNumber == null || _serialNumber.equals("")) {
            _serialNumber = serialNumber;
        }
        if(_advertisementDataName == null || _advertisementDataName.equals("")) {
            _advertisementDataName = advertisementDataName;
        }

        // The boot id is the first two characters, taken before spaces are removed, e.g. "SX" for
        // "SX-010 7"; a name shorter than two characters gives an empty boot id.
        if (_advertisementDataName.length() >= 2) {
            _bootId = _advertisementDataName.substring(0, 2);
        }
        else{
            _bootId = "";
        }

        // Spaces are stripped only from the advertised name and the serial; name and protocol keep
        // theirs.
        if (_advertisementDataName != null) {
            _advertisementDataName = _advertisementDataName.replace(" ", "");
        }
        if (_serialNumber != null) {
            _serialNumber = _serialNumber.replace(" ", "");
        }
        // An empty or non-numeric protocol leaves protocolNumber at 0, which is below every
        // threshold in the switch and yields ATS_2015 for the SX, SM, SO and SE families.
        int protocolNumber = 0;
        try {
            protocolNumber = Integer.parseInt(_protocol);
        } catch(Exception ex) {}

        if (_bootId == null || _bootId.equals("")) {
            _atsStandard = AtsStandard.UNKNOWN;
        }
        else {
            // Each family has its own first ATS 2019 protocol: SX from 10, SM from 9, SO from 8,
            // SE from 11. For example "SO-008 X" gives protocol 8 and ATS_2019, while "SO-004 X"
            // gives ATS_2015.
            switch (_bootId) {
                case "SX":
                    if (protocolNumber >= 10)
                        _atsStandard = AtsStandard.ATS_2019;
                    else
                        _atsStandard = AtsStandard.ATS_2015;
                    break;
                case "SM":
                    if (protocolNumber >= 9)
                        _atsStandard = AtsStandard.ATS_2019;
                    else
                        _atsStandard = AtsStandard.ATS_2015;
                    break;
                case "SO":
                    if (protocolNumber >= 8)
                        _atsStandard = AtsStandard.ATS_2019;
                    else
                        _atsStandard = AtsStandard.ATS_2015;
                    break;
                case "MC":
                    _atsStandard = AtsStandard.UNKNOWN;
                    break;
                case "SE":
                    if (protocolNumber >= 11)
                        _atsStandard = AtsStandard.ATS_2019;
                    else
                        _atsStandard = AtsStandard.ATS_2015;
                    break;
                // Any other non-empty boot id, such as SC, is treated as ATS_2015.
                default:
                    _atsStandard = AtsStandard.ATS_2015;
                    break;
            }
        }
    }

    public String getAdvertisementDataName() {
        return _advertisementDataName;
    }

    public String getAddress() {
        return _address;
    }

    public String getName() {
        return _name;
    }

    public String getProtocol() {
        return _protocol;
    }

    public String getSerialNumber() {
        return _serialNumber;
    }

    public String getBootId() {
        return _bootId;
    }

    public DeviceType getDeviceType() {
        return _deviceType;
    }

    public AtsStandard getAtsStandard() {
        return _atsStandard;
    }

    @Override
    @NonNull
    public String toString() {
        // Name and serial joined by one space, e.g. "SPIROBANK SMART A1B2".
        return _name + " " + _serialNumber;
    }

    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        if (object instanceof DeviceInfo) {
            isEqual = this._address.equals(((DeviceInfo)object)._address);
        }
        return isEqual;
    }

    // Consistent with equals, which compares addresses
    @Override
    public int hashCode() {
        return _address != null ? _address.hashCode() : 0;
    }

}
