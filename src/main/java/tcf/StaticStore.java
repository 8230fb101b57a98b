/*
 * Keeps a global string-keyed map in a static field, so stored objects outlive the instances that
 * put them there; get returns null for unknown keys.
 */
package tcf;

import java.util.HashMap;

class StaticStore {
    static HashMap m_store = new HashMap();

    static Object get(String key) {
        return m_store.get(key);
    }

    static void put(String key, Object value) {
        m_store.put(key, value);
    }
}
