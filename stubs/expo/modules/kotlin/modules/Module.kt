/*
 * Stand-in for Expo's expo.modules.kotlin.modules.Module and its ModuleDefinition DSL (Name,
 * AsyncFunction with 1 to 4 typed parameters, runOnQueue, OnDestroy). Each AsyncFunction keeps its
 * parameter classes (reified) and a call that casts the converted arguments to them.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunctionComponent

abstract class Module {
  var appContext: AppContext = AppContext()
  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val asyncFunctions: Map<String, AsyncFunctionComponent>,
  val onDestroy: (() -> Unit)?,
)

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private var onDestroy: (() -> Unit)? = null
  @PublishedApi internal val functions = LinkedHashMap<String, AsyncFunctionComponent>()

  fun Name(name: String) { this.name = name }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  @PublishedApi internal fun add(name: String, types: List<Class<*>>, call: (Array<Any?>) -> Any?) =
    AsyncFunctionComponent(name, types.map { it.kotlin.javaObjectType }, call).also { functions[name] = it }

  /**
   * Overloads here take one to four parameters only; Expo's AsyncFunction also accepts functions
   * with no parameters or with more than four.
   */
  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, listOf(P0::class.java)) { a -> body(a[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class.java, P1::class.java)) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, listOf(P0::class.java, P1::class.java, P2::class.java)) { a ->
      body(a[0] as P0, a[1] as P1, a[2] as P2)
    }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(name: String, noinline body: (P0, P1, P2, P3) -> R) =
    add(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) { a ->
      body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
    }

  /**
   * Throws when no Name was set, unlike Expo, where a module without Name takes its class name.
   */
  fun build() = ModuleDefinitionData(checkNotNull(name) { "module without Name" }, functions, onDestroy)
}
