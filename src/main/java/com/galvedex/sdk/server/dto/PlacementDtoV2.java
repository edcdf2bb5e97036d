/*
 * Holds a placement's size, link and list of creatives as a plain mutable bean, with nested beans
 * for one creative and for one event report. Besides the accessors, pop hands out the creatives in
 * round-robin order, driven by the next counter.
 */
package com.galvedex.sdk.server.dto;

import java.util.List;

public class PlacementDtoV2 {
    private int width;
    private int height;
    private String link;
    private List<Creative> creatives;
    /**
     * The round-robin cursor that pop advances. It only counts up, and the modulo maps it onto
     * whatever size the list has at that moment.
     */
    private int next;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public List<Creative> getCreatives() {
        return creatives;
    }

    public void setCreatives(List<Creative> creatives) {
        this.creatives = creatives;
    }

    // The next creative to show, cycling through them; null when there are none
    public synchronized Creative pop() {
        if (creatives == null || creatives.isEmpty()) {
            return null;
        }
        // next++ yields the old value before incrementing it. Example: with 3 creatives and next
        // at 4, this returns index 1 and leaves next at 5. Because pop is synchronized, two pop
        // calls never read the same cursor value.
        return creatives.get(next++ % creatives.size());
    }

    /**
     * One creative, with an Integer id that may be null and a source string. The no-arg
     * constructor leaves both fields null.
     */
    public static class Creative {
        private Integer id;
        private String src;

        public Creative() {
        }

        public Creative(Integer id, String src) {
            this.id = id;
            this.src = src;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }
    }

    /**
     * Groups the strings for one event report. Here creativeId is a String, while Creative.id is
     * an Integer.
     */
    public static class ReportInfo {
        private String event;
        private String creativeId;
        private String sk;
        private String gaid;

        public String getEvent() {
            return event;
        }

        public void setEvent(String event) {
            this.event = event;
        }

        public String getCreativeId() {
            return creativeId;
        }

        public void setCreativeId(String creativeId) {
            this.creativeId = creativeId;
        }

        public String getSk() {
            return sk;
        }

        public void setSk(String sk) {
            this.sk = sk;
        }

        public String getGaid() {
            return gaid;
        }

        public void setGaid(String gaid) {
            this.gaid = gaid;
        }
    }
}
