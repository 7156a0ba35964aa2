/*
 * Carries one settings change, ranging from display options such as furigana and font size to ad
 * removal and upgrade purchases, as a mutable state value that code receiving it reads through
 * getState.
 */
package com.privivik.japanese.utils.eventbust;

public class EventSettingHelper {
    public enum StateChange {
        FURIGANA,
        AUTO_TRANSLATE_COPIED,
        UNDERLINE_HIGHLIGHT,
        FONT_SIZE,
        REWARDED_VIDEO,
        REMOVE_ADS,
        UPGRADE_1_MONTH,
        UPGRADE_1_YEAR,
        UPGRADE_FOREVER,
        KEEP_SCREEN_ON
    }

    private StateChange state;

    public EventSettingHelper(StateChange state) {
        this.state = state;
    }

    public StateChange getState() {
        return state;
    }

    public void setState(StateChange state) {
        this.state = state;
    }
}
