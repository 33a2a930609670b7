package cz.dorvezo.softphone.chime.data

/**
 * One field of a meeting room to change in an update request.
 */
class FieldChange(val field: String, val value: String?)
