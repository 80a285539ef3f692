package com.zaltenor.jamalert.service.usb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * USB device information read from sysfs.
 */
public final class DeviceInfo implements Parcelable {

    /**
     * Bus number.
     *
     *  busnum /sys/bus/usb/devices/x:x.x/busnum
     */
    private String busNum;

    /**
     *  device number. 001
     *
     *  devnum   /sys/bus/usb/devices/x:x.x/devnum
     */
    private String deviceNumber;

    /**
     * Class code.
     *
     *  00
     *
     *  bDeviceClass    /sys/bus/usb/devices/x:x.x/bDeviceClass
     */
    private String deviceClass;

    /**
     * Protocol code.
     *
     *  bDeviceProtocol /sys/bus/usb/devices/x:x.x/bDeviceProtocol
     */
    private String deviceProtocol;

    /**
     * Product type.
     *
     *  HUB - for a USB hub
     *
     *  product     /sys/bus/usb/devices/x:x.x/product
     */
    private String product;

    /**
     * Maximum power consumption when configuration is active.
     *
     *  500mA
     *
     *  bMaxPower   /sys/bus/usb/devices/x:x.x/bMaxPower
     */
    private String maxPower;

    /**
     * Subclass code.
     *
     *  bDeviceSubClass /sys/bus/usb/devices/x:x.x/bDeviceSubClass
     */
    private String deviceSubClass;

    /**
     * vendor product number
     *
     *  idProduct   /sys/bus/usb/devices/x:x.x/idProduct
     */
    private String productId;

    /**
     * vendorId    Vendor identification number
     *
     * Vendor identification number
     *
     * idVendor    /sys/bus/usb/devices/x:x.x/idVendor
     */
    private String vendorId;

    /**
     * Manufacturer Manufacturer
     *
     * /sys/bus/usb/devices/x:x.x/manufacturer
     */
    private String manufacturer;

    /**
     * serial      Serial number of a specific device
     *
     * serial      /sys/bus/usb/devices/x:x.x/serial
     */
    private String serial;

    /**
     * Communication speed of 1 -> 12 Mbit/s.
     *
     * 12
     *
     * speed       /sys/bus/usb/devices/x:x.x/speed
     */
    private String speed;

    /**
     * Version of the standard (bcdUSB).
     *
     * 1.10
     *
     * version     /sys/bus/usb/devices/x:x.x/version
     */
    private String version;

    /**
     * Path.
     *
     * /sys/bus/usb/devices/2-1/
     */
    private String path;

    /**
     * Default constructor.
     */
    public DeviceInfo() {

    }

    /**
     * Read data access methods.
     *
     * @return the busNum
     */
    public String getBusNum() {
        // Holds whatever readSysFile returned, so it is the empty string, not null, when the
        // busnum file was missing or unreadable.
        return busNum;
    }

    /**
     * Write date access method.
     *
     * @param b the busNum to set
     */
    public void setBusNum(final String b) {
        // The scanner relies on this value being non-empty before it keeps the device, so callers
        // should pass an empty string rather than null.
        this.busNum = b;
    }

    /**
     * @return the deviceNumber
     */
    public String getDeviceNumber() {
        // Empty when devnum could not be read; such devices are never put in the scan result.
        return deviceNumber;
    }

    /**
     * @param d value
     */
    public void setDeviceClass(final String d) {
        this.deviceClass = d;
    }

    /**
     * @return the product
     */
    public String getProduct() {
        // May be empty for devices whose sysfs directory has no product file.
        return product;
    }


    /**
     * @param d value
     */
    public void setDeviceNumber(final String d) {
        this.deviceNumber = d;
    }

    /**
     * @return the manufacturer
     */
    public String getManufacturer() {
        // May be empty when the device reports no manufacturer string.
        return manufacturer;
    }

    /**
     * @param d value
     */
    public void setPath(final String d) {
        // The path ends with a file separator so the scanner can append attribute names directly.
        this.path = d;
    }

    /**{@inheritDoc} */
    @Override
    public int describeContents() {
        // Returns zero because the object carries only strings and no file descriptors.
        return 0;
    }

    /**
     * @param d value
     */
    public void setDeviceProtocol(final String d) {
        this.deviceProtocol = d;
    }

    /**
     * @param d value
     */
    public void setDeviceSubClass(final String d) {
        this.deviceSubClass = d;
    }

    /**
     * @param d value
     */
    public void setMaxPower(final String d) {
        this.maxPower = d;
    }

    /**
     * @param d value
     */
    public void setProductId(final String d) {
        this.productId = d;
    }

    /**
     * @param d value
     */
    public void setProduct(final String d) {
        this.product = d;
    }

    /**
     * @param d value
     */
    public void setManufacturer(final String d) {
        this.manufacturer = d;
    }

    /**
     * @param d value
     */
    public void setSerial(final String d) {
        this.serial = d;
    }

    /**
     * @param d value
     */
    public void setSpeed(final String d) {
        this.speed = d;
    }

    /**
     * @param d value
     */
    public void setVersion(final String d) {
        this.version = d;
    }

    /**
     * @param d value
     */
    public void setVendorId(final String d) {
        this.vendorId = d;
    }

    /**
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order is a wire format shared with the Parcel constructor; adding, removing or
        // reordering a field here must be mirrored there, or every later field is read into the
        // wrong member.
        dest.writeString(this.vendorId);
        dest.writeString(this.productId);
        dest.writeString(this.product);
        dest.writeString(this.manufacturer);
        dest.writeString(this.serial);
        dest.writeString(this.speed);
        dest.writeString(this.deviceClass);
        dest.writeString(this.deviceProtocol);
        dest.writeString(this.maxPower);
        dest.writeString(this.deviceSubClass);
        dest.writeString(this.busNum);
        dest.writeString(this.deviceNumber);
        dest.writeString(this.version);
        dest.writeString(this.path);
    }

    /**
     * @param in
     */
    public DeviceInfo(final Parcel in) {
        // The order must respect the writeTo order !
        this.vendorId = in.readString();
        // Reads must follow exactly the writeToParcel order: vendorId, productId, product,
        // manufacturer, serial, speed, class, protocol, maxPower, subclass, bus, device number,
        // version, path.
        this.productId = in.readString();
        this.product = in.readString();
        this.manufacturer = in.readString();
        this.serial = in.readString();
        this.speed = in.readString();
        this.deviceClass = in.readString();
        this.deviceProtocol = in.readString();
        this.maxPower = in.readString();
        this.deviceSubClass = in.readString();
        this.busNum = in.readString();
        this.deviceNumber = in.readString();
        this.version = in.readString();
        this.path = in.readString();


    }

    /**
     * Creator.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new DeviceInfoCreator();

}
