package cz.dorvezo.browser

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.AnyThread
import androidx.annotation.UiThread
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Application

/**
 * Service that turns a URLCommand into an Intent, or handles it directly; the Boolean reports
 * whether the command was handled.
 */
interface UrlCommandService : Application.Service {
    fun createIntentForCommand(command: URLCommand): Intent?

    fun tryHandleCommand(
        context: Context,
        urlCommand: URLCommand,
    ): Boolean


    data class URLCommand(val action: String, val params: List<String>, val query: Map<String, String>, val fragment: String?) {
        /**
         * Takes this command and merges it with given uri, appending its path and query parts and overriding the fragment, returning the combined result.
         */
        fun mergeWithBaseline(baseline: Uri): Uri {
            val builder = Uri.Builder()
                    .scheme(baseline.scheme)
                    .encodedAuthority(baseline.encodedAuthority)
                    .path(baseline.path)
                    .encodedQuery(baseline.encodedQuery)

            // Params and query are encoded in a separate builder first. Its decoded segments are
            // then re-appended to the baseline, so each value is encoded exactly once.
            val commandUriBuilder = Uri.Builder()
            for (param in params)
                commandUriBuilder.appendPath(param)
            for ((key, value) in query)
                commandUriBuilder.appendQueryParameter(key, value)
            commandUriBuilder.fragment(fragment)
            val commandUri = commandUriBuilder.build()
            for (pathSegment in commandUri.pathSegments)
                builder.appendPath(pathSegment)
            // pathSegments drops the empty last segment, so a trailing slash is put back here.
            val path = commandUri.path
            if (path != null && path.endsWith("/"))
                builder.appendPath("")
            // Names already in the baseline query are not replaced; a shared name ends up in the
            // result twice.
            for (name in commandUri.queryParameterNames)
                builder.appendQueryParameter(name, commandUri.getQueryParameter(name))
            // The baseline fragment is never copied, so the result carries only the command's
            // fragment, or none.
            if (commandUri.fragment != null)
                builder.fragment(commandUri.fragment)
            return builder.build()
        }

        /**
         * It will keep trailing slash.
         *
         * @return This command in the form of `app://$action/params/?query#fragment`.
         */
        fun toUri(): Uri {
            // The empty authority still puts "//" after the scheme, and the builder makes the path
            // absolute, so the action becomes the first path segment.
            val uriBuilder = Uri.Builder()
                    .scheme("app")
                    .authority("")
                    .path(action)

            for (param in params)
                uriBuilder.appendPath(param)
            for ((key, value) in query)
                uriBuilder.appendQueryParameter(key, value)
            if (fragment != null)
                uriBuilder.fragment(fragment)
            return uriBuilder.build()
        }

        companion object {

            /**
             * Converts given URI into URLCommand.
             *
             * It can take directly the command `app://$action/$params/?$query#$fragment` or
             * a weblink `https://host.example?_cmd=app%3A%2F%2F$action%2F$params%2F%3F$query%23$fragment`.
             *
             * @param uri A custom scheme `app://action/args/?query#fragment` uri or a web URL with the above parameter `https://host.example?_cmd=app%3A%2F%2F$action%2F$params%2F%3F$query%23$fragment`
             */
            @JvmStatic
            @UiThread
            fun fromUri(uri: Uri?): URLCommand? {
                if (uri == null)
                    return null
                if (uri.scheme == null) {
                    LOG.warning("URL %s has no scheme", uri)
                    return null
                }
                // -1 means no port. Any URI with an explicit port is rejected, both as a command
                // and as a carrier.
                if (uri.port != -1) {
                    LOG.warning("URL %s has port ${uri.port}", uri)
                    return null
                }
                val normalizedUri = forceAllPartsToBeInPath(uri)
                LOG.debug("Trying to resolve URL %s", normalizedUri)

                // If the uri is a command, handle it directly
                val command = getCommandFromAppLink(normalizedUri)
                if (command != null)
                    return command

                // Check if there is a _cmd query param
                val cmdUri = convertToHierarchicalUri(uri).getQueryParameter("_cmd")
                if (cmdUri != null) {
                    // The value is already decoded, so the nested command parses as a plain app
                    // URI. Only one level is followed: a _cmd inside it is not unwrapped again.
                    val nestedUri = Uri.parse(cmdUri)
                    val normalizedNestedUri = forceAllPartsToBeInPath(nestedUri)
                    val nestedCommand = getCommandFromAppLink(normalizedNestedUri)
                    // Null when the nested URI does not have the app scheme.
                    return nestedCommand
                }

                // Not a command nor a command carrier
                LOG.warning("URL %s is not a valid command", uri)
                return null
            }

            private val LOG = Log(URLCommand::class.java)

            /**
             * Returns a hierarchical uri.
             *
             * @param uri Uri with opaque scheme like "app:path/of/the/resource?query"
             */
            @AnyThread
            private fun convertToHierarchicalUri(uri: Uri): Uri = if (uri.isHierarchical) uri else {
                Uri.Builder()
                        .scheme(uri.scheme)
                        .path(uri.schemeSpecificPart)
                        .encodedQuery(uri.encodedQuery)
                        .encodedFragment(uri.encodedFragment)
                        .build()
            }

            /**
             * It returns a new Uri where the authority is moved into the path.
             */
            @AnyThread
            private fun forceAllPartsToBeInPath(uri: Uri): Uri {
                // Either way the result is hierarchical, so pathSegments and getQueryParameter
                // work on it.
                val result: Uri = if (uri.isHierarchical) {
                    // We put the authority as the first path item, followed by all path items
                    val builder = Uri.Builder()
                            .scheme(uri.scheme)
                            .appendPath(uri.authority)
                    for (pathSegment in uri.pathSegments)
                        builder.appendPath(pathSegment)

                    // If the path ends with slash, Uri.getPathSegments does not return the last empty item, we add it back
                    val path = uri.path
                    if (path != null && path.endsWith("/"))
                        builder.appendPath("")

                    builder
                            .encodedQuery(uri.encodedQuery)
                            .encodedFragment(uri.encodedFragment)
                            .build()
                } else if (uri.isOpaque) {
                    // We put the whole scheme specific part into a hierarchical path
                    Uri.Builder()
                            .scheme(uri.scheme)
                            .path(uri.schemeSpecificPart)
                            .encodedQuery(uri.encodedQuery)
                            .encodedFragment(uri.encodedFragment)
                            .build()
                } else {
                    LOG.warning("URL %s is not hierarchical nor opaque", uri)
                    Uri.Builder()
                            .scheme(uri.scheme)
                            .path(uri.schemeSpecificPart)
                            .encodedQuery(uri.encodedQuery)
                            .encodedFragment(uri.encodedFragment)
                            .build()
                }
                return result
            }

            /**
             * Returns command represented by a custom scheme "app://action/args/?query#fragment" uri.
             *
             * @param uri Custom scheme "app://action/args/?query#fragment".
             */
            private fun getCommandFromAppLink(uri: Uri): URLCommand? {
                return if ("app".equals(uri.scheme, ignoreCase = true) && uri.pathSegments.isNotEmpty())
                    buildCommandFromParts(uri)
                else
                    null
            }

            /**
             * Creates URLCommand from a custom scheme "app://action/args/?query#fragment" uri.
             */
            @AnyThread
            private fun buildCommandFromParts(uri: Uri): URLCommand {
                // Throws IndexOutOfBoundsException when the URI has no path segment.
                val action = uri.pathSegments[0]
                val params = uri.pathSegments.subList(1, uri.pathSegments.size).toMutableList()
                val path = uri.path
                if (path != null && path.endsWith("/"))
                    params.add("") // appendSlash!

                // Names come back decoded. mutableMapOf keeps their order, so toUri rebuilds the
                // query in the same order.
                val names = uri.queryParameterNames
                val query = mutableMapOf<String, String>()
                for (name in names)
                    // The !! holds because every name comes from this uri. For a repeated name
                    // only the first value is kept.
                    query[name] = uri.getQueryParameter(name)!!
                val fragment = uri.fragment
                return URLCommand(action, params, query, fragment)
            }
        }
    }
}
