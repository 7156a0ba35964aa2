package com.privivik.japanese.social.model

/**
 * The viewer's follow of a category; only its presence is checked (present = followed).
 */
class UserFollow
