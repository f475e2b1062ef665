/*
 * Pairs a device address with a name; equality compares both.
 */
package com.example.colorfulcam.ble

data class FlashDevice(val address: String, val name: String)
