/*
 * Groups static wrappers, all named m and distinguished only by parameter types; most forward
 * their arguments to one Android platform constructor or setter and return its result.
 */
package androidx.core.graphics

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.os.LocaleList
import android.text.style.LocaleSpan
import android.text.TextPaint

object `ColorKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun m(context: Context, str: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, str)
    }

    @JvmStatic
    fun m(localeList: LocaleList): LocaleSpan {
        return LocaleSpan(localeList)
    }

    @JvmStatic
    fun m() {
    }

    /**
     * Mutates the given paint's text locales in place and returns nothing.
     */
    @JvmStatic
    fun m(androidTextPaint: TextPaint, localeList: LocaleList) {
        androidTextPaint.setTextLocales(localeList)
    }
}
