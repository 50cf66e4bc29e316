package com.fenriria.ui.projects

import cafe.adriel.voyager.navigator.Navigator

internal class ChildSelectedHandler(
    private val navigator: Navigator,
    private val args: TOCChildrenArgs
) : (String) -> Unit {
    /**
     * Keeps bookId and contentId from the current args, so each selection pushes another screen.
     */
    override fun invoke(childId: String) {
        // Navigate to the child screen with the selected childId
        navigator.push(TOCChildrenScreen(TOCChildrenArgs(args.bookId, args.contentId, childId)))
    }
}
