/*
 * Tells whether a string is null or holds only whitespace, so "  " counts as empty.
 */
package helpers.classHelpers

class StringHelper {
    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty()
    }
}
