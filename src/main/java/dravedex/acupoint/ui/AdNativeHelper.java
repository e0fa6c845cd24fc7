package dravedex.acupoint.ui;

import dravedex.acupoint.EthanAppBase;

/**
 * Maps between list positions with ads mixed in and content positions; interval must be over 1,
 * and interval and limit are read again only by reload.
 */
public class AdNativeHelper {
    int interval;
    int limit;

    public AdNativeHelper() {
        interval = EthanAppBase.getInstance().getAdInterval();
        limit = EthanAppBase.getInstance().getAdLimit();
    }

    public int toAdPosition(int position) {
        // With interval 5 and limit 2, content 12 maps to 12 + min(2, 11 / 4) = 14.
        return position + Math.min(limit, (position - 1) / (interval - 1));
    }

    /**
     * If the position is an advertise item, return -1 - advertise_ordinal
     * @param position position of the view
     * @return -1 - advertise_ordinal: Nth-advertise; position: the content item's position.
     */
    public int toContentPosition(int position) {
        // With interval 5 and limit 2, position 10 is an ad and returns -3, while 15 is past the
        // limit and maps to content 13.
        boolean isAd = position > 0 && position % interval == 0;
        if (isAd && position / interval <= limit) {
            return -1 - position / interval;
        }
        return position - Math.min(limit, position / interval);
    }

    public void reload() {
        interval = EthanAppBase.getInstance().getAdInterval();
        limit = EthanAppBase.getInstance().getAdLimit();
    }
}
