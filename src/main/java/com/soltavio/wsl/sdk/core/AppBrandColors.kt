/*
 * Optional brand color strings, with a method that turns whatever is set into a light, mid, deep
 * triple.
 */
package com.soltavio.wsl.sdk.core

data class AppBrandColors(
    val light: String? = null,
    val mid: String? = null,
    val deep: String? = null,
    val primary: String? = null,
    val primaryDark: String? = null,
    val primaryLight: String? = null,
) {
    fun resolveColorTriple(): Triple<String, String, String>? {
        // Each slot takes its own trimmed value, else the matching primary one, so mid "" and
        // primary "#222" gives mid "#222".
        val mid = firstNonBlank(mid, primary)
        val light = firstNonBlank(light, primaryLight)
        val deep = firstNonBlank(deep, primaryDark)
        if (mid == null && light == null && deep == null) return null
        // Missing slots borrow from the others, so with only light "#eee" all three become "#eee";
        // the null check above means each chain ends on a non-null value.
        return Triple(
            first = light ?: mid ?: deep!!,
            second = mid ?: light ?: deep!!,
            third = deep ?: mid ?: light!!,
        )
    }

    private companion object {
        fun firstNonBlank(vararg values: String?): String? = values.firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf { it.isNotEmpty() }
        }
    }
}
