/*
 * Widget provider of kind W.VOZ, for which WBase.onUpdate skips W.later.
 */
package com.rentatia.magi;

public class WVoz extends WBase { int kind() { return W.VOZ; } }
