// Stand-in for Expo's module API: a module and the definition that the host reads from it.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  abstract fun definition(): ModuleDefinitionData
}

fun ModuleDefinition(body: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(body)

class ModuleDefinitionData {
  var name = ""
  val functions = mutableMapOf<String, () -> Any?>()
  var view: ViewDefinition<*>? = null
  val activityDestroyHandlers = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  // Only functions without arguments fit here; Expo's Function also takes arguments from
  // JavaScript.
  fun Function(name: String, body: () -> Any?) {
    functions[name] = body
  }

  fun <V : View> View(type: KClass<V>, body: ViewDefinition<V>.() -> Unit) {
    view = ViewDefinition(type).apply(body)
  }

  fun OnActivityDestroys(body: () -> Unit) {
    activityDestroyHandlers += body
  }
}

class ViewDefinition<V : View>(val type: KClass<V>) {
  val events = mutableListOf<String>()
  val props = mutableMapOf<String, (V, Any?) -> Unit>()
  var destroyHandler: (V) -> Unit = {}

  fun Events(vararg names: String) {
    events += names
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline body: (V, P) -> Unit) {
    val type = (typeOf<P>().classifier as KClass<*>).java
    props[name] = { view, value -> body(view, convert(type, value) as P) }
  }

  fun OnViewDestroys(body: (V) -> Unit) {
    destroyHandler = body
  }

  fun createView(context: Context, appContext: AppContext): V =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) = props.getValue(name)(type.java.cast(view), value)

  fun destroyView(view: View) = destroyHandler(type.java.cast(view))

  /**
   * A map given for a record becomes a new record, each @Field property set from the map's entry
   * of the same name; any other value is passed on as it is.
   */
  fun convert(type: Class<*>, value: Any?): Any? {
    // Only a map given for a record is converted; Expo also converts other JavaScript values to
    // the prop's type, which this stub passes on unchanged.
    if (value !is Map<*, *> || !Record::class.java.isAssignableFrom(type)) {
      return value
    }
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
      if (field.isAnnotationPresent(Field::class.java) && value.containsKey(field.name)) {
        field.isAccessible = true
        field.set(record, value[field.name])
      }
    }
    return record
  }
}
