/*
 * Shows a modal list of item schemas by name and reports the one the user taps. A tap on an entry
 * calls onDismiss first and then onItemClicked with that schema, while the Cancel row calls only
 * onDismiss. The preview renders the dialog with two sample schemas.
 */
package com.fenriria.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.fenriria.database.models.ItemsSchemasModel

/**
 * The caller owns visibility: the Compose Dialog stays on screen while this function is composed,
 * so onDismiss must take it out of composition.
 */
@Composable
fun ItemRecordSuggestionDialog(onDismiss: () -> Unit, itemSchemasToSuggest:List<ItemsSchemasModel>, onItemClicked: (ItemsSchemasModel) -> Unit,   isTestMode: Boolean = false
) {
    // A back press or a tap outside the dialog also goes to onDismiss, with no selection reported.
    Dialog(onDismissRequest = onDismiss) {
        // fillMaxHeight(0.5f) limits the panel to half of the height the dialog window offers.
        Column (modifier = Modifier
            .fillMaxHeight(0.5f)
            .background(Color.White)
            .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Text("Suggest A Location",  Modifier.fillMaxWidth().padding(bottom = 8.dp), color = Color.Black,
                fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

            // weight(1f) gives the list only the space left after the title and Cancel row, so a
            // long list scrolls and Cancel stays visible.
            LazyColumn (modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)){
                // The index is ignored, and an empty list leaves only the title and Cancel.
                itemsIndexed(itemSchemasToSuggest)
                {_, item ->
                    // Selecting an item closes the dialog before reporting the choice
                    Box(modifier = Modifier.clickable(onClick = {onDismiss() ; onItemClicked(item)}) ){
                        // A schema with a null name still gets a clickable row, with an empty
                        // label.
                        Text(item.name ?: "", color = Color.Black)
                    }
                }
            }

            //Cancel Button
            Row (modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { onDismiss()})
                .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center)
            {
                Text("Cancel", color = Color.Black)
            }
        }
    }
}

@Composable
@Preview
fun ItemRecordSuggestionPreview(){
    Column(
        modifier = Modifier.height(500.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // isTestMode is left at its default of false here.
        com.fenriria.ui.map.ItemRecordSuggestionDialog(onDismiss = {},
            itemSchemasToSuggest = listOf(
                ItemsSchemasModel(name = "Item 1", id = "123"),
                ItemsSchemasModel(name = "Item 2", id = "124")
            ),
            onItemClicked = {}
        )
    }
}
