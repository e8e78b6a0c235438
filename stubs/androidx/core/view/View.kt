// Stand-in for androidx.core: hands on to the framework.
package androidx.core.view

import android.view.View

fun View.setPadding(size: Int) = setPadding(size, size, size, size)
