/*
 * Shows a searchable list of items that can be grouped three ways, with a header, a sort toggle
 * and a distance selector at the bottom. The screen only reads state from ItemsViewModel
 * (filteredPostData, search, filterState, distanceTypeState) and writes back to it: search text
 * goes into search, and the buttons call toggleFilterType and changeDistanceType, so the view
 * model does all filtering and grouping. For each row, the item's schema comes from the
 * activity-scoped ItemsSchemasVM and its stored ItemDto from the offline DAO through
 * rememberItemDto. getTableCell then picks the cell layout from schema variants. A tap is passed
 * through detailsVM.checkForAccessControl before it opens the details screen or the map screen.
 */
package com.fenriria.ui.items

import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.models.DistanceType
import com.fenriria.database.models.FilterType
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.database.models.TableCell
import com.fenriria.database.models.findMapSection
import com.fenriria.database.models.matchesConditions
import com.fenriria.offline.ItemDto
import com.fenriria.offline.ItemFinalized
import com.fenriria.ui.components.CellIcon
import com.fenriria.ui.components.TableCellTitlesView
import com.fenriria.ui.home.AppProfileImage
import com.fenriria.ui.home.CreateHeaderImage
import com.fenriria.ui.home.HomeSection
import com.fenriria.ui.map.AppLatLng
import com.fenriria.ui.map.MapPageScreen
import com.fenriria.ui.profile.ProfileScreen
import org.json.JSONObject

/**
 * The opt-in is needed for stickyHeader, which the by-schema grouping below uses to pin each
 * group's header while its rows scroll.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ItemsPage(section: HomeSection? = null) {
    val navigator = LocalNavigator.currentOrThrow
    // The as cast throws if the hosting activity is not an AppCompatActivity. The activity then
    // serves as the ViewModelStoreOwner, so the config and schema view models are shared by every
    // screen in that activity.
    val activity = LocalActivity.current as AppCompatActivity

    val appConfigViewModel = viewModel<AppConfigViewModel>(viewModelStoreOwner = activity)
    val appConfig by appConfigViewModel.state.observeAsState(AppConfigState.Loading)

    val appConfigData = appConfig.data()
    // Comparing with == true turns a null config, such as while the state is still Loading, into
    // false, so the profile button stays hidden until config data arrives.
    val showProfileButton = appConfigData?.showProfileButton(section, navigator) == true

    val mainState by appConfigViewModel.state.observeAsState(AppConfigState.Loading)
    val vm = viewModel<ItemsSchemasVM>(viewModelStoreOwner = activity)
    val home by vm.state.observeAsState(emptyList())
    // ItemsViewModel is scoped to the nearest provided owner rather than the activity, so its
    // search, sort and distance state belong to this screen's owner; composition fails at once if
    // no owner is provided.
    val storeOwner =
        LocalViewModelStoreOwner.current ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val itemVM = viewModel<ItemsViewModel>(viewModelStoreOwner = storeOwner)

    // Starting with an empty BySchemaName state lets the first frame render an empty grouped list
    // before the LiveData emits.
    val filteredPostData by itemVM.filteredPostData.observeAsState(GroupedItemsState.BySchemaName(emptyMap()))

    // This observes without an initial value and then applies !!, so distanceTypeState must
    // already hold a value when this first composes, or a NullPointerException is thrown.
    val sliderSelected = itemVM.distanceTypeState.observeAsState().value!!
    val schemaIdToNameMap by itemVM.schemaIdToNameMap.observeAsState(emptyMap())

    val searchTerm by itemVM.search.observeAsState("")
    val filterType by itemVM.filterState.observeAsState(FilterType.ByDistance)
    var searchText by remember { mutableStateOf("") }

    Box(
        modifier =
            Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.primary,
                            Color.Gray,
                        )
                    )
                )
    ) {
        Column {
            Box(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary)) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This empty 32dp box matches the 32dp profile button on the right, so the
                        // weighted header image stays centred whenever the button is shown.
                        if (showProfileButton) {
                            Box(modifier = Modifier.size(32.dp))
                        }
                        CreateHeaderImage(
                            Modifier
                                .height(35.dp)
                                .weight(1f)
                                .padding(start = 10.dp, end = 20.dp)
                        )
                        if (showProfileButton) {
                            IconButton(
                                onClick = { navigator.push(ProfileScreen()) },
                                modifier = Modifier.size(32.dp)
                            ) {
                                AppProfileImage(false, 32.dp)
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(5.dp))
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // The field is bound directly to the view model's search LiveData: each
                        // keystroke is written to search.value and read back through searchTerm,
                        // so the view model owns the text.
                        TextField(
                            value = searchTerm,
                            onValueChange = { itemVM.search.value = it },
                            modifier = Modifier
                                .weight(0.85f)
                                .padding(vertical = 0.dp),
                            readOnly = false,
                            placeholder = { Text(text = "Search") },
                            trailingIcon = {
                                if (searchTerm.length > 0) Icon(
                                    modifier = Modifier.clickable {
                                        // Clearing writes an empty string to search.value, which
                                        // also empties the field, because the field shows
                                        // searchTerm.
                                        searchText = ""
                                        itemVM.search.value = ""
                                    },
                                    tint = Color(0xFFC2C2C2),
                                    contentDescription = "",
                                    imageVector = Icons.Filled.Cancel
                                )
                                else null

                            },
                            singleLine = true,
                            isError = false,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color(0xFFF2F2F2),
                                cursorColor = Color.Black,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent
                            ),
                            shape = RoundedCornerShape(8.dp)
                        )

                        Spacer(modifier = Modifier.weight(0.01f))
                        // Each press flips the view model's filter type, and the icon below
                        // follows filterType: the alphabet icon for ByName, the location arrow
                        // otherwise.
                        Button(
                            onClick = {
                                itemVM.toggleFilterType()
                            },
                            modifier = Modifier
                                .size(55.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFF2F2F2),
                                contentColor = Color.Black
                            ),
                            elevation = null,
                            contentPadding = PaddingValues(16.dp)
                        ) {
                            // Shows the current sort: by name or by distance.
                            Icon(
                                imageVector = if (filterType == FilterType.ByName) Icons.Filled.SortByAlpha else Icons.Filled.NearMe,
                                contentDescription = if (filterType == FilterType.ByName) "Sort by name" else "Sort by distance"
                            )
                        }
                    }

                }

            }
            // The view model decides the layout through the GroupedItemsState subtype. Each branch
            // takes weight(1f) so the list fills the space between the header and the distance
            // bar.
            when (val state = filteredPostData) {
                is GroupedItemsState.BySchemaName -> LazyColumn(modifier = Modifier.weight(1f)) {
                    // Every map entry becomes one sticky header followed by that entry's rows, in
                    // the map's iteration order.
                    state.map.entries.forEach {
                        stickyHeader {
                            // The header gets the schema id-to-name map together with the whole
                            // entry, so it can label the group by name rather than by key.
                            ItemsPageStickyHeader(schemaIdToNameMap, it)
                        }
                        items(it.value) { item ->
                            DisplayItem(item)
                        }
                    }
                }

                is GroupedItemsState.CollapsedIntoSections -> ExpandableList(Modifier.weight(1f), state.data, schemaIdToNameMap)
                is GroupedItemsState.OneList -> LazyColumn(modifier = Modifier.weight(1f)) {
                    items(state.list) { item ->
                        DisplayItem(item)
                    }
                }
            }

            // The bottom bar is a segmented selector with one segment for each distance type.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary)
                    .padding(8.dp)
                    .height(40.dp)
            ) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(5.dp))
                        .then(Modifier.fillMaxSize())
                ) {

                    // There is one equal-width segment for each DistanceType entry, in declaration
                    // order. The segment equal to sliderSelected is drawn white with black text,
                    // and the rest grey.
                    val types = DistanceType.entries
                    types.forEach {
                        val isSelected = sliderSelected == it

                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(if (isSelected) Color.White else Color.LightGray)
                                .clickable { itemVM.changeDistanceType(it) },
                        ) {
                            Text(
                                text = it.label,
                                modifier = Modifier
                                    .align(Alignment.Center),
                                color = if (isSelected) Color.Black else Color.DarkGray,
                                textAlign = TextAlign.Center
                            )
                        }

                    }
                }
            }
        }
    }
}

/**
 * Turns a raw ItemFinalized into a displayable row. While the DTO query is pending, dto is null,
 * so getTableCell falls back to the schema's own cell, and the row recomposes once the DTO
 * arrives. If the item's category has no schema in the map yet, the row renders nothing.
 */
@Composable
fun DisplayItem(item: ItemFinalized) {
    val dto = rememberItemDto(item.id, item.category)
    val activity = LocalActivity.current as AppCompatActivity
    val vm = viewModel<ItemsSchemasVM>(viewModelStoreOwner = activity)
    val schemaIdToSchemaMap by vm.schemaIdToSchemaMap.observeAsState(emptyMap())
    val schema = schemaIdToSchemaMap[item.category]
    if (schema != null) {
        val first = getTableCell(dto, schema)
        val cell = ItemFinalizedWithTableCell(
            item,
            first,
            ItemActionType.fromItemDtoAndSchema(dto, schema),
            defaultItemZoom = getDefaultItemZoom(schema, dto),
            itemMapStyle = getItemMapStyle(schema, dto)
        )
        DisplayItem(cell)
    }
}

/**
 * Chooses the cell layout for an item. It starts with the schema's tableCell. If there is a DTO
 * with JSON, the first variant in the variants map's iteration order whose conditions match that
 * JSON replaces it. If the result is still null, defaulttablecell is used. For example, with a
 * null schema tableCell and no matching variant, the result is defaulttablecell.
 */
fun getTableCell(
    dto: ItemDto?,
    itemSchema: ItemsSchemasModel
): TableCell {
    var first: TableCell? = itemSchema.tableCell
    if (dto != null) {
        dto.json?.let { json ->
            val firstOrNull = itemSchema.variants.values.firstOrNull {
                // The JSON string is parsed again for every variant tested, and org.json throws
                // JSONException if it is not a valid JSON object.
                matchesConditions(
                    it,
                    JSONObject(json)
                )
            }
            firstOrNull?.let {
                first = it.tableCell
            }
        }
    }
    // The elvis fallback covers both a schema without its own tableCell and an assigned value that
    // is null.
    return first ?: itemSchema.defaulttablecell
}

/**
 * Draws one resolved row and handles its tap. The schema is looked up again here only so it can be
 * passed to the access check.
 */
@Composable
fun DisplayItem(
    item: ItemFinalizedWithTableCell,
) {
    val navigator = LocalNavigator.currentOrThrow
    val activity = LocalActivity.current as AppCompatActivity
    val vm = viewModel<ItemsSchemasVM>(viewModelStoreOwner = activity)
    val schemaIdToSchemaMap by vm.schemaIdToSchemaMap.observeAsState(emptyMap())

    val itemSchema = schemaIdToSchemaMap[item.category]

    val appContainer = LocalAppContainer.current
    val appConfig by appContainer.appConfigManager.appConfigLiveData.observeAsState()
    val mapSection = appConfig?.asList?.findMapSection()

    val storeOwner =
        LocalViewModelStoreOwner.current ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val detailsVM = viewModel<ItemDetailsViewModel>(viewModelStoreOwner = storeOwner)
    // runCatching turns any failure of parseColor, such as an unrecognised colour string, into
    // null, which the background below renders as transparent.
    val color = runCatching { android.graphics.Color.parseColor(item.background) }.getOrNull()

    // cellHeight must be present, or !! throws. It is converted with toInt and used as the row
    // height in dp.
    val cellHeight = item.tableCell.cellHeight!!
    Box(
        modifier =
            Modifier
                .background(Color(color ?: Color.Transparent.toArgb()))
                .height(cellHeight.toInt().dp)
                .clickable {
                    // Navigation happens only inside the lambda passed to checkForAccessControl,
                    // so any access rule attached to the schema is applied before either screen
                    // opens.
                    detailsVM.checkForAccessControl(itemSchema) {
                        when (item.itemActionType) {
                            ItemActionType.Details -> {
                                navigator.push(ItemsDetailsScreen(item.id, item.category))
                            }

                            // The map screen is centred on the item's coordinates and uses the
                            // style and zoom that DisplayItem(ItemFinalized) derived from the
                            // schema and DTO.
                            ItemActionType.Map -> {
                                navigator.push(
                                    MapPageScreen(
                                        appLatLng = AppLatLng(item.lat, item.lng),
                                        itemsDetailsMapStyle = item.itemMapStyle,
                                        defaultZoom = item.defaultItemZoom
                                    )
                                )
                            }
                        }
                    }
                }
    ) {
        Column {
            Row(
                modifier =
                    Modifier.fillMaxWidth().fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CellIcon(iconImageUrl = item.iconUrl)
                // Only the second and third labels go through replaceBoolean; the first label is
                // shown exactly as stored.
                TableCellTitlesView(
                    modifier = Modifier.weight(1f).fillMaxHeight()
                        .padding(horizontal = 5.dp, vertical = 3.dp),
                    tableCell = item.tableCell,
                    firstLabel = item.firstLabelWithLocation,
                    secondLabel = item.secondLabelWithLocation.replaceBoolean(),
                    thirdLabel = item.thirdLabelWithLocation.replaceBoolean()
                )
            }
        }
    }
}

@Composable
fun ExpandableList(
    modifier: Modifier,
    sections: List<GroupSectionData>,
    schemaValues: Map<String, String?>
) {
    // Built once, keyed by section text, so a section keeps its state when the list changes.
    // Sections added later are absent from the map and read as expanded through the ?: true default.
    val expandedState = remember { sections.map { it.text to true }.toMutableStateMap() }

    // Section adds header and row items straight into this one LazyColumn, so all sections scroll
    // together. Reading expandedState here makes a header tap recompose the list.
    LazyColumn(modifier = modifier) {
        sections.forEachIndexed { index, section ->
            Section(
                sectionData = section,
                isExpanded = expandedState[section.text] ?: true,
                onHeaderClick = { expandedState[section.text] = !(expandedState[section.text] ?: true) },
                schemaValues
            )
        }
    }
}

/**
 * The whole header row is clickable. The arrow points up while the section is expanded and down
 * while it is collapsed.
 */
@Composable
fun SectionHeader(
    text: String,
    expanded: Boolean,
    onHeaderClicked: () -> Unit
) {
    Row(
        modifier = Modifier
            .clickable(onClick = onHeaderClicked)
            .background(MaterialTheme.colorScheme.primary)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.titleLarge
        )
        Image(
            imageVector = if (expanded) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown,
            contentDescription = "Collapse",
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onPrimary)
        )
    }
}

/**
 * This is a LazyListScope builder, not a composable. It always emits one header item and emits the
 * section's rows only while isExpanded is true, so collapsed rows are not composed at all.
 */
fun LazyListScope.Section(
    sectionData: GroupSectionData,
    isExpanded: Boolean,
    onHeaderClick: () -> Unit,
    schemaValues: Map<String, String?>
) {
    item {
        SectionHeader(
            schemaValues[sectionData.text] ?: sectionData.text,
            isExpanded,
            onHeaderClick
        )
    }
    if (isExpanded) {
        items(sectionData.list) {
            DisplayItem(it)
        }
    }
}

fun String.replaceBoolean(): String {
    // This replaces substrings case-insensitively, so "TRUE" becomes "Yes" and "false alarm"
    // becomes "No alarm", and a word containing these letters, such as "falsehood", becomes
    // "Nohood".
    return replace("true", "Yes", ignoreCase = true).replace("false", "No", ignoreCase = true)
}

/**
 * Returns null on the first composition and the stored ItemDto once the DAO lookup has finished,
 * recomposing the caller when it arrives.
 */
@Composable
fun rememberItemDto(id: String, category:String): ItemDto? {
    val dao = LocalAppContainer.current.roomOfflineDatabase.offlineDao()
    // Keyed on id and category, so a row slot that a list change hands another item queries again.
    val value = produceState<ItemDto?>(null, id, category) {
        value=dao.getItemByIdAndCat(id, category)
    }
    return value.value
}
