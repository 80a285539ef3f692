/*
 * Builds a map of USB devices by reading the attribute files in each entry of
 * /sys/bus/usb/devices/ into a DeviceInfo, keyed by the entry's name. When that directory lists
 * nothing, it lists /dev/bus/usb/ instead. Entries without a bus number and device number are left
 * out. The same map is cleared and refilled on every scanDevices call, so a map returned earlier
 * changes on the scanner's next scan.
 */
package com.zaltenor.jamalert.service.usb;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Scans USB devices from sysfs.
 */
public final class UsbSysScanner {
    /**
     * USB devices.
     */
    private HashMap<String, DeviceInfo> devices = new HashMap<String, DeviceInfo>();

    public UsbSysScanner() { }

    /**
     * @param fileName file name string
     * @return String ret
     */
    private static String readSysFile(final String fileName) {
        File sysFile = new File(fileName);
        // A missing file or a directory gives "", so callers treat an absent attribute like an
        // empty one.
        if (!sysFile.exists()) {
            return "";
        }
        if (sysFile.isDirectory()) {
            return "";
        }

        StringBuffer res = new StringBuffer(1000); //file contents
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            char[] chars = new char[1024];
            int numRead;
            // The file is read in blocks of 1024 chars until end of file.
            while ((numRead = br.read(chars)) != -1) {
                res.append(String.valueOf(chars, 0, numRead));
                chars = new char[1024];
            }

            String retstr = res.toString();
            if (retstr == null) {
                retstr = "";
            } else {
                //remove \n's etc and get down to 1 line.
                retstr = retstr.trim();
            }
            return retstr;
        } catch (FileNotFoundException e) {
            Log.e("Jamalert", "A -Unable to read file=" + fileName);
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            Log.e("Jamalert", "B- Unable to read file="  + fileName);
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Info USB.
     *
     * @return HashMap<String, DeviceInfo>
     */
    public HashMap<String, DeviceInfo> scanDevices() {
        // The map is reused, so entries from the previous scan are removed first.
        this.devices.clear();
        String usbDir = "/sys/bus/usb/devices/";
        File dir = new File(usbDir);
        // Without the sysfs directory the result is an empty map.
        if (!dir.isDirectory()) {
            return this.devices;
        }
        File[] entries = dir.listFiles();

        // The fallback applies only when the sysfs listing is empty or cannot be read.
        if (entries == null || entries.length == 0) {
            usbDir = "/dev/bus/usb/";
            dir = new File(usbDir);
            if (!dir.isDirectory()) {
                return this.devices;
            }
            entries = dir.listFiles();
            if (entries == null) {
                return this.devices;
            }
        }

        for (int i = 0; i < entries.length; i++) {
            File thisone = entries[i];

            if (".".equals(thisone.getName())) {
                continue;
            }

            if ("..".equals(thisone.getName())) {
                continue;
            }

            // The trailing separator lets attribute names be appended directly, for example
            // ".../1-1/" plus "busnum".
            String thisoneSysDir = thisone.getAbsolutePath() + File.separator;
            DeviceInfo uinfo = new DeviceInfo();
            uinfo.setPath(thisoneSysDir); // set sysdir

            String s;
            s = readSysFile(thisoneSysDir + "busnum");
            uinfo.setBusNum(s);

            s = readSysFile(thisoneSysDir + "bDeviceClass");
            uinfo.setDeviceClass(s);

            s = readSysFile(thisoneSysDir + "devnum");
            uinfo.setDeviceNumber(s);

            s = readSysFile(thisoneSysDir + "bDeviceProtocol");
            uinfo.setDeviceProtocol(s);

            s = readSysFile(thisoneSysDir + "bDeviceSubClass");
            uinfo.setDeviceSubClass(s);

            s = readSysFile(thisoneSysDir + "bMaxPower");
            uinfo.setMaxPower(s);

            s = readSysFile(thisoneSysDir + "idProduct");
            uinfo.setProductId(s);

            s = readSysFile(thisoneSysDir + "product");
            uinfo.setProduct(s);

            s = readSysFile(thisoneSysDir + "manufacturer");
            uinfo.setManufacturer(s);

            s = readSysFile(thisoneSysDir + "serial");
            uinfo.setSerial(s);

            s = readSysFile(thisoneSysDir + "speed");
            uinfo.setSpeed(s);

            s = readSysFile(thisoneSysDir + "idVendor");
            uinfo.setVendorId(s);

            s = readSysFile(thisoneSysDir + "version");
            uinfo.setVersion(s);

            // Entries whose busnum or devnum read empty, such as directories without these files,
            // are skipped. So every stored entry has a non-empty bus number and device number.
            if (uinfo.getBusNum().length() > 0 && uinfo.getDeviceNumber().length() > 0) {
                // The key is the entry's directory name, such as "1-1".
                String sysDirKey = thisone.getName();
                devices.put(sysDirKey, uinfo);
            }
        }
        return this.devices;
    }

}
