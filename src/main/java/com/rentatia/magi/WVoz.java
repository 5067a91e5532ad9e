/*
 * Widget provider of kind 4, for which WBase.onUpdate skips W.later.
 */
package com.rentatia.magi;

public class WVoz extends WBase { int kind() { return 4; } }
