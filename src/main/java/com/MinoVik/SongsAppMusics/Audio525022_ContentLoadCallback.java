/*
 * Bridges one item's HTML metadata load back to the Audio525022 screen. On success, the parsed
 * TrackMetadata goes with the item to showTrackInfo; on failure, the html may be recorded on the
 * screen.
 */
package com.MinoVik.SongsAppMusics;

final class Audio525022_ContentLoadCallback implements HtmlLoadTask.ItemCallback {
    final Audio525022 audio;
    final AudioItem item;

    Audio525022_ContentLoadCallback(Audio525022 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLoadFailed(String html, int status) {
        // Only statuses -3 and -1 keep the failing URL in lastBadHtml. Every other status is
        // ignored.
        switch (status) {
            case HtmlLoadTask.ERROR_PARSE:
            case HtmlLoadTask.ERROR_HTTP_STATUS:
                // Overwrites any earlier value, so only the latest such failure is kept.
                this.audio.lastBadHtml = html;
                return;
        }
    }
}
