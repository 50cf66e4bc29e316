/*
 * Opens the form screen for the file currently shown, passing the matching book child as context.
 * It loads the current file's project, turns it into a book model and scans the book's children
 * for an id equal to the displayed content's id.
 */
package com.fenriria.ui.projects

import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import com.fenriria.database.models.Children
import com.fenriria.di.AppContainer
import com.fenriria.ui.bookForm.FormScreen

suspend fun pushFormScreen(
    appContainer: AppContainer,
    contentViewModel: ContentViewModel,
    navController: Navigator,
    formId: String,
    fileObjContent : State<FileObjContent?>
) {
    val projectManager = appContainer.projectManager
    val projectId = contentViewModel.currentFileDataLiveData.value?.projectId.toString()
    val project = projectManager.getProjectEntity(projectId, true).getAsData()
    var fileData : Children? = null
    project?.let { projectEntity ->
        val book = projectEntity.toBookModel()
        book?.let {
            val children = book.getChildren(true)
            if (children != null) {
                for (child in children) {
                    // fileObjContent must hold a value whenever the book has children, since the
                    // !! throws otherwise.
                    if (child.id == fileObjContent.value!!.id){
                        fileData = child
                        break
                    }
                }
            }
        }
    }
    // fileData stays null when nothing matches or the project cannot be loaded, so the form then
    // opens without item context.
    navController.push(FormScreen(formId, formItemContext = fileData))
}
