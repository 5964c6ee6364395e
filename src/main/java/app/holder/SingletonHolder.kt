/*
 * Holds an optional creator function and a volatile, initially empty instance.
 */
package app.holder

open class SingletonHolder<T, A>(var creator: ((A) -> T)?) {
  @Volatile var instance: T? = null
}
