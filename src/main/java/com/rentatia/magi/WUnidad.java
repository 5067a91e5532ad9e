/*
 * Widget provider relying entirely on WBase, of kind W.UNI.
 */
package com.rentatia.magi;

public class WUnidad extends WBase  { int kind() { return W.UNI; } }
