/*
 * Stand-in for Expo's expo.modules.kotlin.functions.AsyncFunctionComponent: one async function of
 * a module, its parameter classes, the call, and the queue it runs on.
 */
package expo.modules.kotlin.functions

class AsyncFunctionComponent(
  val name: String,
  val parameterTypes: List<Class<*>>,
  val call: (Array<Any?>) -> Any?,
) {
  var queue: Queues = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): AsyncFunctionComponent = apply { this.queue = queue }
}
