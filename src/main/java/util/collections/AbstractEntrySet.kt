/*
 * Base for mutable entry sets whose membership and removal are answered by subclass matching
 * hooks; contains and remove are final, so every such call goes through those hooks.
 */
package util.collections

internal abstract class AbstractEntrySet<E: Map.Entry<K, V>, K, V> :
  AbstractMutableSet<E>() {

  abstract fun containsMatchingEntry(entry: Map.Entry<K, V>): Boolean

  abstract fun removeMatchingEntry(entry: Map.Entry<*, *>): Boolean

  final override fun contains(element: E): Boolean = containsEntry(element)

  public fun containsEntry(element: E): Boolean = containsMatchingEntry(element)

  final override fun remove(element: E): Boolean = removeMatchingEntry(element)
}
