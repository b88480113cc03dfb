package com.callador.peco.event

/** Posted when a favourite was saved: movie lists reload. */
class FavoriteSuccess

/** Posted when a movie page should take its player back. */
class RestorePlayerEvent
