/*
 * Wraps a PriorityQueue of key/value Pair objects, which is ordered by Pair's natural ordering;
 * remove returns null when the queue is empty.
 */
package tcf;

import java.util.PriorityQueue;

class OrderedQueue<K, V>
{
    PriorityQueue<Pair<K, V> > m_queue = new PriorityQueue<Pair<K, V> > ();

    int size() { return m_queue.size(); }
    void add(K k, V v) { m_queue.add(new Pair<K, V> (k, v)); }
    Pair<K, V> peek() { return m_queue.peek(); }
    Pair<K, V> remove() { return m_queue.poll(); }
}
