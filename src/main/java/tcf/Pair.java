package tcf;

/**
 * Key and value; natural ordering is by the key x, so OrderedQueue's head is the smallest key.
 */
class Pair<K, V> implements Comparable<Pair<K, V> >
{
    K x;
    V y;

    Pair(K x, V y)
    {
        this.x = x;
        this.y = y;
    }

    public int compareTo(Pair<K, V> that)
    {
        return ((Comparable<K>) x).compareTo(that.x);
    }
}
