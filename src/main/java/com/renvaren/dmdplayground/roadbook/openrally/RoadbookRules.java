/*
 * Holds the playback rules of a stage with built-in defaults. The parser starts from a fresh
 * instance and overwrites only the values whose attributes appear on the rules element. The
 * setters for mode and offCourseM refuse unusable input and keep the current value, while the
 * boolean setters accept any value.
 */
package com.renvaren.dmdplayground.roadbook.openrally;

/**
 * Regla y modo del tramo, declarados en {@code <metadata><dmd:rules>} por la extensión de rally
 * de DMD.
 */
public class RoadbookRules {

    /**
     * Mode is a free string, and only isFia interprets it.
     */
    private String mode = "training";       // p. ej. "training" o "fia"
    private boolean allowMap = true;
    private boolean showPath = true;
    private boolean showPosition = true;
    private boolean showRadii = false;
    private boolean revealWpm = false;
    private boolean voice = false;
    private boolean penalties = true;
    private boolean chrono = false;
    private boolean offCourse = false;
    /**
     * setOffCourseM keeps this 100 unless it is given a positive value.
     */
    private int offCourseM = 100;           // umbral de alejamiento en metros
    private boolean allowNavPoint = false;
    private boolean allowFollow = true;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        // Null or empty input keeps the current mode, so a blank attribute leaves "training".
        if (mode != null && !mode.isEmpty()) this.mode = mode;
    }

    /** True si el tramo corre en modo FIA. */
    public boolean isFia() {
        // The comparison ignores case, so "FIA" and "Fia" both count, and any other mode is
        // non-FIA.
        return "fia".equalsIgnoreCase(mode);
    }

    public boolean isAllowMap() {
        return allowMap;
    }

    public void setAllowMap(boolean allowMap) {
        this.allowMap = allowMap;
    }

    public boolean isShowPath() {
        return showPath;
    }

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
    }

    public boolean isShowPosition() {
        return showPosition;
    }

    public void setShowPosition(boolean showPosition) {
        this.showPosition = showPosition;
    }

    public boolean isShowRadii() {
        return showRadii;
    }

    public void setShowRadii(boolean showRadii) {
        this.showRadii = showRadii;
    }

    public boolean isRevealWpm() {
        return revealWpm;
    }

    public void setRevealWpm(boolean revealWpm) {
        this.revealWpm = revealWpm;
    }

    public boolean isVoice() {
        return voice;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    public boolean isPenalties() {
        return penalties;
    }

    public void setPenalties(boolean penalties) {
        this.penalties = penalties;
    }

    public boolean isChrono() {
        return chrono;
    }

    public void setChrono(boolean chrono) {
        this.chrono = chrono;
    }

    public boolean isOffCourse() {
        return offCourse;
    }

    public void setOffCourse(boolean offCourse) {
        this.offCourse = offCourse;
    }

    public int getOffCourseM() {
        return offCourseM;
    }

    public void setOffCourseM(int offCourseM) {
        // Zero or negative values are ignored, so 0 leaves 100 in place; there is no upper bound.
        if (offCourseM > 0) this.offCourseM = offCourseM;
    }

    public boolean isAllowNavPoint() {
        return allowNavPoint;
    }

    public void setAllowNavPoint(boolean allowNavPoint) {
        this.allowNavPoint = allowNavPoint;
    }

    public boolean isAllowFollow() {
        return allowFollow;
    }

    public void setAllowFollow(boolean allowFollow) {
        this.allowFollow = allowFollow;
    }
}
