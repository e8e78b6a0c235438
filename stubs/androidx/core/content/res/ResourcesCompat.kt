// Stand-in for androidx.core: hands on to the framework.
package androidx.core.content.res

import android.content.res.Resources
import android.graphics.drawable.Drawable

object ResourcesCompat {
  fun getDrawable(res: Resources, id: Int, theme: Resources.Theme?): Drawable? = res.getDrawable(id, theme)
}
