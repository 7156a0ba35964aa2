package com.privivik.japanese.social.model

/**
 * Answer of view-notify; its content is not read.
 */
class ViewNotifyResponseObject
