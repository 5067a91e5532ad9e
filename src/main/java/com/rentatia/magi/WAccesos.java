package com.rentatia.magi;

// ─── Los accesos directos ─────────────────────────────────────────────────
public class WAccesos extends WBase { int kind() { return W.ACC; } }
