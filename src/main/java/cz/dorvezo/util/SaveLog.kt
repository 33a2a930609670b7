package cz.dorvezo.util

import android.content.Context
import android.os.Environment
import cz.dorvezo.ali.Log
import cz.dorvezo.forms.activity.mvxview.LogPresenter
import cz.dorvezo.gui.R
import java.io.File
import java.io.IOException

/**
 * Saves a log as a text file in the app's documents folder on external storage and tells the
 * user where it went.
 */
class SaveLog(private val context: Context) : LogPresenter.LogTarget {
    companion object {
        private val LOG = Log(SaveLog::class.java)
    }

    override val title: String
        get() = context.getString(R.string.save_log)

    override fun share(log: String): Boolean {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: return false
        val file = File(dir, "sip_log_${System.currentTimeMillis()}.txt")
        return try {
            dir.mkdirs()
            file.writeText(log)
            ToastUtil.longToast(R.string.log_saved_to, file.absolutePath)
            true
        } catch (e: IOException) {
            LOG.error("Cannot save log: %s", e.message)
            false
        }
    }
}
