/*
 * Draws the flash settings drawer inside a Column: a scan toggle, a note on remembered devices
 * with a clear action, the found-device list with a connect toggle per device, a disconnect-all
 * button, and last the flash parameter panel, which is told whether any device is connected. The
 * class keeps no state of its own. Every value comes from its constructor, and taps only go out
 * through the callbacks. The caller must therefore build it again with fresh lists before any
 * change shows on screen.
 */
package com.example.colorfulcam.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.colorfulcam.ble.FlashDevice
import com.example.colorfulcam.ble.FlashState

// ── 设置抽屉内容 —— 扫描、设备列表、闪光参数 ──

internal class SettingsDrawerContent(
    private val flashState: FlashState,
    private val autoActive: Boolean,
    private val onScanToggle: () -> Unit,
    private val rememberedDevices: List<FlashDevice>,
    private val foundDevices: List<FlashDevice>,
    private val connectedDevices: List<FlashDevice>,
    private val onDisconnectAll: () -> Unit,
    private val onClearRemembered: () -> Unit,
    private val onToggleDevice: (FlashDevice) -> Unit
) {
    /**
     * As a member extension, this needs both an instance of the class and a ColumnScope receiver,
     * so it can only be called from inside a Column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Auto search counts as scanning even when the BLE state is not Scanning. This lets the
        // button offer to stop an auto search.
        val scanning = flashState == FlashState.Scanning || autoActive

        // ── 扫描按钮 ──
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.primary)
                .clickable(onClick = ScanToggleAction(onScanToggle))
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // Only the label changes with scanning. The click always calls onScanToggle, so the
            // caller must choose between start and stop.
            Text(
                if (scanning) "停止扫描" else "扫描闪光灯",
                color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Medium
            )
        }

        // ── 已记忆设备提示 ──
        if (rememberedDevices.isNotEmpty()) {
            // This row appears only when at least one device is remembered, and the count comes
            // from that list's size.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) lets the note take the spare width, which pushes the clear action to
                // the right end of the row.
                Text(
                    "已记住 ${rememberedDevices.size} 台 · 下次启动自动连接",
                    modifier = Modifier.weight(1f),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp
                )
                // The row stays visible after the tap until the caller passes an empty
                // rememberedDevices.
                Text(
                    "清除记录",
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(onClick = ClearRememberedAction(onClearRemembered))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp
                )
            }
        }

        // ── 设备列表 ──
        if (foundDevices.isEmpty() && autoActive) {
            // Auto search is checked first. While it runs, an empty list shows the searching hint
            // instead of the prompt to scan.
            Text("正在自动查找已记住的闪光灯…", color = Color.Gray, fontSize = 12.sp)
        } else if (foundDevices.isEmpty()) {
            Text("未发现设备，点上方按钮开始扫描", color = Color.Gray, fontSize = 12.sp)
        } else {
            // Only found devices get rows. A connected device missing from foundDevices has no row
            // here, but disconnect-all still counts it.
            for (fd in foundDevices) {
                // Devices match by address, not by instance, so a rescanned object with the same
                // address still shows as connected.
                val isConn = connectedDevices.any { it.address == fd.address }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The dot takes one fixed colour when connected and gray otherwise.
                        Box(Modifier.size(8.dp).clip(CircleShape)
                            .background(if (isConn) Color(0xFF4CAF50) else Color.Gray))
                        Spacer(Modifier.width(8.dp))
                        Text(fd.name, color = Color.White, fontSize = 13.sp)
                    }

                    // One callback serves both connect and disconnect. The caller decides which
                    // from the device's current state, because only the label tells them apart.
                    Box(
                        Modifier.clip(RoundedCornerShape(6.dp))
                            .background(if (isConn) Color(0x3350C878) else Color(0x33FFFFFF))
                            .clickable(onClick = ToggleDeviceAction(onToggleDevice, fd))
                            .padding(horizontal = 12.dp, vertical = 5.dp)
                    ) {
                        Text(
                            if (isConn) "已连接" else "连接",
                            color = if (isConn) Color(0xFF4CAF50) else Color.White,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }

        // ── 一键断连 ──
        if (connectedDevices.isNotEmpty()) {
            // This button is hidden when nothing is connected. For example, two connected devices
            // make its label show (2).
            Box(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x33FFFFFF))
                .clickable(onClick = DisconnectAllAction(onDisconnectAll))
                .padding(vertical = 10.dp), contentAlignment = Alignment.Center
            ) {
                Text("断开全部 (${connectedDevices.size})", color = Color.White, fontSize = 12.sp)
            }
        }

        // ── 闪光参数 ──
        FlashParamPanel(connectedDevices.isNotEmpty())
    }
}
