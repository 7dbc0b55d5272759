/*
 * Click handler that runs tap, then passes other.id to onOpenReview.
 */
package ru.eldeto.app.ui.screens

private class OpenReviewAction(
    private val tap: () -> Unit,
    private val onOpenReview: (Int) -> Unit,
    private val other: RvOther,
) : () -> Unit {
    override fun invoke() {
        tap(); onOpenReview(other.id)
    }
}
