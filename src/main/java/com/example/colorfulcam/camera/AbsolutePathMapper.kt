/*
 * Converts a file to its absolute path, as a reusable function object.
 */
package com.example.colorfulcam.camera

import java.io.File

internal object AbsolutePathMapper : (File) -> String {
    override fun invoke(file: File): String = file.absolutePath
}
