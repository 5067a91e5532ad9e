/*
 * Widget provider relying entirely on WBase, of kind W.NUC.
 */
package com.rentatia.magi;

public class WNucleos extends WBase { int kind() { return W.NUC; } }
