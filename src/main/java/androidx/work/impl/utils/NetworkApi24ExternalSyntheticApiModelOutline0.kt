/*
 * Exposes the JobInfo.TriggerContentUri, AccessibilityNodeInfo.TouchDelegateInfo and
 * TracingConfig.Builder constructors, plus the EditorInfo content MIME type setter, as static
 * methods that forward their arguments unchanged. The methods keep no state and need no call
 * order.
 */
package androidx.work.impl.utils

import android.app.job.JobInfo
import android.graphics.Region
import android.net.Uri
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.webkit.TracingConfig

object NetworkApi24ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createTriggerContentUri(uri: Uri, flags: Int): JobInfo.TriggerContentUri {
        return JobInfo.TriggerContentUri(uri, flags)
    }

    @JvmStatic
    fun createTouchDelegateInfo(
        targetMap: Map<Region, View>
    ): AccessibilityNodeInfo.TouchDelegateInfo {
        return AccessibilityNodeInfo.TouchDelegateInfo(targetMap)
    }

    @JvmStatic
    fun setContentMimeTypes(info: EditorInfo, contentMimeTypes: Array<String>?) {
        // The array is assigned as given, so a null argument reaches the field unchanged.
        info.contentMimeTypes = contentMimeTypes
    }

    @JvmStatic
    fun createTracingConfigBuilder(): TracingConfig.Builder {
        return TracingConfig.Builder()
    }

    /**
     * Takes no arguments and has an empty body.
     */
    @JvmStatic
    fun noOp() {}
}
