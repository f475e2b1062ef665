/*
 * Click callback that marks a file for deletion by storing it in shared state; it deletes nothing
 * itself.
 */
package com.example.colorfulcam.camera

import androidx.compose.runtime.MutableState

import java.io.File

internal class DeleteRequest(private val file: File, private val pendingDelete: MutableState<File?>) : () -> Unit {
    override fun invoke() {
        requestDelete()
    }

    private fun requestDelete() {
        pendingDelete.value = file
    }
}
