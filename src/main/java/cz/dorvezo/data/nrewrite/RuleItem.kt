/*
 * Defines one row of a rule: an item with a type, title, prefix and optional parameter, from which
 * its display text and availability checks follow. The parameter is immutable, so setParam swaps
 * in a copy that carries the new value and keeps the hint and input type.
 */
package cz.dorvezo.data.nrewrite

import android.text.InputType

/**
 * class - used to describe a single row part of a rule.
 */
abstract class RuleItem : ContentDescription, RuleItemAvailability{

    abstract override var param: Param?
    abstract override val prefix: String
    abstract fun getType(): Int
    abstract fun getTitle(): String

    interface Param {
        val value: String
        val hint: String
        val inputType: Int?
        fun withValue(value: String): Param

        companion object {
            /**
             * Defaults to a phone-number input type; ofText overrides this with plain text.
             */
            operator fun invoke(value: String = "", hint: String = "", inputType: Int = InputType.TYPE_CLASS_PHONE): Param {
                return TextParam(value, hint, inputType)
            }

            fun ofText(value: String = "", hint: String = ""): Param {
                return Param(value, hint, InputType.TYPE_CLASS_TEXT);
            }

            fun ofBool(value: Boolean, hint: String = ""): Param {
                // Booleans are stored as the strings "1" or "0", with no input type.
                return BoolParam(if (value) "1" else "0", hint);
            }
        }
        data class TextParam(
            override val value: String,
            override val hint: String,
            override val inputType: Int
        ) : Param{
            override fun withValue(value: String): Param {
                return copy(value = value)
            }
        }

        data class BoolParam(
            override val value: String,
            override val hint: String
        ) : Param{
            override val inputType: Int? = null
            override fun withValue(value: String): Param {
                return copy(value = value)
            }
        }
    }

    fun setParam(value: String?) {
        // A null value is ignored, and an item without a param stays without one.
        if (value != null) {
            param = param?.withValue(value)
        }
    }
}
