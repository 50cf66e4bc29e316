// Stand-in for Firebase Cloud Functions: the server side of each callable the app uses, doing its
// plain work against the Realtime Database and Auth stand-ins. Node paths:
//   appConfigs/<appId>   {config, library, userSchema, itemSchemas, subscriptions, forms, ads}
//   projects/<id>, files/<projectId>/<fileId>, users/<uid>, functionCalls/<name>/<push id>
// getConfig's projectsMetadata is built from the projects/<id> nodes the library and tabs name;
// getProject adds the same sectionsMetadata to a project node that has none.
package com.google.firebase.functions

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

internal object CallableServer {
    private val db get() = FirebaseDatabase.getInstance()
    private val noChange get() = mapOf("status" to "no_change")

    fun run(name: String, data: Any?): Any? {
        val req = (data as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
        return when (name) {
            "getConfig" -> getConfig(req)
            "getProject" -> getProject(req)
            "getFile" -> getFile(req)
            "registerNewUser" -> registerNewUser(req)
            "userUpdateApp" -> userUpdateApp(req)
            "verifyPurchaseFromGoogleApi" -> mapOf("status" to "error", "valid" to false, "error" to "Purchase is not valid")
            "formSubmit", "postLogs", "saveReceipt", "notificationsRegisterToken" -> store(name, req)
            else -> if (name in openIdWebhooks()) store(name, req) else throw Exception("NOT_FOUND")
        }
    }

    /**
     * A part (or, for keyed lists, an entry) whose lastUpdated is not after the caller's
     * lastUpdated is answered {status: "no_change"}; ads are always sent.
     */
    private fun getConfig(req: Map<String, Any?>): Map<String, Any?> {
        val node = db.readValue("appConfigs/${req["appId"]}") as? Map<*, *>
            ?: return mapOf("status" to "error", "error" to "App not found")
        val since = number(req["lastUpdated"]) ?: 0.0
        fun part(value: Any?) = if (value is Map<*, *> && isOld(value, since)) noChange else value
        fun entries(value: Any?) = (value as? Map<*, *>)?.mapValues { (_, v) -> part(v) }
        val answer = mutableMapOf<String, Any?>("status" to "ok")
        listOf("config", "library", "userSchema").forEach { answer[it] = part(node[it]) }
        listOf("itemSchemas", "subscriptions", "forms").forEach { answer[it] = entries(node[it]) }
        answer["projectsMetadata"] = entries(projectIds(node).associateWith { projectMetadata(it) }.filterValues { it != null })
        answer["ads"] = node["ads"] ?: emptyMap<String, Any>()
        return answer.filterValues { it != null }
    }

    private fun isOld(value: Map<*, *>, since: Double): Boolean {
        val updated = number(value["lastUpdated"]) ?: return false
        return since > 0 && updated <= since
    }

    /** The projects the library and the tabs name. */
    private fun projectIds(node: Map<*, *>): Set<String> {
        val ids = linkedSetOf<String>()
        fun addFrom(list: Any?) = (list as? List<*>)?.forEach { p -> ((p as? Map<*, *>)?.get("projectId") as? String)?.let(ids::add) }
        val library = node["library"] as? Map<*, *>
        addFrom(library?.get("allAvailableProjects"))
        addFrom((library?.get("mainscreen") as? Map<*, *>)?.get("availableProjects"))
        (library?.get("categories") as? List<*>)?.forEach { addFrom((it as? Map<*, *>)?.get("projects")) }
        ((node["config"] as? Map<*, *>)?.get("tabs") as? List<*>)?.forEach { tab ->
            (tab as? Map<*, *>)?.get("projectId")?.let { ids.add(it.toString()) }
            ((tab as? Map<*, *>)?.get("projectIds") as? List<*>)?.forEach { ids.add(it.toString()) }
        }
        return ids
    }

    /** The project's own fields plus one entry per section of its table of contents. */
    private fun projectMetadata(id: String): Map<String, Any?>? {
        val project = db.readValue("projects/$id") as? Map<*, *> ?: return null
        val keys = listOf("title", "accessControl", "lastUpdated", "lastUpdatedBy", "projectSchemaVersion",
            "createdOn", "blurb", "coverImageUrl", "subscriptionsMetadata")
        val sections = mutableListOf<Map<String, Any?>>()
        addSections(project["toc"], sections)
        return keys.associateWith { project[it] }.filterValues { it != null } + mapOf("id" to id, "sectionsMetadata" to sections)
    }

    private fun addSections(list: Any?, out: MutableList<Map<String, Any?>>) {
        (list as? List<*>)?.filterIsInstance<Map<*, *>>()?.forEach { s ->
            out += mapOf(
                "id" to s["id"], "sectionId" to (s["sectionId"] ?: s["id"]),
                "title" to (s["name"] ?: s["title"] ?: ""), "type" to (s["type"] ?: ""), "tags" to (s["tags"] ?: ""),
                "accessControl" to ((s["accessControl"] as? Map<*, *>)?.get("availability") ?: "")
            )
            addSections(s["children"], out)
        }
    }

    private fun getProject(req: Map<String, Any?>): Map<String, Any?> {
        val id = req["id"]?.toString()
        val project = db.readValue("projects/$id") as? Map<*, *>
            ?: return mapOf("status" to "error", "error" to "Project not found")
        // Sections metadata (previous/next in a book) is derived from the toc unless the node has it.
        val sections = mutableListOf<Map<String, Any?>>()
        addSections(project["toc"], sections)
        return mapOf("status" to "ok", "project" to mapOf("sectionsMetadata" to sections) + project + ("id" to id))
    }

    private fun getFile(req: Map<String, Any?>): Map<String, Any?> {
        val fileId = req["fileId"]?.toString()
        val file = db.readValue("files/${req["projectId"]}/$fileId") as? Map<*, *>
            ?: return mapOf("status" to "error", "error" to "File not found")
        return mapOf("status" to "ok", "lastUpdated" to file["lastUpdated"], "file" to file + ("id" to fileId))
    }

    /** Creates the account (the caller is not signed in by it) and its users/<uid> profile. */
    private fun registerNewUser(req: Map<String, Any?>): Map<String, Any?> {
        val email = req["email"]?.toString()?.trim().orEmpty()
        val name = req["name"]?.toString().orEmpty()
        val uid = try {
            FirebaseAuth.getInstance().createAccount(email, req["password"]?.toString().orEmpty(), name).uid
        } catch (e: Exception) {
            return mapOf("success" to false, "error" to (e.message ?: "Could not create the account"))
        }
        db.writeValue("users/$uid", mapOf("uid" to uid, "email" to email, "name" to name, "createdOn" to System.currentTimeMillis()))
        return mapOf("success" to true, "uid" to uid)
    }

    /** Merges the sent profile fields into users/<uid>. */
    private fun userUpdateApp(req: Map<String, Any?>): Map<String, Any?> {
        val uid = req["uid"] as? String ?: return mapOf("status" to "error", "error" to "Not signed in")
        val old = db.readValue("users/$uid") as? Map<*, *> ?: emptyMap<Any?, Any?>()
        val user = (req["user"] as? Map<*, *>).orEmpty().filterValues { it != null }
        db.writeValue("users/$uid", old + user + ("uid" to uid))
        return mapOf("status" to "ok")
    }

    /** Keeps what was sent under functionCalls/<name>/<push id>. */
    private fun store(name: String, req: Map<String, Any?>): Map<String, Any?> {
        val ref = db.reference.child("functionCalls").child(name).push()
        db.writeValue("functionCalls/$name/${ref.key}", req.filterValues { it != null })
        return mapOf("status" to "ok", "success" to true)
    }

    /** The webhook names the apps' configs give (config.openIDWebhook). */
    private fun openIdWebhooks(): List<String> = (db.readValue("appConfigs") as? Map<*, *>).orEmpty().values.mapNotNull {
        ((it as? Map<*, *>)?.get("config") as? Map<*, *>)?.get("openIDWebhook") as? String
    }

    private fun number(value: Any?): Double? = (value as? Number)?.toDouble() ?: value?.toString()?.toDoubleOrNull()
}
