// Stand-in for Play services' Api: a service that a client is built with.
package com.google.android.gms.common.api;

public final class Api {}
