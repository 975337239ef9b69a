package app.search

/** The camera a nearby search was last made for, kept by the find-parking view model. */
class SearchOptions
