/*
 * Widget provider relying entirely on WBase, with kind code 1.
 */
package com.rentatia.magi;

public class WNucleos extends WBase { int kind() { return 1; } }
