/*
 * The sealed root of what DisplayRulesViewModel tells the UI to show next.
 */
package app.display

sealed class DisplayState
