package com.melrodor.sdk.util.download.entities;

/**
 * One download thread's record: the bytes start to end of url, of which finished are written.
 */
public class ThreadInfo {
    /**
     * The download thread's id, not the table's _id.
     */
    private int id;
    private String url;
    private int start;
    private int end;
    private int finished;

    /**
     * The thread's next byte goes to start + finished. end is the total length, or -1 when the
     * server gave none.
     */
    public ThreadInfo(int id, String url, int start, int end, int finished) {
        this.id = id;
        this.url = url;
        this.start = start;
        this.end = end;
        this.finished = finished;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }
}
