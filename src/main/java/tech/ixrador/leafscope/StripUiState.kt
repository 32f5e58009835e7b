/*
 * Immutable strip texts and control flags; only the hint text is nullable.
 */
package tech.ixrador.leafscope

data class StripUiState(
    val titleText: String,
    val subtitleText: String,
    val showPause: Boolean,
    val controlsEnabled: Boolean,
    val hintText: String?,
    val volumeText: String,
)
