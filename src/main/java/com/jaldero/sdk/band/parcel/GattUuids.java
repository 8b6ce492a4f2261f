/*
 * Fixed GATT UUIDs: a custom main service with a write characteristic and a notify characteristic,
 * plus the standard heart-rate service and its characteristic.
 */
package com.jaldero.sdk.band.parcel;

import java.util.UUID;

/**
 * Lower-case values, as callers compare them by toString().
 */
public class GattUuids {
    public static final UUID MAIN_SERVICE = UUID.fromString("d6b30001-c480-43bc-810b-bb52ab748526");

    public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("d6b30002-c480-43bc-810b-bb52ab748526");

    public static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("d6b30003-c480-43bc-810b-bb52ab748526");

    /**
     * These two are 16-bit Bluetooth assigned numbers placed inside the Bluetooth base UUID.
     */
    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    public static final UUID HEART_RATE_CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
}
