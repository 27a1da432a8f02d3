/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package text;

public abstract class TextBase {
}
