package com.obvirio.receiving

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The start, run by the README's command and not by the test run: the backend stand-in on a
 * loopback port, then the manifest's launcher activity, printing the texts its screen shows.
 */
class Launch : AppTest() {

    @Test
    fun start() {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
        println("${activity.title} (${activity.javaClass.simpleName}), backend $backendUrl")
        show(activity.findViewById(android.R.id.content))
    }

    private fun show(view: View) {
        when (view) {
            is TextView -> view.text.ifEmpty { view.hint }?.let { println(it) }
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
