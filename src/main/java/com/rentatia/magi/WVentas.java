/*
 * Widget provider relying entirely on WBase, of kind W.VEN.
 */
package com.rentatia.magi;

public class WVentas extends WBase  { int kind() { return W.VEN; } }
