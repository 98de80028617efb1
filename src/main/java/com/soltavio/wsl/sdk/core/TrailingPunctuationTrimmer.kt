/*
 * Returns a regex match's text without trailing periods, commas or semicolons.
 */
package com.soltavio.wsl.sdk.core

internal object TrailingPunctuationTrimmer : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value.trimEnd('.', ',', ';')
}
