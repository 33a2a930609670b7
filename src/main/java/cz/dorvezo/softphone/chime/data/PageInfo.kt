package cz.dorvezo.softphone.chime.data

/**
 * Paging position of a list result; [nextPage] is null on the last page.
 */
class PageInfo(val nextPage: String?)
