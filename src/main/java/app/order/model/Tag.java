/*
 * Holds a tag's label as a public field.
 */
package app.order.model;

public class Tag {
    public String label;
    public Tag(String color, String label) { this.label = label; }
}
