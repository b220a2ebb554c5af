/*
 * Inherits all behaviour from FocusInterface, adding no members of its own.
 */
package com.solravo.bradelio.protocol.focus;

public class Focus35 extends FocusInterface {
}
