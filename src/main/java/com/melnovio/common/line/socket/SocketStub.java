/*
 * Empty public class with no fields, constructors or methods beyond the defaults.
 */
package com.melnovio.common.line.socket;

public class SocketStub {
}
