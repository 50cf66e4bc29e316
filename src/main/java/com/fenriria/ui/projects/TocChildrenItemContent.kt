/*
 * Draws one child entry of a table-of-contents list. It chooses the table cell that styles the
 * child. It wraps a TocChildCell in boxes, and the inner box records its measured height. The cell
 * gets a handler that pushes a children screen for the tapped child id.
 */
package com.fenriria.ui.projects

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import com.fenriria.database.models.BookModel
import com.fenriria.database.models.Children
import com.fenriria.database.models.TOC_Data

@Composable
fun TocChildrenItemContent(
    items: List<Children>,
    tocFound: TOC_Data?,
    bookId: String?,
    navController: Navigator,
    args: TOCChildrenArgs,
    bookModel: BookModel?,
    index: Int
) {
       // Throws if index is outside items, so the caller must pass an index taken from this list.
       val child = items[index]
       // The child's own cell wins. Otherwise the nearest parent cell from the TOC is used,
       // falling back to the child's default cell when there is no TOC or no match. In that
       // fallback a null child id throws at the !!.
       val tableCell = if (child.isTableCellProvided()) {
           // A specific component is defined
           child.getDefaultOrTableCell()
       } else {
           // A specific component is NOT set. Pick it from the TOC.
           tocFound?.findImmediateParentTableCell(child.id!!) ?: child.defaulttablecell
       }
       // Initialize height state for tracking
       val childHeight = remember { mutableStateOf(0.dp) }
       val localDensity = LocalDensity.current

       Box (
           modifier = Modifier, contentAlignment = Alignment.TopStart) {
           Box(
               modifier = Modifier // Directly use onGloballyPositioned to get height
                   .then(
                       Modifier.onGloballyPositioned(
                           // Listener that records the measured height
                           onGloballyPositioned = remember(localDensity) {
                               // Remembered per density, so one listener instance survives
                               // recompositions until the density changes.
                               TocChildrenHeightListener(localDensity, childHeight)
                           }
                       )
                   ), contentAlignment = Alignment.TopStart) {
               // Access control from the book model overrides the child's own.
               TocChildCell(
                   tableCell.backgroundImageUrl,
                   tableCell.backgroundColor.toString(),
                   child.type.toString(),
                   bookId.toString(),
                   child.id.toString(),
                   tableCell,
                   child,
                   remember(navController, args) {
                       // Keyed on navigator and args, so a new handler is built only when either
                       // changes. The pushed screen keeps args' book and content ids and adds the
                       // tapped child id.
                       ChildSelectedHandler(
                           navController,
                           args
                       )
                   },
                   accessControl = bookModel?.findAccessControlByChildId(child.id.toString()) ?: child.accessControl,
                   dataMap = child.dataMap)
           }
       }
}
