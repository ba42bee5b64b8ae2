/*
 * Stand-in for svg-android's SVGParseException (the library is not served by any registry):
 * an unchecked exception for an SVG that can not be read or parsed. Written for this project
 * from its callers (CookieRenderer, StickersView, the parser d).
 */
package com.larvalabs.svgandroid;

public class SVGParseException extends RuntimeException {

    public SVGParseException(String message) {
        super(message);
    }

    public SVGParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
