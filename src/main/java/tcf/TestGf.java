/*
 * Single-method predicate that tests whether a given guess factor qualifies.
 */
package tcf;

interface TestGf {
    boolean test(double gf);
}
