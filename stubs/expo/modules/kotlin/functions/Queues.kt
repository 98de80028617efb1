/*
 * Stand-in for Expo's expo.modules.kotlin.functions.Queues: where an async function runs.
 */
package expo.modules.kotlin.functions

enum class Queues { DEFAULT, MAIN }
