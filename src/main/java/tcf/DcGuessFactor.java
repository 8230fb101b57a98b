/*
 * Stores each learned (feature vector, guess factor) sample as an Item in a binary tree. A leaf
 * splits once it holds more than NODE_ITEM_LIMIT items. Queries descend to the leaf that holds the
 * query vector and weigh only that leaf's items by weighted distance. learn adds each item to both
 * the tree and a FIFO queue; once the queue passes LRU_ITEM_LIMIT, its oldest item is dropped from
 * both. The tree and queue live in StaticStore under keys built from the node name, so a later
 * instance with that name keeps the same data.
 */
package tcf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// dynamic clustering learner
class DcGuessFactor implements GfBase{

    /**
     * predict keeps N_TOP neighbours and bestList keeps N_TOP+1.
     */
    public static final int NODE_ITEM_LIMIT = 59;
    public static final int LRU_ITEM_LIMIT = 15000;
    public static final int N_TOP = 30;

    DcGuessFactor(String nodeName)
    {
        Debug.printf("DcGuessFactor(%s)\n", nodeName);
            
        // Field initialisers run before this body, so the fresh root and queue stored in the else
        // branch are non-null; stored ones, when present, replace them.
        if (StaticStore.get(nodeName + ".dcroot") != null)
        {
            m_root = (Node) StaticStore.get(nodeName + ".dcroot");
            m_lru = (DeQueue<Item>) StaticStore.get(nodeName + ".dclru");
            Debug.printf("%s LRU contains %d items\n", nodeName, m_lru.size());
        }
        else
        {
            StaticStore.put(nodeName + ".dcroot", m_root);
            StaticStore.put(nodeName + ".dclru", m_lru);
        }
        // Index i scales feature i in every distance, so gfData must have at least seven entries;
        // the zero at index 1 drops that feature from distances and from split choice.
        m_weight = new double [] {1/8., 0, 2/3., 0.01 , 0.02, 1./2, 1/250.};
    }

    @Override
    public void learn(double [] gfData, double guessFactor)
    {
        Item item = new Item();
        item.m_gfData = gfData;
        item.m_gf = guessFactor;

        m_root.add(item);
        
        // add to LRU
        m_lru.addTail(item);
        // One eviction per call is enough because each call adds one item; with a limit of 15000,
        // the 15001st call removes the first item learned.
        if (m_lru.size() > LRU_ITEM_LIMIT)
        {
            item = m_lru.removeHead();
            m_root.remove(item); // remove item from tree
        }
    }

    /**
     * Weights every item in the leaf by the reciprocal of its squared weighted distance, where the
     * 1e-6 caps an exact match at 1e6, then scales by the reciprocal of the summed weights.
     */
    public void orig_predict(double [] gfData, Prediction prediction)
    {
        
        Node node = m_root.findNode(gfData);
        
        prediction.clear();

        double lh = 0;
        for (Item item : node.m_items) {
            double dist = 0;
            
            for (int i = 0; i<m_weight.length; ++i) {
                double d = (gfData[i] - item.m_gfData[i])*m_weight[i];
                
                dist += d * d;
            }
            double g = 1 / (dist + 1e-6);
            prediction.addGf(item.m_gf, g);
            lh += g;
        }
        if (lh > 0) prediction.scale(1/lh);
    }
    
    
    @Override
    public void predict(double [] gfData, Prediction prediction)
    {
        // KNN smoothing over the N_TOP nearest items
        Node node = m_root.findNode(gfData);

        prediction.clear();

        double lh = 0;
        // Holds at most N_TOP weighted items: an item enters while the queue is short or when its
        // weight is at least the head's, and any overflow removes the head.
        OrderedQueue<Double, Item> kn = new OrderedQueue<Double, Item>();
        for (Item item : node.m_items) {
            double dist = 0;
            
            double d;
            for (int i = 0; i<m_weight.length; ++i) {
                d = (gfData[i] - item.m_gfData[i])*m_weight[i];
                dist += d * d;
            }
            
            // The squared distance is not rooted here, unlike in best and bestList, so the weight
            // falls with the square of the distance.
            double g = 1 / (dist + 1e-6);
            if (kn.size() < N_TOP || g >= kn.peek().x)
                kn.add(g, item);
            if (kn.size() > N_TOP)
                kn.remove();
        }

        // collect top k
        Pair<Double, Item> top;
        while ((top = kn.remove()) != null) {
            prediction.addGf(top.y.m_gf, top.x);
            lh += top.x;
        }

        if (lh > 0) 
            prediction.scale(1/lh);
    }

    /**
     * Returns the guess factor of the nearest item; strict comparison keeps the first of equally
     * near items, and an empty leaf yields 0.5.
     */
    public double oldbest(double [] gfData, double bulletSize)
    {
        Node node = m_root.findNode(gfData);

        Item bs = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (Item item : node.m_items) {
            double dist = 0;
            
            for (int i = 0; i<m_weight.length; ++i) {
                double d = (gfData[i] - item.m_gfData[i])*m_weight[i];
                
                dist += d * d;
            }
            dist = Math.sqrt(dist);
            if (bs == null || bestDist > dist) {
                bs = item;
                bestDist = dist;
            }
        }
        if (bs == null) return 0.5;
        return bs.m_gf;
    }

    @Override
    public double best(double [] gfData, double bulletSize, TestGf test)
    {
        Node node = m_root.findNode(gfData);

        // Bins per unit guess factor, 5/bulletSize floored at 10; bulletSize 0.25 gives width 20
        // and 31 bins, with the extra 11 adding margin around 0..1.
        double width = Math.max(10., 10 / (2*bulletSize));
        int bins = 11 + (int)width;
        double [] bs = new double [bins];
        for (Item item : node.m_items) {
            if (test != null && !test.test(item.m_gf)) continue;
            
            double dist = 0;
            
            for (int i = 0; i<m_weight.length; ++i) {
                double d = (gfData[i] - item.m_gfData[i])*m_weight[i];
                
                dist += d * d;
            }
            dist = Math.sqrt(dist);
            // With width 20, guess factor 0.5 lands in bin 5+10 = 15; out-of-range bins are logged
            // and clamped. Each item adds 1/(distance+0.001), so an exact match adds 1000.
            int index = 5 + (int)(item.m_gf * width);
            if (index < 0 || index >= bs.length) 
            {
                Debug.printf("index out of range: %d (0..%d) gf=%g\n",
                    index, bs.length-1, item.m_gf);
                index = Math.max(0, Math.min(index, bs.length-1));
            }
            bs[index] += 1/(dist+0.001);
        }
        int best = -1;
        double bestSum = 0;
        // Scores each run of 10 adjacent bins. Ties keep the earlier run. Bins i..i+9 hold gf
        // (i-5)/width up to (i+5)/width: with width 20, a best run starting at i=10 returns its
        // centre 10/20 = 0.5.
        for (int i = 0; i<bins-10; ++i)
        {
            double sum = 0;
            for (int j = 0; j<10; ++j)
                sum += bs[i+j];
            if (sum > 0 && (best < 0 || bestSum < sum))
            {
                best = i;
                bestSum = sum;
            }
        }
        // No weighted bin, as with an empty leaf or every item rejected by test, gives the centre
        // 0.5.
        if (best < 0) return 0.5;
        return best / width;
    }
    
    @Override
    public double[][] bestList(double [] gfData)
    {
        Node node = m_root.findNode(gfData);
        assert (node != null);

        // top 30 list
        double [] w = new double[N_TOP+1];
        // The parallel arrays keep up to N_TOP+1 weights and guess factors; worst is the smallest
        // kept weight and bestWeight the largest seen.
        double [] gfs = new double[N_TOP+1];
        int top = 0;
        double bestWeight = 0;
        double worst = 0;

        for (Item item : node.m_items) {
            double dist = 0;
            
            for (int i = 0; i<m_weight.length; ++i) {
                double d = (gfData[i] - item.m_gfData[i])*m_weight[i];
                
                dist += d * d;
            }
            dist = Math.sqrt(dist);
            double weight = 1 / (dist + 0.001);
            // Once the list is full, skips items weaker than the current minimum. The negated form
            // also rejects NaN.
            if (!(weight > 0 && (top < w.length || weight >= worst))) continue;

            // When the list is full, the minimum's slot takes the last entry, freeing the last
            // slot for the new item; worst is then recomputed.
            if (top >= w.length) for (int x = 0; x<top; ++x)
            if (w[x] == worst)
            {
                --top;
                w[x] = w[top];
                gfs[x] = gfs[top];
                break;
            }
            w[top] = weight;
            gfs[top] = item.m_gf;
            ++top;
            if (bestWeight < weight) bestWeight = weight;

            worst = Double.MAX_VALUE;
            for (int i=0; i<top; ++i) worst = Math.min(worst, w[i]);
        }
        // An empty leaf yields a single entry: guess factor 0.5 with weight 1.
        if (top == 0)
        {
            w[top] = 1;
            gfs[top] = 0.5;
            ++top;
            bestWeight = 1;
        }
        // Row 0 holds guess factors, and row 1 holds the weights divided by the largest, so the
        // strongest entry scores 1.
        double [][] result = new double [2][top];
        for (int i=0; i<top; ++i)
        {
            result[0][i] = gfs[i];
            result[1][i] = w[i] / bestWeight;
        }
        return result;
    }
    
    class Item {
        double [] m_gfData;
        double    m_gf;
    }
    
    /**
     * A leaf has null children and its own item list. After splitNode it routes by m_dim and
     * m_value, and its list becomes null, so only leaves returned by findNode have items to read.
     */
    class Node {
        int    m_dim = -1;
        double m_value = 0;

        Node m_parent;
        Node m_a = null;
        Node m_b = null;
        
        List<Item> m_items = new ArrayList<Item>();

        Node(Node parent)
        {
            m_parent = parent;
        }

        void add(Item item)
        {
            if (m_a != null)
            {
                // Values below the split go to m_a and the rest to m_b. findNode and splitNode use
                // the same rule, which lets remove find the leaf an item sits in.
                if (item.m_gfData[m_dim] < m_value) m_a.add(item);
                else m_b.add(item);
            }
            else
            {
                m_items.add(item);
                
                if (m_items.size() > NODE_ITEM_LIMIT) // magic number for data structure, not the best place to put this code
                {
                    // force a node split to distribute data items
                    autoSplitNode();
                }
            }
        }

        void remove(Item item)
        {
            // Searches from the tree root rather than this node, and removes by identity because
            // Item keeps Object's equals; falling below 19 items only logs a message.
            Node node = m_root.findNode(item.m_gfData);
            if (node != null) 
            {
                node.m_items.remove(item);
                if (node.m_items.size() < 19) // about a third of NODE_ITEM_LIMIT
                    Debug.println("Node probably needs to be collapsed or re-segmented");
            }
        }

        Node getSibling()
        { // get the other child
            if (m_parent == null) return null;
            if (m_parent.m_a == this) return m_parent.m_b;
            return m_parent.m_a;
        }

        Node findNode(double [] p)
        {
            if (m_a == null) return this;
            if (p[m_dim] < m_value) return m_a.findNode(p);
            else return m_b.findNode(p);
        }

        /**
         * Valid only on an unsplit leaf; existing items move into the new children by the same
         * comparison as add.
         */
        void splitNode(int dim, double value)
        {
            assert (m_a == null);
            assert (m_b == null);
            assert (m_dim < 0);
            assert (m_value == 0.0);
            m_dim = dim;
            m_value = value;
            
            m_a = new Node(this);
            m_b = new Node(this);

            // distribute m_items to a and b
            for (Item item : m_items)
            {
                if (item.m_gfData[dim] < value) m_a.m_items.add(item);
                else m_b.m_items.add(item);
            }
            
            m_items = null; // release item list at internal node
        }
        
        private void dumpNodePath()
        {
            if (m_parent != null)
                m_parent.dumpNodePath();
    
            Debug.printf("Node: %d : %g\n", m_dim, m_value);
        }
        
        void autoSplitNode()
        {
            double[] min, max;
            // Only the leading dimensions covered by both the items and m_weight are considered.
            int dims = Math.min(m_items.get(0).m_gfData.length, m_weight.length);
            min = new double[dims];
            max = new double[dims];

            Arrays.fill(min, Double.POSITIVE_INFINITY);
            Arrays.fill(max, Double.NEGATIVE_INFINITY);

            for (Item item : m_items) for (int i=0; i<dims; ++i)
            {
                if (min[i] > item.m_gfData[i]) min[i] = item.m_gfData[i];
                if (max[i] < item.m_gfData[i]) max[i] = item.m_gfData[i];
            }
            // find dimension with max weighted spread
            int bestDim = 0;
            // The axis with the largest weight-scaled range wins, with ties keeping the lower
            // index, and the split falls at the midpoint of that range. Example: dim 0 spanning
            // 2..10 scores 8/8 = 1 against 2/3 for dim 2 spanning 0..1, so the split is on dim 0
            // at 6. A zero range sends every item to m_b.
            for (int i=1; i<dims; ++i)
            {
                if ((max[bestDim] - min[bestDim])*m_weight[bestDim] <
                    (max[i] - min[i])*m_weight[i])
                    bestDim = i;
            }
            
            // sorted copy of the values along the split axis
            double [] dv = new double[m_items.size()];
            for (int i = 0; i<m_items.size(); ++i)
                dv[i] = m_items.get(i).m_gfData[bestDim];
            Arrays.sort(dv);
            
            // split at the middle of the range
            splitNode(bestDim, (min[bestDim] + max[bestDim])/2);
        }
        
    }
    
    
    // root of the item tree
    Node m_root = new Node(null);
    
    // LRU
    DeQueue<Item> m_lru = new DeQueue<Item>();
    
    // distance coefficient
    double [] m_weight;
}
