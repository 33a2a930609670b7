/*
 * Overwrites an image in place with a smaller JPEG. The image is decoded at a power-of-two sample
 * size near the resolution limit and scaled exactly to that limit. It is then encoded at falling
 * quality until the byte limit is met. Wrong params, an unreadable image or a result still over
 * the limit return false, and the uri is opened for writing only once the bytes fit.
 */
package cz.dorvezo.mediacompressor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Re-encodes an image as JPEG: scaled so its longer side is at most maxResolution pixels, then
 * with lower quality until it is at most maxSize bytes. A limit of 0 or less is no limit.
 */
class ImageCompressor : MediaCompressor {

    data class Params(val maxSize: Int, val maxResolution: Int) : MediaCompressor.Params

    companion object {
        private val LOG = Log(ImageCompressor::class.java)
        private const val START_QUALITY = 90
        private const val MIN_QUALITY = 10
        private const val QUALITY_STEP = 10
    }

    override fun compress(uri: Uri, params: MediaCompressor.Params): Boolean {
        val limits = params as? Params ?: return false
        val bitmap = decode(uri, limits.maxResolution) ?: return false
        val scaled = scale(bitmap, limits.maxResolution)
        var quality = START_QUALITY
        var bytes: ByteArray
        // Quality runs 90, 80, down to 10. With a limit, the loop stops at the first encoding
        // within it or after the pass at 10, where quality becomes 0 and fails the check. With no
        // limit it runs once, at 90.
        do {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            quality -= QUALITY_STEP
        } while (limits.maxSize > 0 && bytes.size > limits.maxSize && quality >= MIN_QUALITY)
        if (limits.maxSize > 0 && bytes.size > limits.maxSize) {
            LOG.debug("image still ${bytes.size} bytes, limit ${limits.maxSize}")
            return false
        }
        return try {
            // A null stream (a file uri without a path, or no stream from the resolver) makes the
            // result false.
            openOutput(uri)?.use { it.write(bytes) } != null
        } catch (e: Exception) {
            LOG.error("cannot write $uri: $e")
            false
        }
    }

    private fun decode(uri: Uri, maxResolution: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openInput(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        if (maxResolution > 0) {
            // Picks the largest power of two that keeps the decoded longer side at or above the
            // limit. For example, at 4000 px and a limit of 1000: 2000 and 1000 pass, 500 fails,
            // so the sample is 4.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxResolution) sample *= 2
        }
        openInput(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    } catch (e: Exception) {
        LOG.error("cannot read $uri: $e")
        null
    }

    private fun scale(bitmap: Bitmap, maxResolution: Int): Bitmap {
        val longer = maxOf(bitmap.width, bitmap.height)
        if (maxResolution <= 0 || longer <= maxResolution) return bitmap
        val ratio = maxResolution.toFloat() / longer
        // The floor of 1 keeps a very thin image from getting a 0-pixel side, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * ratio).toInt()), maxOf(1, (bitmap.height * ratio).toInt()), true)
    }

    private fun openInput(uri: Uri): InputStream? =
        if (uri.scheme == "file") uri.path?.let { java.io.FileInputStream(it) }
        else AndroidUtil.getContext().contentResolver.openInputStream(uri)

    private fun openOutput(uri: Uri): OutputStream? =
        if (uri.scheme == "file") uri.path?.let { java.io.FileOutputStream(it) }
        else AndroidUtil.getContext().contentResolver.openOutputStream(uri, "wt")
}
