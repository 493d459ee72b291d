package com.mivenex.ble;

/** The NX family (also BT5, BTO and TQ1 keys): the BT3 protocol and frame. */
public class BleNx01 extends BleBt03 {
}
