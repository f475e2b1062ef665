/*
 * Click callback that makes a file the current selection by writing it into shared state,
 * replacing any earlier choice.
 */
package com.example.colorfulcam.camera

import androidx.compose.runtime.MutableState

import java.io.File

internal class SelectFileAction(private val file: File, private val selected: MutableState<File?>) : () -> Unit {
    override fun invoke() {
        selectFile()
    }

    private fun selectFile() {
        selected.value = file
    }
}
