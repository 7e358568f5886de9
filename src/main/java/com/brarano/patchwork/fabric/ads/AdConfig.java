package com.brarano.patchwork.fabric.ads;

/** The ad slots that the activities fill. */
public enum AdConfig {
    CONTENT
}
