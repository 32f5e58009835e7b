/*
 * Possible pack test outcomes; stored lines are matched by name, so a rename makes older lines
 * unreadable.
 */
package tech.ixrador.leafscope

enum class PackVerdict {

    MODULE_SWAP_WORTH_IT,

    UNIFORM_AGING,

    INCONCLUSIVE,
}
