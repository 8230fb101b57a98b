/*
 * Declares an empty class with no fields or methods.
 */
package tcf;

class Movement
{
}
