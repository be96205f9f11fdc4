// Stand-in for Play Games services' Leaderboard.
package com.google.android.gms.games.leaderboard;

public final class Leaderboard {}
