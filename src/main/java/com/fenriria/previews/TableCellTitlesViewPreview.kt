/*
 * Builds Compose previews that draw table cells inside fixed-height, bordered boxes, comparing
 * TableCellTitlesViewOld with TableCellTitlesView and showing label styling. A white base cell is
 * copied into shorter variants, which are grouped in maps keyed by a caption. Each preview walks
 * its map in insertion order. For each entry it prints the caption, sizes a Box from the cell's
 * own height and background colour, and renders the titles view inside it with three fixed label
 * strings.
 */
package com.fenriria.previews

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.fenriria.database.models.Label
import com.fenriria.database.models.TableCell
import com.fenriria.ui.components.TableCellTitlesView
import com.fenriria.ui.components.TableCellTitlesViewOld

/**
 * Every other cell here is a copy of this one, so a change to it reaches all three previews.
 */
private val basicTableCell = TableCell(
        backgroundColor = "#FFFFFF", backgroundImageUrl = "", cellHeight = 72, layout = "OneLine", showIcon = false,
        mainLabel = Label(fontColor = "#000000", fontSize = 16.0, text="__name__"), iconUrl = ""
)
/**
 * Only the height changes, from 72 to 32; colour, layout and main label come from the base cell.
 */
val basicTableCellWithLowHeight = basicTableCell.copy(cellHeight = 32)

// Cells whose label text is too large to fit in the cell height
val tableCellsWithBadHeight = mapOf(
        "Single Line" to basicTableCellWithLowHeight.copy(
                mainLabel = Label(fontColor = "#000000", fontSize = 25.0, text="__name__"),
                secondaryLabel = Label(fontColor = "#000000", fontSize = 25.0, text="__name__")
        ),
        "Two Line" to basicTableCellWithLowHeight.copy(
                layout = "TwoLine",
                mainLabel = Label(fontColor = "#000000", fontSize = 25.0, text="__name__"),
                secondaryLabel = Label(fontColor = "#000000", fontSize = 25.0, text="__name__")
        ),
        "Three Line" to basicTableCellWithLowHeight.copy(
                layout = "ThreeLine",
                mainLabel = Label(fontColor = "#000000", fontSize = 25.0, text="__name__"),
                secondaryLabel = Label(fontColor = "#000000", fontSize = 25.0, text="__name__"),
                thirdLabel = Label(fontColor = "#000000", fontSize = 25.0, text="__name__")
        )
)

/**
 * Reads the same map as TableCellTitlesViewOverflowPreview, so the old and new components can be
 * compared on identical input.
 */
@Preview
@Composable
fun TableCellTitlesViewOverflowOldPreview() {
    // The map comes from mapOf, so rows appear in declaration order: Single Line, Two Line, Three
    // Line.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        tableCellsWithBadHeight.forEach { (key, value) ->
            Text(
                    modifier = Modifier.padding(10.dp),
                    text = "➡ " + key
            )

            // If cellHeight is null, `!!` throws NullPointerException, and parseColor throws
            // IllegalArgumentException on a colour string it can't parse. For every cell here,
            // "#FFFFFF" parses to white and the height is 32 dp. The 1 dp black border marks the
            // cell's edge, so any text drawn past it stays visible.
            Box(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(value.cellHeight!!.toInt().dp)
                            .background(Color(android.graphics.Color.parseColor(value.backgroundColor)))
                            .border(1.dp, Color.Black)
            ) {
                // All three strings are passed in every row, so the rows differ only in the cell
                // they render.
                TableCellTitlesViewOld(Modifier, value, "First Label", "Second Label", "Third Label")
            }
        }
    }
}

/**
 * Mirrors TableCellTitlesViewOverflowOldPreview line for line except for the component called, so
 * both bodies must change together.
 */
@Preview
@Composable
fun TableCellTitlesViewOverflowPreview() {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        tableCellsWithBadHeight.forEach { (key, value) ->
            Text(
                    modifier = Modifier.padding(10.dp),
                    text = "➡ " + key
            )

            Box(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(value.cellHeight!!.toInt().dp)
                            .background(Color(android.graphics.Color.parseColor(value.backgroundColor)))
                            .border(1.dp, Color.Black)
            ) {
                TableCellTitlesView(Modifier, value, "First Label", "Second Label", "Third Label")
            }
        }
    }
}


/**
 * Shows each combination of bold, italic and underline on one main label in a 32 dp cell.
 */
@Preview
@Composable
fun TableCellTitlesTextCustomizationsPreview() {
    // Equal in content to basicTableCellWithLowHeight but built locally.
    val cell = basicTableCell.copy(cellHeight = 32)

    // Each entry replaces the whole main label, so any Label field not named here takes the Label
    // constructor's default instead of the base cell's colour and text.
    val textCustomizations = mapOf(
            "simple" to cell.copy(mainLabel = Label(fontSize = 22)),
            "bold" to cell.copy(mainLabel = Label(fontSize = 22, bold = true)),
            "italic" to cell.copy(mainLabel = Label(fontSize = 22, italic = true)),
            "underline" to cell.copy(mainLabel = Label(fontSize = 22, underline = true)),
            "bold+italic" to cell.copy(mainLabel = Label(fontSize = 22, italic = true, bold = true)),
            "bold+underline" to  cell.copy(mainLabel = Label(fontSize = 22, bold = true, underline = true)),
            "italic+underline" to cell.copy(mainLabel = Label(fontSize = 22, italic = true, underline = true)),
            "bold+italic+underline" to cell.copy(mainLabel = Label(fontSize = 22, italic = true, bold = true, underline = true))
    )

    // Rows follow the map's declaration order, from "simple" down to "bold+italic+underline".
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        textCustomizations.forEach { (key, value) ->
            Text(
                    modifier = Modifier.padding(10.dp),
                    text = "➡ " + key
            )

            // The same height and colour conversions as the overflow previews apply here, with the
            // same exceptions on a null height or an unparseable colour.
            Box(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(value.cellHeight!!.toInt().dp)
                            .background(Color(android.graphics.Color.parseColor(value.backgroundColor)))
                            .border(1.dp, Color.Black)
            ) {
                // Unlike the overflow previews, only the new component is shown here.
                TableCellTitlesView(Modifier, value, "First Label", "Second Label", "Third Label")
            }
        }
    }
}
