/*
 * Declares an empty public class with no fields or methods.
 */
package ZenteTec.element.Textile;

public class TagRange {

}
