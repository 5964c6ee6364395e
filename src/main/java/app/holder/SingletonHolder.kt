/*
 * Stores a creator function and a volatile slot for one shared instance.
 */
package app.holder

import kotlin.jvm.Volatile

open class SingletonHolder<T, A>(var creator: ((A) -> T)?) {
  @Volatile var instance: T? = null
}
