/*
 * Lists four connection states, from Disconnected through Scanning and Connecting to Connected.
 */
package com.example.colorfulcam.ble

enum class FlashState { Disconnected, Scanning, Connecting, Connected }
