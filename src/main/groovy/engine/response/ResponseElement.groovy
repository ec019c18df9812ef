/*
 * Wraps one node of an embedded response so that IResponse add calls can hand it back as the
 * parent for later additions.
 */
package engine.response

class ResponseElement {
    Object embElement

    static ResponseElement typeEmbedded(Object element) {
        return new ResponseElement(embElement: element)
    }
}
