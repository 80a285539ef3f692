/*
 * Sorts attached USB devices into DeviceType values for a background scan that stops after
 * maxDevices accepted devices. The constructor gets the UsbManager and starts UsbScanThread, which
 * calls detectDevice for each attached device. detectDevice picks a type from the vendor id and
 * the reported vendor and product names, and registerType rejects types that are already taken.
 * The scan thread keeps its progress in detectedNames, detectedTypes and detectedCount. Names come
 * from the UsbDevice API on SDK 21 and later; otherwise they are looked up in sysfs through
 * UsbSysScanner by bus and device number.
 */
package com.zaltenor.jamalert.service.logging;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.zaltenor.jamalert.service.usb.DeviceInfo;
import com.zaltenor.jamalert.service.usb.UsbSysScanner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Device Manager.
 */
public final class UsbDeviceManager {
    /**
     * Listener for detected USB device.
     */
    public interface DeviceListener {
        /**
         * Called when a new device has been detected and connection granted.
         *
         * @param type The device type
         * @param dev  The device
         */
        void onDeviceDetected(DeviceType type, UsbDevice dev);
    }

    /**
     * Manager for accessing and enumerating USB devices.
     */
    final UsbManager usbManager;

    /**
     * Names of devices that have already been detected as valid devices.
     */
    final Set<String> detectedNames = new HashSet<String>();

    /**
     * Types of devices that have already been detected.
     */
    final Set<DeviceType> detectedTypes = new HashSet<DeviceType>();
    /**
     * No of devices that have been detected.
     */
    int detectedCount = 0;
    /**
     * Counter.
     */
    private int counter = 0;
    /**
     * Label.
     */
    private String label = "";

    /**
     * Maximum Number of devices to detect.
     */
    int maxDevices = 4;

    /**
     * Parent activity.
     */
    final Activity activity;

    /**
     * Detection listener.
     */
    DeviceListener listener;

    /**
     * @param activity parent
     * @param listener device
     */
    public UsbDeviceManager(final Activity activity, final DeviceListener listener) {
        super();
        this.activity = activity;

        // The scan thread reads listener and usbManager, so both must be set before it is started
        // below.
        this.listener = listener;
        this.usbManager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);

        // Scanning starts as soon as the manager is built; no separate start call is needed.
        UsbScanThread thread = new UsbScanThread(this);
        thread.start();
    }



    /***
     * Detects the type of a USB device not handled yet.
     *
     * Vendor ids 1624 and 4292: ZWAVE or RFMBUS.
     * Vendor id 1027 (FTDI): TELEINFO, RFPLAYER or RS232SERIAL.
     *
     * @param device get in parameter
     *
     * @return detected device type
     */
    DeviceType detectDevice(final UsbDevice device) {
        String deviceName = device.getDeviceName();
        // Devices already recorded return null at once. A device whose permission is still pending
        // is not recorded, so it is classified again on every pass.
        if (!detectedNames.contains(deviceName)) { //continue if we haven't tried this device before

            // Vendor ids 1624 and 4292 give ZWAVE unless the names identify the IM871A module,
            // which gives RFMBUS. Any vendor id other than these and 1027 returns null.
            if (device.getVendorId() == 1624
                    || device.getVendorId() == 4292) {
                Log.d("Jamalert", "USB:CDC_ACM or CP210X ZWAVE DETECTED!");

                Boolean isMbus = false;
                String reportedVendorName = getVendorName(device);
                Log.d("Jamalert", "USB: getReportedVendorName:" + reportedVendorName);
                // The match ignores case because of toUpperCase; a null vendor name never matches.
                Boolean isSilabsVendor = reportedVendorName != null
                        && reportedVendorName.toUpperCase().contains("SILICON LABS");

                String reportedProductName = getProductName(device);
                Log.d("Jamalert", "USB: getReportedProductName:" + reportedProductName);
                // When a product name is reported, it must also contain "IM871A". For example, a
                // matching vendor with product "CP2102" gives ZWAVE. When no product name is
                // reported, the vendor match alone gives RFMBUS.
                if (reportedProductName != null) {
                    isMbus = isSilabsVendor
                            && reportedProductName.toUpperCase().contains("IM871A");
                } else {
                    // product not found
                    isMbus = isSilabsVendor;
                }
                Log.d("Jamalert", "isMBUS:" + isMbus);
                if (isMbus) {
                    return registerType(deviceName, DeviceType.RFMBUS);
                } else {
                    return registerType(deviceName, DeviceType.ZWAVE);
                }

            } else if (device.getVendorId() == 1027) { // VENDOR_ID_FTDI
                Log.d("Jamalert", "USB:FTDI DETECTED!");
                // Both name checks run before branching. TELEINFO is tested first, so a device
                // that passes both checks is registered as TELEINFO.
                Boolean isRfPlayer = isRfPlayer(device);
                Boolean isRfxCom = false;
                Boolean isEnocean = false;
                Boolean isZWave = false;
                Boolean isTeleinfo = isTeleinfo(device);

                if (isTeleinfo) {
                    Log.d("Jamalert", "USB:TELEINFO DETECTED!");
                    return registerType(deviceName, DeviceType.TELEINFO);
                } else if (isRfPlayer) {
                    Log.d("Jamalert", "USB:FTDI RFPLAYER DETECTED!");
                    return registerType(deviceName, DeviceType.RFPLAYER);
                } else if (isRfxCom) {
                    Log.d("Jamalert", "USB:FTDI RFXCOM DETECTED!");
                    return registerType(deviceName, DeviceType.RFXCOM);
                } else if (isEnocean) {
                    Log.d("Jamalert", "USB:FTDI ENOCEAN DETECTED!");
                    return registerType(deviceName, DeviceType.ENOCEAN);
                } else if (isZWave) {
                    Log.d("Jamalert", "USB:FTDI ZWAVE DETECTED!");
                    return registerType(deviceName, DeviceType.ZWAVE);
                } else {
                    // Any vendor-1027 device that fails both name checks is taken as a plain
                    // serial adapter.
                    Log.d("Jamalert", "USB:FTDI RS232 DETECTED BY DEFAULT!");
                    return registerType(deviceName, DeviceType.RS232SERIAL);
                }

            }
        }
        // Reached for names already recorded and for unrecognised vendor ids.
        return null;
    }

    /**
     *
     * @param deviceName deviceName to record
     * @param type Type number.
     * @return type, or null if this type was already detected
     */
    final DeviceType registerType(final String deviceName, final DeviceType type) {
        // If an earlier device already claimed this type, the new device's name is recorded so it
        // is never examined again, and null is returned. For example, a second ZWAVE stick after
        // the first was accepted is ignored from then on.
        if (detectedTypes.contains(type)) {
            detectedNames.add(deviceName); // mark name as detected
            return null;

        } else {
            // The name is not recorded here; the scan thread records it only once permission is
            // granted.
            return type;
        }
    }
    /**
     * @param device USB device
     * @return whether the device is an RFPLAYER
     */
    static Boolean isRfPlayer(final UsbDevice device) {
        // The vendor name must contain "ZALTENOR"; the product name must also contain "RFPLAYER"
        // when one is reported.
        Boolean vendorOk = false;
        Boolean productOk = false;

        // On SDK levels below 21, each name lookup runs a full sysfs scan.
        String reportedVendorName = getVendorName(device);
        Log.d("Jamalert", "USB: getReportedVendorName:" + reportedVendorName);

        if (reportedVendorName != null) {
            vendorOk = reportedVendorName.toUpperCase().contains("ZALTENOR");
        }

        String reportedProductName = getProductName(device);
        Log.d("Jamalert", "USB: getReportedProductName:" + reportedProductName);

        if (reportedProductName != null) {
            productOk = vendorOk
                    && reportedProductName.toUpperCase().contains("RFPLAYER");
        } else {
            // product not found
            productOk = vendorOk;
        }

        Log.d("Jamalert", "isRFPLAYER:" + productOk);

        return productOk;
    }

    /**
     * @param device USB device
     * @return whether the device is a TELEINFO adapter
     */
    static Boolean isTeleinfo(final UsbDevice device) {

        Boolean vendorOk = false;
        Boolean productOk = false;

        // The vendor name must contain the expected string, ignoring case; a null vendor name
        // always gives false.
        String reportedVendorName = getVendorName(device);
        Log.d("Jamalert", "USB: getReportedVendorName:" + reportedVendorName);

        if (reportedVendorName != null) {
            vendorOk = reportedVendorName.toUpperCase().contains("FTDI");
        }

        String reportedProductName = getProductName(device);
        Log.d("Jamalert", "USB: getReportedProductName:" + reportedProductName);

        // The product name, when reported, must contain "FT230X BASIC UART". If no product name is
        // reported, a vendor match alone gives true.
        if (reportedProductName != null) {
            productOk = vendorOk
                    && reportedProductName.toUpperCase().contains("FT230X BASIC UART");
        } else {
            // product not found
            productOk = vendorOk;
        }

        Log.d("Jamalert", "isTELEINFO:" + productOk);

        return productOk;
    }

    /**
     * @param device getmanufacturer
     * @return String
     */
    static String getVendorName(final UsbDevice device) {
        String ret = null;

        // A null device gives null.
        if (device == null) {
            ret = null;
        } else if (Build.VERSION.SDK_INT >= 21) {
            ret = device.getManufacturerName();
        } else {
            // Fallback for SDK levels below 21: the device name is a path such as
            // "/dev/bus/usb/001/002", whose last two segments give bus 1 and device 2, since
            // parseInt ignores the leading zeros.
            String deviceName = device.getDeviceName();
            if (deviceName == null) {
                ret = null;
            } else {
                String[] segments = deviceName.split("/");
                int segmentCount = segments.length;
                // A name with fewer than two segments gives null.
                if (segmentCount >= 2) {
                    // A segment that is not numeric makes parseInt throw NumberFormatException,
                    // which goes up to the caller.
                    int busNum = Integer.parseInt(segments[segmentCount - 2]);
                    int deviceNumber = Integer.parseInt(segments[segmentCount - 1]);

                    UsbSysScanner scanner = new UsbSysScanner();
                    // A new scanner and a full sysfs scan are used for each call.
                    HashMap<String, DeviceInfo> devices =  scanner.scanDevices();
                    for (Map.Entry<String, DeviceInfo> entry : devices.entrySet()) {
                        String sysDirKey = entry.getKey();
                        DeviceInfo current = entry.getValue();
                        int currentBus = Integer.parseInt(current.getBusNum());
                        int currentNumber = Integer.parseInt(current.getDeviceNumber());
                        Log.d("Jamalert", "deviceNumber=" + currentNumber);
                        // The first entry matching both numbers wins; with no match the result
                        // stays null.
                        if (busNum == currentBus
                                && deviceNumber == currentNumber) {
                            String p = current.getProduct();
                            String m = current.getManufacturer();
                            // This is the trimmed manufacturer file contents; it is "" when the
                            // file is missing, so the contains checks then fail.
                            ret = m;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }


    /**
     * @param device USB device
     * @return String
     */
    static String getProductName(final UsbDevice device) {
        // Uses the same lookup as getVendorName but returns the product name: getProductName on
        // SDK 21 and later, otherwise the sysfs product file of the entry with the same bus and
        // device number.
        String ret = null;

        if (device == null) {
            ret = null;
        } else if (Build.VERSION.SDK_INT >= 21) {
            ret = device.getProductName();
        } else {
            String deviceName = device.getDeviceName();
            if (deviceName == null) {
                ret = null;
            } else {
                String[] segments = deviceName.split("/");
                int segmentCount = segments.length;
                if (segmentCount >= 2) {
                    int busNum = Integer.parseInt(segments[segmentCount - 2]);
                    int deviceNumber = Integer.parseInt(segments[segmentCount - 1]);

                    UsbSysScanner scanner = new UsbSysScanner();
                    HashMap<String, DeviceInfo> devices =  scanner.scanDevices();
                    for (Map.Entry<String, DeviceInfo> entry : devices.entrySet()) {
                        String sysDirKey = entry.getKey();
                        DeviceInfo current = entry.getValue();
                        int currentBus = Integer.parseInt(current.getBusNum());
                        int currentNumber = Integer.parseInt(current.getDeviceNumber());

                        if (busNum == currentBus
                                && deviceNumber == currentNumber) {
                            String p = current.getProduct();
                            // As with the manufacturer, a missing product file gives "" rather
                            // than null, so callers take the name path instead of the vendor-only
                            // path.
                            ret =  p;
                            break;
                        }
                    }


                }
            }
        }
        return ret;
    }


}
