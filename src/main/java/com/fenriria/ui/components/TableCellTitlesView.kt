/*
 * Draws up to three text labels for one table cell, with placement and styling taken from a
 * TableCell model. TableCellTitlesView overlays the labels in a single Box and places each one by
 * its own alignment value. The second and third labels appear only when the cell's flags allow
 * them. Every label goes through LabelText, which builds its style from the Label model, the
 * current screen density and whether the device counts as a tablet. TableCellTitlesViewOld instead
 * stacks equal-weight rows in a Column and reads colour and font size straight from the cell's
 * fields.
 */
package com.fenriria.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenriria.database.models.Label
import com.fenriria.database.models.TableCell
import com.fenriria.database.models.toBoxAlignment
import com.fenriria.utils.extensions.isTablet
import com.fenriria.utils.extensions.toTextAlign
import com.fenriria.utils.extensions.toTextStyle

@Composable
fun TableCellTitlesView(
    modifier: Modifier = Modifier,
    tableCell: TableCell,
    firstLabel: String,
    secondLabel: String,
    thirdLabel: String,
) {
    val localDensity = LocalDensity.current
    // Box children overlap, so a label never pushes another down; two labels with the same
    // alignment draw on top of each other. With the threshold below, a density of 2.0 gets 8.dp
    // above and below, while 3.0 gets none.
    Box(
        modifier = modifier
            .fillMaxSize()
            // Low-density screens get extra vertical padding
            .padding(vertical = if (localDensity.density < 2.325) 8.dp else 0.dp)
    ) {
        LabelText(
            labelModel = tableCell.mainLabel,
            modifier = Modifier
                .fillMaxWidth()
                .align(tableCell.mainLabelBoxAlignment.toBoxAlignment()),
            text = firstLabel
        )

        // Whether a slot is drawn depends only on the cell's flag, not on the string, so an empty
        // secondLabel still produces an empty Text when the flag is set.
        if (tableCell.canShowSecondaryLabel) {
            LabelText(
                labelModel = tableCell.secondaryLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(tableCell.secondaryLabelBoxAlignment.toBoxAlignment()),
                text = secondLabel
            )
        }

        if (tableCell.canShowThirdLabel) {
            LabelText(
                labelModel = tableCell.thirdLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(tableCell.thirdLabelBoxAlignment.toBoxAlignment()),
                text = thirdLabel
            )
        }

    }
}

/**
 * labelModel may be null and is passed to toTextStyle without a check, because that extension is
 * declared on the nullable type.
 */
@Composable
fun LabelText(
    labelModel: Label?,
    text: String,
    modifier: Modifier = Modifier
) {
    val localDensity = LocalDensity.current
    val context = LocalContext.current

    Text(
        text = text,
        modifier = modifier,
        style = labelModel.toTextStyle(
            currentDensity = localDensity,
            isTablet = isTablet(context)
        )
    )
}

@Deprecated("Deprecated, OLD APPROACH")
@Composable
fun TableCellTitlesViewOld(
    modifier: Modifier = Modifier,
    tableCell: TableCell,
    firstLabel: String,
    secondLabel: String,
    thirdLabel: String
) {
    // Each visible row has weight 1f, so the rows share the height equally: with both optional
    // labels shown, each takes a third; with neither, the first label's row fills the column.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // The first label sits at the top of its row when a third label follows, and is
            // centred vertically otherwise. parseColor throws IllegalArgumentException on a colour
            // string it cannot parse. textAlign is null when the label or its alignment is
            // missing, so Text falls back to its default.
            Text(
                text = firstLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(
                        if (tableCell.canShowThirdLabel) {
                            Alignment.TopStart
                        } else {
                            Alignment.CenterStart
                        }
                    ),
                color = Color(
                    android.graphics.Color.parseColor(tableCell.mainFontColor)
                ),
                fontSize = tableCell.mainFontSize.sp,
                textAlign = tableCell.mainLabel?.labelAlignment?.toTextAlign()
            )
        }
        if (tableCell.canShowSecondaryLabel) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                Text(
                    text = secondLabel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.CenterStart),
                    color = Color(
                        android.graphics.Color.parseColor(tableCell.secondaryFontColor)
                    ),
                    fontSize = tableCell.secondaryFontSize.sp,
                    textAlign = tableCell.secondaryLabel?.labelAlignment?.toTextAlign()
                )
            }
        }
        if (tableCell.canShowThirdLabel) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // The third label is pinned to the bottom of its row, opposite the top-aligned
                // first label.
                Text(
                    text = thirdLabel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomStart),
                    color = Color(
                        android.graphics.Color.parseColor(tableCell.thirdFontColor)
                    ),
                    fontSize = tableCell.thirdFontSize.sp,
                    textAlign = tableCell.thirdLabel?.labelAlignment?.toTextAlign()
                )
            }
        }

    }
}
