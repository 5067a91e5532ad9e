/*
 * Widget provider relying entirely on WBase, of kind W.GAS.
 */
package com.rentatia.magi;

public class WGastos extends WBase { int kind() { return W.GAS; } }
