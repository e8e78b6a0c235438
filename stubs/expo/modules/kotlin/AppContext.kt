// Stand-in for Expo's module API: the host's context, handed to each view it creates.
package expo.modules.kotlin

import android.view.View

/**
 * Carries the host's receiver of view events: the view, the event's name and its body.
 */
class AppContext(val onViewEvent: (view: View, name: String, body: Map<String, Any?>) -> Unit)
