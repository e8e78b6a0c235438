// Stand-in for Expo's module API: a view's event, named after the property that it is delegated to.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> view.appContext.onViewEvent(view, property.name, body) }
}
