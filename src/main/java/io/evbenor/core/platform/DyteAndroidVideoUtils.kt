/*
 * Creates and caches one camera view and one screen-share view per participant id, so repeated
 * requests for the same participant return the same instance. Each view is built lazily from the
 * host activity and set up with the controller container and the participant. destroyAll releases
 * every cached view and then empties both maps.
 */
package io.evbenor.core.platform

import android.content.Context
import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant

internal class DyteAndroidVideoUtils(private val utilsProvider: IDytePlatformUtilsProvider) :
    IDyteVideoUtils {

    /**
     * Camera views keyed by participant id; entries are removed only when destroyAll clears the
     * map.
     */
    private val videoViews = HashMap<String, VideoView>()
    /**
     * Screen-share views keyed by participant id; destroyView or destroyAll removes entries and
     * releases each one.
     */
    private val screenShareViews = HashMap<String, VideoView>()

    override fun getVideoView(participant: DyteMeetingParticipant): VideoView {
        return if (videoViews.containsKey(participant.id)) {
            videoViews.getValue(participant.id)
        } else {
            // On a cache miss, getActivity returns Any, so the cast to Context is needed and
            // throws if the object is not a Context.
            VideoView(
                utilsProvider.controllerContainer.platformUtilsProvider.platformUtils.getActivity() as Context
            ).also {
                it.setup(utilsProvider.controllerContainer, participant)
                videoViews[participant.id] = it
            }
        }
    }

    override fun getScreenShareView(participant: DyteMeetingParticipant): VideoView {
        return if (screenShareViews.containsKey(participant.id)) {
            screenShareViews.getValue(participant.id)
        } else {
            VideoView(
                utilsProvider.controllerContainer.platformUtilsProvider.platformUtils.getActivity() as Context
            ).also {
                it.setup(utilsProvider.controllerContainer, participant)
                screenShareViews[participant.id] = it
            }
        }
    }

    override fun destroyView(participant: DyteMeetingParticipant) {
        // Removes and releases only the screen-share entry; for an unknown id, remove returns null
        // and nothing happens.
        screenShareViews.remove(participant.id)?.release()
    }

    /**
     * Each cached camera and screen-share view is released before the maps are cleared.
     */
    override fun destroyAll() {
        videoViews.values.forEach {
            it.release()
        }
        videoViews.clear()
        screenShareViews.values.forEach {
            it.release()
        }
        screenShareViews.clear()
    }
}
