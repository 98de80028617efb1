/*
 * Stand-in for Expo's expo.modules.kotlin.records.Record and @Field: a class whose @Field
 * properties are filled from a JavaScript object (a Map) by ModuleHolder. The annotation sits on
 * the backing field so it can be read through plain Java reflection.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
