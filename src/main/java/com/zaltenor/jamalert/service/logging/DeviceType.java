package com.zaltenor.jamalert.service.logging;

/**
 * Supported device type
 */
public enum DeviceType {
    /** ZWAVE enabled.
     *
     */
    ZWAVE,
    /** ENOCEAN enabled.
     *
     */
    ENOCEAN,
    /** RFXCOM enabled.
    *
    */
    RFXCOM,

    /** RS232 serial.
     *
     */
    RS232SERIAL,
    /** Rfplayer enabled.
     *
     */
    RFPLAYER,

    /** Mbus.
     *
     * Silab IM871.
     */
    RFMBUS,

    /** Teleinfo.
     *
     * Power information of household.
     */
    TELEINFO
}
