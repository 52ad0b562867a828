/*
 * Contains only an empty abstract nested class, StyleEntry, and no fields.
 */
package res.style;

public abstract class StyleIds {

    public abstract static class StyleEntry {}
}
