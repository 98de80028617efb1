package com.soltavio.wsl.sdk.internal.net.convert

import kotlin.reflect.KClass

/**
 * Declares, on a function, the type that the envelope's `data` is read as.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EnvelopeData(val value: KClass<*>)
