package com.mivenex.ble;

/** The OF1 keys: the BT3 protocol and frame. */
public class BleOFBT3 extends BleBt03 {
}
