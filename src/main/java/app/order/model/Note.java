/*
 * Holds a note's code, read directly or through getCode.
 */
package app.order.model;

public class Note {
    public String code;
    public Note() {}
    public Note(String label, String code) { this.code = code; }
    public String getCode() { return code; }
}
