/*
 * Widget provider relying entirely on WBase, with kind code 7.
 */
package com.rentatia.magi;

public class WGastos extends WBase { int kind() { return 7; } }
