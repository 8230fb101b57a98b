package tcf;

/** 
 * Double-ended Queue, item can be added/remove from either end of the queue FIFO/LIFO
 */
class DeQueue<T> {

	/**
	 * Ring buffer starting at 4 slots and doubling when full.
	 */
	private T[] m_array = (T[])new Object[4];
	private int m_head;
	private int m_size;
	
	void clear()
	{
		m_array = (T[])new Object[4];
		m_size = 0;
		m_head = 0;
	}
	
	int size() { return m_size; }
	int capacity() { return m_array.length; }
	
	T get(int i)
	{
		// i is an offset from the head, so 0 is the head item.
		int j = m_head + i;
		if (j >= m_array.length) j -= m_array.length;
		return m_array[j];
	}
	
    /**
     * Add an item to the head of the queue, LIFO
     */
	void addHead(T data)
	{
		if (m_size >= m_array.length) increaseCapacity();

		// The head steps back one slot, wrapping to the end of the array.
		if (--m_head < 0) m_head = m_array.length - 1;

		m_array[m_head] = data;
		m_size++;
	}
	
    /**
     * Add an item to the tail of the queue, FIFO
     */
	void addTail(T data)
	{
		if (m_size >= m_array.length) increaseCapacity();

		// The tail slot is head+size wrapped. With capacity 4, head 3 and size 2, the index is 5,
		// which wraps to 1.
		int index = m_head + (m_size++);
		if (index >= m_array.length) index -= m_array.length;
		m_array[index] = data;
	}

    /**
     * remove item from head, same as remove from front
     */
	T removeHead()
	{
		// Returns null when empty.
		if (m_size > 0)
        {
            --m_size;
            T rv = m_array[m_head++];
            if (m_head >= m_array.length) m_head = 0;
            return rv;
        }
        return null;
	}
	
    /**
     * same as remove from rear
     */
    T removeTail()
	{
		if (m_size > 0)
        {
            int index = m_head + (--m_size);
            if (index >= m_array.length) index -= m_array.length;
            return m_array[index];
        }
        return null;
	}

	private void increaseCapacity()
    {
        T [] newArray = (T[])new Object[m_array.length * 2];
        // Unwraps into the new array so head becomes 0. With length 4 and head 3, one item is
        // copied from the end, then three from the front.
        if (m_head + m_size <= m_array.length)
        {
            System.arraycopy(m_array, m_head, newArray, 0, m_size);
        }
        else
        {
            int len1 = m_array.length - m_head;
            int len2 = m_size - len1;
            System.arraycopy(m_array, m_head, newArray, 0, len1);
            System.arraycopy(m_array, 0, newArray, len1, len2);
        }
        m_array = newArray;
        m_head = 0;
    }
}
