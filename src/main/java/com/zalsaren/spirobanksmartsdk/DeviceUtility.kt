/*
 * Decides from a device's type, model number and software version whether it supports a feature,
 * and whether its firmware is recent enough for it. Version checks go through VersionUtility, so a
 * malformed version string counts as unsupported. Device types other than the two handled here
 * always return false.
 */
package com.zalsaren.spirobanksmartsdk

import com.zalsaren.VersionUtility

object DeviceUtility {
    @JvmStatic
    fun isDeviceCompatibleWithFeature(device: Device, feature: Device.Feature): Boolean {
        return when (feature) {
            Device.Feature.VC -> {
                    when (device.deviceInfo.deviceType) {
                    DeviceType.SPIROBANK_SMART -> {
                        // A Smart device supports VC on any model other than "G1", whatever its
                        // software version.
                        device.modelNumber != "G1"
                    }
                    // An Oxi device needs software "1.0" or later; "0.9" returns false.
                    DeviceType.SPIROBANK_OXI -> VersionUtility.isVersionGreaterOrEqual(
                        device.softwareVersion,
                        "1.0"
                    )
                    else -> false
                }
            }

            Device.Feature.FVC_PLUS -> {
                when (device.deviceInfo.deviceType) {
                    DeviceType.SPIROBANK_SMART -> true
                    DeviceType.SPIROBANK_OXI -> VersionUtility.isVersionGreaterOrEqual(
                        device.softwareVersion,
                        "1.0"
                    )
                    else -> false
                }
            }
        }
    }

    @JvmStatic
    fun isSpirobankFirmwareUpdatedForFeature(device: Device, feature: Device.Feature): Boolean {
        return when (feature) {
            // VC needs firmware "4.3" or later on both types, so "4.2" returns false while "4.10"
            // passes because its longer minor part ranks higher.
            Device.Feature.VC -> {
                when (device.deviceInfo.deviceType) {
                    DeviceType.SPIROBANK_SMART, DeviceType.SPIROBANK_OXI -> {
                        VersionUtility.isVersionGreaterOrEqual(
                            device.softwareVersion,
                            "4.3"
                        )
                    }
                    else -> false
                }
            }
            Device.Feature.FVC_PLUS -> {
                when (device.deviceInfo.deviceType) {
                    DeviceType.SPIROBANK_SMART -> {
                        // FVC_PLUS needs firmware "3.1" or later on Smart, but only "1.0" on Oxi.
                        VersionUtility.isVersionGreaterOrEqual(device.softwareVersion, "3.1")
                    }
                    DeviceType.SPIROBANK_OXI -> VersionUtility.isVersionGreaterOrEqual(
                        device.softwareVersion,
                        "1.0"
                    )
                    else -> false
                }
            }
        }
    }
}
