// A plain stand-in for Expo's module runtime, which needs a JavaScript engine: it keeps what a
// module defines, lets the host call it by name and passes its events on.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext {
    var reactContext: Context? = null
}

abstract class Module {
    val appContext = AppContext()

    /** The host's receiver of the module's events. */
    var onEvent: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> }

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = onEvent(name, body)

    abstract fun definition(): ModuleDefinition
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
    var events = listOf<String>()
    private val functions = mutableMapOf<String, Function<*>>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events = names.toList()
    }

    // Blocks of any number of arguments are kept alike, and call tells them apart.
    fun Function(name: String, body: Function<*>) {
        functions[name] = body
    }

    /**
     * Kept and called like Function, so its body runs at once on the caller's thread and returns
     * directly, unlike Expo, which runs it asynchronously and settles a JavaScript promise.
     */
    fun AsyncFunction(name: String, body: Function<*>) = Function(name, body)

    /** Calls a defined function as JavaScript would; what it returns or throws comes back. */
    fun call(name: String, vararg arguments: Any?): Any? = when (val body = functions.getValue(name)) {
        is Function0<*> -> body()
        is Function1<*, *> -> (body as (Any?) -> Any?)(arguments[0])
        else -> (body as (Any?, Any?, Any?, Any?) -> Any?)(arguments[0], arguments[1], arguments[2], arguments[3])
    }
}
