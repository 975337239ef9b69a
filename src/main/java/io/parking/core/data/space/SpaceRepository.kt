/*
 * Pages through one zone's spaces using state this singleton shares between calls. getSpaces
 * resets the zone, the page count and the list LiveData, then fetches page 1. nextPage fetches the
 * page after the last one loaded and appends it to that same list, so getSpaces must come first.
 */
package io.parking.core.data.space

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.loadResource
import javax.inject.Inject
import javax.inject.Singleton

/**
 * A zone's spaces from the server, a page at a time: getSpaces gives the first page, and each
 * nextPage adds the following one to the list getSpaces gave.
 */
@Singleton
class SpaceRepository @Inject constructor(private val spaceService: SpaceService) {

    /**
     * The zone whose list spaces holds; nextPage appends a page only while its zone still matches
     * this one.
     */
    private var zoneId: Long? = null
    /**
     * Counts the pages appended so far; nextPage asks for pagesLoaded + 1, so this stays 0 until
     * the first page succeeds.
     */
    private var pagesLoaded = 0
    private var spaces = MediatorLiveData<Resource<List<Space>>>()

    fun getSpaces(zoneId: Long): LiveData<Resource<List<Space>>> {
        this.zoneId = zoneId
        pagesLoaded = 0
        // Each call makes a new mediator, so observers of an earlier zone's list keep their old
        // LiveData and never receive pages of the new zone.
        spaces = MediatorLiveData<Resource<List<Space>>>().apply { value = Resource.loading(null) }
        val first = loadResource(spaceService.getSpaces(zoneId, 1))
        // Held locally so the callback updates this list even if a later getSpaces replaces
        // spaces.
        val list = spaces
        list.addSource(first) { page ->
            if (page.status != Status.LOADING) {
                // The source is dropped after its first answer that is not LOADING, so the list
                // takes a single result from it.
                list.removeSource(first)
                // Only a success counts; after an error pagesLoaded stays 0, and nextPage would
                // then ask for page 1.
                if (page.status == Status.SUCCESS) pagesLoaded = 1
                list.value = page
            }
        }
        return list
    }

    /** Loads the zone's next page into the list; true when it held spaces, false past the last. */
    fun nextPage(zoneId: Long): LiveData<Resource<Boolean>> {
        val result = MediatorLiveData<Resource<Boolean>>().apply { value = Resource.loading(null) }
        val list = spaces
        // For example, once page 1 has succeeded this asks for page 2.
        val page = loadResource(spaceService.getSpaces(zoneId, pagesLoaded + 1))
        result.addSource(page) { answer ->
            when (answer.status) {
                Status.LOADING -> Unit
                Status.SUCCESS -> {
                    result.removeSource(page)
                    val more = answer.data.orEmpty()
                    // For example, if page 2 holds 20 spaces, pagesLoaded becomes 2 and the list
                    // grows by 20. An empty page appends nothing and answers false. A page for a
                    // zone that getSpaces has since replaced is not appended.
                    if (more.isNotEmpty() && zoneId == this.zoneId) {
                        pagesLoaded++
                        list.value = Resource.success(list.value?.data.orEmpty() + more)
                    }
                    result.value = Resource.success(more.isNotEmpty())
                }
                Status.ERROR -> {
                    result.removeSource(page)
                    // The error passes on the server's message (empty when there is none) with no
                    // data.
                    result.value = Resource.error(answer.message ?: "", null, answer.error)
                }
            }
        }
        return result
    }

    /**
     * Reads one space directly and leaves the paging state untouched.
     */
    fun getSpaceByNumber(zoneId: Long, number: String): LiveData<Resource<Space>> =
        loadResource(spaceService.getSpaceByNumber(zoneId, number))
}
