/*
 * Widget provider relying entirely on WBase, of kind W.CITA.
 */
package com.rentatia.magi;

public class WCita extends WBase   { int kind() { return W.CITA; } }
