// Stand-in for Expo's module API: records, the props built from a JavaScript object.
package expo.modules.kotlin.records

interface Record

/**
 * Marks a record's property that is set from the object's entry of the same name.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
