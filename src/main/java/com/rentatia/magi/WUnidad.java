/*
 * Widget provider relying entirely on WBase, with kind code 8.
 */
package com.rentatia.magi;

public class WUnidad extends WBase  { int kind() { return 8; } }
