/*
 * Widget provider relying entirely on WBase, with kind code 3.
 */
package com.rentatia.magi;

public class WCita extends WBase   { int kind() { return 3; } }
