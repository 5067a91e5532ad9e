/*
 * Widget provider relying entirely on WBase, with kind code 6.
 */
package com.rentatia.magi;

public class WVentas extends WBase  { int kind() { return 6; } }
