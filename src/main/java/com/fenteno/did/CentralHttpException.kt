package com.fenteno.did

/** Carries the HTTP status code of a failed central server response. */
class CentralHttpException(val code:Int,message:String):Exception(message)
