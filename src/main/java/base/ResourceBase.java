/*
 * Declares an abstract class with no members of its own.
 */
package base;

public abstract class ResourceBase {
}
