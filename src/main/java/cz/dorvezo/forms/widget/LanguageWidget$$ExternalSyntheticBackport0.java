/*
 * Declares an empty final class with no members.
 */
package cz.dorvezo.forms.widget;

public final class LanguageWidget$$ExternalSyntheticBackport0 {
}
