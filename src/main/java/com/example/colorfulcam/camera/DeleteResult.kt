package com.example.colorfulcam.camera

/**
 * Result of deleting a capture.
 *
 * @param removed           true if the capture was removed.
 * @param publicCopyRemoved true if the public copy was also removed.
 */
internal data class DeleteResult(val removed: Boolean, val publicCopyRemoved: Boolean)
