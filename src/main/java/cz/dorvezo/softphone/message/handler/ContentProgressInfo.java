package cz.dorvezo.softphone.message.handler;

/**
 * Transfer progress of one attachment content: bytes done of total (-1 when unknown).
 */
public class ContentProgressInfo {

    public final long contentId;
    public final long done;
    public final long total;

    public ContentProgressInfo(long contentId, long done, long total) {
        this.contentId = contentId;
        this.done = done;
        this.total = total;
    }

    /** Percent done, or -1 when the total is unknown. */
    public int getPercent() {
        return total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
    }
}
