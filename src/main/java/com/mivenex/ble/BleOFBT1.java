package com.mivenex.ble;

/** A BT1 key used offline (no server): the BT1 protocol with the key the configuration gives. */
public class BleOFBT1 extends BleBt01 {
}
