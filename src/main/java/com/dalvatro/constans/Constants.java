package com.dalvatro.constans;

/**
 * Shared constants.
 */
public interface Constants {
    /**
     * Status-bar colour of screens with a white title bar.
     */
    int COLOR_TITLE_LH = 0xFFFFFFFF;
    /**
     * Status-bar colour of the splash screen.
     */
    int COLOR_SPLASH_LH = 0xFF2D8CF0;
}
