/*
 * Builds an item's display text from its prefix and parameter value; the nested variant puts " = "
 * between them.
 */
package cz.dorvezo.data.nrewrite

interface ContentDescription {
    val prefix: String
    var param: RuleItem.Param?

    fun getContentDescription(): String {
        // A missing param yields the bare prefix.
        return prefix + (param?.value ?: "")
    }

    // describes the item as "prefix = value"
    interface ActionParamDescription: ContentDescription {
        override fun getContentDescription(): String {
            return prefix + " = " + (param?.value ?: "")
        }
    }

}
